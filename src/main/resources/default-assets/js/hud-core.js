// hud-core.js: the shared client script that a port serves from the /*/assets/ route,
// copied into <root>/static/js/ by the wizard. It holds no behaviour yet.
'use strict'
