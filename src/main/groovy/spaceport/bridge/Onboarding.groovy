/*
 * Runs an interactive command-line wizard that configures a new Spaceport and writes its manifest
 * file. createPort builds an instance, installs a Ctrl+C handler on non-Windows systems and prints
 * a banner. It then runs each closure in `procedures` in declaration order; each one prompts
 * through Command, retries until the input passes its checks and records the answer in the shared
 * `manifest` map. Later steps rely on earlier ones: the database step sets
 * Spaceport.main_memory_core for the administrator step, and the asset and module steps read the
 * root and name. Finally the manifest is rendered as YAML-style text, written to
 * <root>/<name>/<name>.spaceport, and the JVM exits.
 */
package spaceport.bridge

import org.eclipse.jetty.util.log.JavaUtilLog
import org.eclipse.jetty.util.log.Log
import sun.misc.Signal
import spaceport.Spaceport
import spaceport.computer.memory.physical.CouchHandler
import spaceport.computer.memory.physical.Document
import spaceport.computer.memory.physical.View
import spaceport.computer.memory.physical.ViewDocument
import spaceport.personnel.ClientDocument
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class Onboarding {
    /**
     * Lower-cased OS name checked for 'windows'. createPort reads it to skip the POSIX signal and
     * stty handling on Windows.
     */
    def isWindows = System.getProperty('os.name').toLowerCase().contains('windows')

    /**
     * A Groovy map literal is a LinkedHashMap, so createPort runs these steps in exactly this
     * order. The order is required: root and name must be set before the administrator, asset and
     * module steps read them, and the database step must create the CouchHandler before the
     * administrator step queries it. Each value calls a closure field of the same instance, and
     * createPort ignores the closures' return values.
     */
    def procedures = [
            'Spaceport Root'      : { root() },
            'Spaceport Identification' : { identify() },
            'Spaceport Access'         : { host() },
            'Database Connection' : { database() },
            'Spaceport Administrator' : { administrator() },
            'Static Assets'       : { defineAssets() },
            'Debug Mode'          : { debugMode() },
            'Module Creation'     : { moduleCreation() }
    ]

    /**
     * Shared state filled in by the procedure closures and read back by createPort when it renders
     * the manifest text. Any entry left null is interpolated as the text "null". For example, the
     * main core password stays null unless the user chooses to remember it.
     */
    def manifest = [
            'spaceport name'     : null,
            'spaceport root'     : null,
            'host'               : [
                    'port'    : null,
                    'address' : null
            ],
            'memory cores'       : [
                'main' : [
                        'address'  : null,
                        'username' : null,
                        'password' : null
                ],
            ],
            'source modules'     : [:],
            'static assets'      : [:],
            'debug'              : null
    ]

    /**
     * Finds or creates a directory marked by a '.spaceport-root' file and stores its path, with a
     * trailing separator, in the manifest. It checks three fixed candidates: the working
     * directory, ~/spaceport and /opt/spaceport. It loops until the chosen directory exists and
     * contains the marker, and it creates the directory and the marker when needed.
     */
    def root = {
        Command.printParagraph """
            The [BOLD]Spaceport Root[BOLD_OFF] is a main directory that holds one or more individual 
            Spaceports. Each Spaceport is a separate instance of the Spaceport system, 
            typically dedicated to a single application. Sharing a Spaceport Root allows 
            you to manage multiple Spaceports together and share resources like static 
            assets. However, it's not required\u2014each Spaceport can have its own root.
            """
        def foundRoots = []

        // Searching for existing Spaceport Roots
        def currentDirectory = new File(System.getProperty('user.dir') + File.separator + '.spaceport-root')
        def homeDirectory = new File(System.getProperty('user.home') + File.separator + 'spaceport' + File.separator + '.spaceport-root')
        def optDirectory = new File(Paths.get('/opt', 'spaceport', '.spaceport-root').toString())

        // Checking current directory
        if (currentDirectory.exists()) {
            // The working directory is added as its label string, not a File, so choosing it goes
            // through the 'Current directory' branch below and is converted to user.dir.
            foundRoots << 'Current directory'

            Command.debug("Existing Spaceport Root found in current directory: [REVERSE] ${ currentDirectory.name } [RESET]")
            Command.println()
        }

        // Checking home directory
        if (homeDirectory.exists()) {
            // The home and /opt candidates are added as the folders that hold their markers, so
            // the chosen entry is that folder's path.
            foundRoots << homeDirectory.parent

            Command.debug("Existing Spaceport Root found: [REVERSE] ${ homeDirectory.path } [RESET]")
            Command.println()
        }

        // Checking /opt/spaceport/
        if (optDirectory.exists()) {
            foundRoots << optDirectory.parent

            Command.debug("Existing Spaceport Root found: [REVERSE] ${ optDirectory.path } [RESET]")
            Command.println()
        }

        if (foundRoots.isEmpty()) {
            // With no candidates found, the prompt below offers only the working directory or a
            // typed path.
            Command.debug("No Spaceport Root found.")
            Command.println()
        }

        def location = null
        def validLocation = false
        while (!validLocation) {
            // Ask the user where they would like to create the Spaceport Root
            if (foundRoots.size() > 0) {
                // Every pass of the loop asks again. Any `continue` below returns here with the
                // list of found roots unchanged.
                location = Command.promptMultiInput('Choose a Spaceport Root:', foundRoots + ['Specify a location...'])
            } else {
                location = Command.promptMultiInput('Create a Spaceport Root:', ['Current directory', 'Specify a location...'])
            }

            if (location == 'Specify a location...') {
                // A typed path is used as entered. It is checked for existence and normalised only
                // in the steps that follow.
                location = Command.promptInput('Enter a path:')
            }
            else if (location == 'Current directory') {
                location = System.getProperty('user.dir')
            }

            // A path that is missing, or that names a regular file, leads to an offer to create
            // it. Choosing 'Re-specify...' restarts the loop without touching the filesystem.
            def locationFile = new File(location)

            if (!locationFile.exists() || !locationFile.isDirectory()) {
                Command.println()
                Command.debug('This directory does not exist.')
                Command.println()

                def createDir = Command.promptMultiInput('Create directory?', ['Yes', 'Re-specify...'])

                if (createDir != 'Yes') {
                    continue
                }
                else {
                    try {
                        // mkdirs also creates any missing parent directories. Only a thrown
                        // exception is reported here, and it sends the user back to choose again.
                        new File(location).mkdirs()
                    } catch (Exception e) {
                        Command.error(e.message)
                        continue
                    }
                }
            }

            // Appends the platform separator because later steps build paths by string
            // concatenation. For example, '/srv/ports' becomes '/srv/ports/', so the marker
            // resolves to '/srv/ports/.spaceport-root' and defineAssets shows
            // '/srv/ports/static/'.
            if (!location.endsWith(File.separatorChar as String)) {
                location = location + File.separatorChar
            }

            // An existing marker file is left untouched, which is how a shared root is reused by
            // another Spaceport.
            def rootFile = new File(location + '.spaceport-root')

            if (!rootFile.exists()) {
                try {
                    // createNewFile returns false rather than throwing when the file cannot be
                    // created because it already exists, so that case is reported and the user is
                    // asked again.
                    if (!rootFile.createNewFile()) {
                        Command.println()
                        Command.error("Could not create a Spaceport Root file here. Try again?")
                        Command.println()
                        continue
                    }
                    else {
                        Command.debug("Spaceport Root file created at [REVERSE] ${ rootFile.path } [RESET]")
                    }
                } catch (Exception e) {
                    Command.println()
                    Command.error(e.message)
                    Command.println()
                    continue
                }
            }

            // This is reached only when the directory exists and holds the marker file, or the
            // marker was just created.
            validLocation = true
        }

        manifest['spaceport root'] = location

        Command.println()

        return Command.success("Spaceport Root specified: [REVERSE] ${ location } ")
    }

    /**
     * Chooses the Spaceport name from five random suggestions or from typed input. It normalises
     * the name to a 'port-' prefix with only letters, digits and dashes, and repeats until
     * something besides the prefix is left.
     */
    def identify = {
        Command.printParagraph """
            Choose a unique identifier for your Spaceport. This name will be 
            used to distinguish your Spaceport within the system.  Names can 
            be: [REVERSE] A-Z [REVERSE_OFF], [REVERSE] a-z [REVERSE_OFF], [REVERSE] 0-9 [REVERSE_OFF], and [REVERSE] - [REVERSE_OFF]. Spaces are not allowed.
            """

        def generateRandomNames = {
            def replaceChar = { str, index, letter ->
                if (index < 0 || index >= str.length()) {
                    // An index outside the string leaves it unchanged, so a bad index cannot throw
                    // here.
                    return str
                }
                if (index == str.length() - 1) {
                    // Replacing the last character is handled separately so that no range starting
                    // past the end of the string is built. For example, '42' with index 1 and 'K'
                    // gives '4K'.
                    return str[0..<index] + letter
                }
                return str[0..<index] + letter + str[(index + 1)..-1]
            }

            def names = [
                    'Mercury', 'Venus', 'Mars', 'Jupiter', 'Saturn', 'Uranus', 'Neptune',
                    'Pluto', 'Ceres', 'Eris', 'Haumea', 'Makemake', 'Sedna', 'Orcus',
                    'Salacia', 'Varuna', 'Ixion', 'Quaoar', 'Eris', 'Charon', 'Hydra',
                    'Nix', 'Kerberos', 'Styx', 'Luna', 'Phobos', 'Deimos', 'Io',
                    'Europa', 'Ganymede', 'Callisto', 'Titan', 'Enceladus', 'Mimas',
                    'Tethys', 'Dione', 'Rhea', 'Iapetus', 'Hyperion', 'Phoebe', 'Janus'
            ]
            def generatedNames = []
            5.times {
                // Math.random() times the list size, truncated to an integer, gives an index from
                // 0 to size-1, so any entry can be picked.
                def rootName = names[(Math.random() * names.size()).toInteger()]

                // The number 0–999 becomes one to three digits. Half the time one digit is swapped
                // for a random capital letter. For example, '427' at index 1 with 'Q' becomes
                // '4Q7', giving a suggestion like 'port-Titan-4Q7'.
                def identifier = new Random().nextInt(1000).toString()
                if (Math.random() < 0.5) {
                    def letters = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'
                    def letter = letters[(Math.random() * letters.length()).toInteger()]
                    def index = new Random().nextInt(identifier.length())
                    identifier = replaceChar(identifier, index, letter)
                }

                // The suggestions already carry the 'port-' prefix and contain only allowed
                // characters, so the normalisation below leaves them unchanged.
                generatedNames << ("port" + "-" + rootName + "-" + identifier)
            }
            return generatedNames
        }

        def name = null
        def validName = false

        while (!validName) {
            // Ask the user for the name of the Spaceport
            name = Command.promptMultiInput('Choose a name:', generateRandomNames() + ['Specify a name...'])

            // Typed names go through the same normalisation as the suggestions.
            if (name == 'Specify a name...') {
                name = Command.promptInput('Enter a name:')
            }

            // The prefix check ignores case, so 'Port-app' keeps its own prefix, while 'mars'
            // becomes 'port-mars'.
            if (!name.toLowerCase().startsWith('port-')) {
                name = 'port-' + name
            }

            // Slugify the name
            if (name.contains(' ')) {
                // Spaces become dashes before the character filter runs. Otherwise the filter
                // would drop them: 'my app' becomes 'port-my-app' rather than 'port-myapp'.
                name = name.replaceAll(' ', '-')
            }

            // Allow only alpha-numeric and dashes
            name = name.replaceAll('[^a-zA-Z0-9-]', '')

            // This catches input that was entirely disallowed characters. For example, '!!!'
            // becomes 'port-!!!' and then 'port-', which is rejected.
            if (name == 'port-') {
                Command.println()
                Command.error('Invalid Spaceport name. Try again.')
                Command.println()
                continue
            }

            // The name is later used as a directory name, a file name and part of the
            // administrator e-mail, which is why it is restricted to these characters.
            validName = true
        }

        manifest['spaceport name'] = name

        Command.println()

        return Command.success("Naming complete: [REVERSE] ${ name } [RESET]")
    }

    /**
     * Asks for the bind address and port and stores them separately under manifest['host']. A
     * value in host:port form is split at the colon. Otherwise a digits-only port is requested
     * until one is given.
     */
    def host = {
        Command.printParagraph """
            The [BOLD]Host[BOLD_OFF] and [BOLD]Port[BOLD_OFF] is what Spaceport will use to bind HTTP and
            Websocket connectivity. For local development, [REVERSE] 127.0.0.1 [REVERSE_OFF] is typically safe, but be sure to
            use a port that is not taken. If you would like to bind to all addresses 
            assigned to the host, use [REVERSE] 0.0.0.0 [REVERSE_OFF]. 
            """

        def host = Command.promptMultiInput('Host Address:', ['127.0.0.1:80', 'Specify an address...'])
        def port = null

        if (host == 'Specify an address...') {
            host = Command.promptInput('Enter an address:')
        }

        if (host.contains(':')) {
            port = host.split(':', -1)[1]
            host = host.split(':')[0]
        }

        // The safe-navigation call makes the loop run at least once while port is still null
        // or not a number, and it repeats until the input is made only of digits.
        while (!port?.matches('[0-9]+')) {
            port = Command.promptInput('Enter a port:')

            // The same digit check as the loop condition, used only to show an error before
            // asking again.
            if (!port.matches('[0-9]+')) {
                Command.println()
                Command.error('Port must be a number.')
                Command.println()
            }
        }

        manifest['host']['port'] = port
        manifest['host']['address'] = host

        Command.println()

        return Command.success("Host and Port specified: [REVERSE] ${ host }:${ port } [RESET]")
    }

    /**
     * Asks for the CouchDB address and keeps probing it until an HTTP connection succeeds. It then
     * asks for admin credentials until a CouchHandler can be built with them, and that handler
     * becomes Spaceport.main_memory_core. The address and username always go into the manifest;
     * the password goes in only if the user asks to remember it. The closure returns the password
     * or null, a value createPort ignores.
     */
    def database = {
        Command.printParagraph """
            Spaceport uses [BOLD]CouchDB[BOLD_OFF] as its document store for handling data persistence. 
            Ensure that CouchDB is installed and functioning before proceeding.
            """

        def couchdb = Command.promptMultiInput('CouchDB Address:', ['127.0.0.1:5984', 'Specify an address...'])
        def rememberCouchPass = false

        if (couchdb == 'Specify an address...') {
            couchdb = Command.promptInput('Enter an address:')
        }

        // Verify that there is a couchdb database at this address
        def couchdbValid = false
        while (couchdbValid == false) {
            if (!couchdb.startsWith('http://') && !couchdb.startsWith('https://')) {
                couchdb = 'http://' + couchdb
            }

            Command.println()

            // The current time serves as the key passed to both startOperation and endOperation
            // for this attempt.
            def operation = System.currentTimeMillis()

            Command.startOperation(operation, 'Database Connection', 'BLUE')

            try {
                Command.debug("Checking connection [REVERSE] ${ couchdb } [RESET]")
                // Any HTTP answer counts as reachable, whatever its status code. Only an
                // exception, such as an unreachable host or a malformed URL, leads to the retry
                // branch.
                def url = new URL(couchdb)
                def connection = url.openConnection()
                connection.connect()
                Command.success("Connected! Received response code: [REVERSE] ${ connection.responseCode } [RESET]")

                Command.endOperation(operation)

                Command.println()

                couchdbValid = true
            } catch (Exception e) {
                // The operation is ended on both the success and failure paths, so each
                // startOperation is matched by an endOperation.
                Command.error("Connection failed. Please check the address and try again.")

                Command.endOperation(operation)

                Command.println()

                // The loop goes back to probing with whatever address is chosen here.
                couchdb = Command.promptMultiInput('Enter CouchDB Address:', ['127.0.0.1:5984', 'Specify an address...'])

                if (couchdb == 'Specify an address...') {
                    couchdb = Command.promptInput('Enter an address:')
                }
            }
        }

        Command.printParagraph """
            The [BOLD]CouchDB Admin[BOLD_OFF] has full access to the database. Please provide 
            the credentials to connect Spaceport to CouchDB.
            """

        def couchdb_user = Command.promptMultiInput('CouchDB Admin Username:', ['admin', 'Specify a username...'])

        if (couchdb_user == 'Specify a username...') {
            couchdb_user = Command.promptInput('CouchDB Username:')
        }

        def couchdb_pass = Command.promptPasswordInput('CouchDB Password:')

        while (couchdb_pass == null || couchdb_pass == '') {
            Command.println()
            Command.error('Password cannot be empty.')
            Command.println()
            couchdb_pass = Command.promptPasswordInput('CouchDB Password:')
        }

        Command.println()

        Command.printParagraph """
            Would you like to save the CouchDB password in the configuration file? 
            If not, you'll need to enter it each time you start the Spaceport.
            """

        rememberCouchPass = Command.promptMultiInput('Remember CouchDB Password?', ['Yes', 'No'])

        if (rememberCouchPass == 'No') {
            rememberCouchPass = false
        }
        else if (rememberCouchPass == 'Yes') {
            rememberCouchPass = true
        }

        def couchdbValidated = false

        while (!couchdbValidated) {
            try {
                // Create the CouchHandler
                Command.println()

                def connectOperation = System.currentTimeMillis()

                Command.startOperation(connectOperation, 'Connecting to database', 'BLUE')

                // Building the handler doubles as the credential check. Any exception re-prompts
                // for the username and password while keeping the address that already answered.
                // On success, the assignment is what the administrator step depends on.
                Spaceport.main_memory_core = new CouchHandler(couchdb, couchdb_user, couchdb_pass)

                Command.endOperation(connectOperation)

                couchdbValidated = true
            } catch (Exception e) {
                Command.println()

                // The retry asks for the username again as well, because either value may be the
                // one rejected.
                couchdb_user = Command.promptMultiInput('CouchDB Admin Username:', ['admin', 'Specify a username...'])

                if (couchdb_user == 'Specify a username...') {
                    couchdb_user = Command.promptInput('CouchDB Username:')
                }

                couchdb_pass = Command.promptPasswordInput('CouchDB Password:')
            }
        }

        manifest['memory cores']['main']['address'] = couchdb
        manifest['memory cores']['main']['username'] = couchdb_user

        if (rememberCouchPass) {
            // When the password is not remembered, the manifest keeps null and the written file
            // shows "password: null".
            manifest['memory cores']['main']['password'] = couchdb_pass
            return couchdb_pass
        }
        else {
            return null
        }
    }

    /**
     * Makes sure a 'users' database and an 'admin-list' view exist, then lets the user pick an
     * existing administrator, promote an existing user or create a new one. Selection ends when an
     * existing administrator is chosen, a user is promoted or a new account is created. Declining
     * a promotion asks again.
     */
    def administrator = {
        Command.printParagraph """
            Spaceport requires an administrator account to manage the Spaceport. This 
            user will have access to command modules and other administrative 
            functions within the system.
            """

        def admin = null
        def isNewUser = false

        // Check the Spaceport Main Memory
        def operation = System.currentTimeMillis()

        Command.startOperation(operation, 'Checking Database', 'BLUE')

        Command.debug("Checking for [REVERSE] users [RESET] database")

        if (!Spaceport.main_memory_core.containsDatabase('users')) {
            // The database must exist before the design document below can be saved into it. The
            // view emits one row for each user document whose permissions include
            // 'spaceport-administrator', keyed by fields.name.
            Spaceport.main_memory_core.createDatabase('users')
        }

        // Get the user-views ViewDocument
        Command.debug("Getting user-views")

        ViewDocument.get('user-views', 'users')
                .setView('admin-list', """
            function (doc) {
                if (doc.permissions && doc.permissions.indexOf('spaceport-administrator') > -1)
                    emit(doc.fields.name, doc.permissions)
            }""")
                .save()

        def view = View.get('user-views', 'admin-list', 'users')
        if (view.rows.size() == 0) {
            // The view rows are read once here and reused in every pass of the loop below.
            Command.debug("No spaceport-administrators found in database.")
        }
        else {
            Command.debug("Existing spaceport-administrators found in database.")
        }

        Command.endOperation(operation)

        while (!isNewUser) {
            // The list is rebuilt on each pass, so the default name is offered only while the view
            // had no administrator rows.
            def administratorSelections = []

            if (view.rows.size() == 0) {
                administratorSelections << 'administrator'
            }

            Command.println()

            // Ask the user for the username of the administrator
            admin = Command.promptMultiInput('Choose an administrator', administratorSelections + view.rows.collect { it.id } + ['Specify a new user...'])

            // The menu lists the row ids, which are document ids, followed by the option to type a
            // new username.
            if (admin == 'Specify a new user...') {
                admin = Command.promptInput('Enter a username:')

                // On empty or non-alphanumeric input the username is requested again until it is
                // valid, before the existence check.
                while (admin == null || admin == '') {
                    Command.println()
                    Command.error('Username cannot be empty.')
                    Command.println()
                    admin = Command.promptInput('Enter a username:')
                }

                while (!admin.matches('[a-zA-Z0-9]+')) {
                    Command.println()
                    Command.error('Username can only contain A-Z, a-z, and 0-9.')
                    Command.println()
                    admin = Command.promptInput('Enter a username:')
                }
            }

            // An existing document decides between two cases. If it is already an administrator,
            // the loop stops immediately. Otherwise the user may promote it, which also ends the
            // loop; answering 'No' returns to the menu.
            if (Document.exists(admin, 'users')) {
                Command.println()
                Command.debug('This user already exists.')
                def user = ClientDocument.getClientDocument(admin)

                if (user.hasPermission('spaceport-administrator')) {
                    Command.debug("User [REVERSE] ${ user._id } [RESET] is already a spaceport-administrator.")
                    break
                }
                else {
                    Command.error("User [REVERSE] ${ user._id } [RESET] is not a spaceport-administrator.")
                    Command.println()
                    def promote =  Command.promptMultiInput('Promote user to spaceport-administrator?', ['Yes', 'No'])
                    if (promote == 'Yes') {
                        Command.println()

                        def promoteOperation = System.currentTimeMillis()

                        Command.startOperation(promoteOperation, 'Promoting user', 'BLUE')
                        // Grants the permission on the existing document instead of creating a new
                        // user.
                        user.addPermission('spaceport-administrator')
                        Command.success("User [REVERSE] ${ user._id } [RESET] promoted to administrator.")
                        Command.endOperation(promoteOperation)
                        isNewUser = true
                    }
                }
            }
            else {
                // A new username always ends the selection loop after this pass.
                isNewUser = true

                // An account is created only when the chosen name is not one of the view's keys.
                if (!view.rows.collect { it.key }.contains(admin)) {

                    def passmatch = false
                    def pass = null

                    // The two entries must be identical before the password is accepted, and
                    // mismatches repeat both prompts.
                    while (!passmatch) {
                        def pass1 = Command.promptPasswordInput('Enter a password:')
                        def pass2 = Command.promptPasswordInput('Confirm password:')

                        if (pass1 != pass2) {
                            Command.error('Passwords do not match. Please try again.')
                        }
                        else {
                            pass = pass1
                            passmatch = true
                        }
                    }

                    // Create the new administrator
                    Command.println()

                    def newAdminOperation = System.currentTimeMillis()
                    Command.startOperation(newAdminOperation, 'Creating new administrator', 'BLUE')

                    def adminDocument = ClientDocument.createNewClientDocument(admin, pass)
                    // The profile is derived from the Spaceport name, which identify must already
                    // have set. For example, 'port-mars' gives the name 'port-mars Administrator'
                    // and the e-mail 'admin@port-mars'.
                    adminDocument.fields.name = manifest['spaceport name'] + ' Administrator'
                    adminDocument.fields.'e-mail' = admin + '@' + manifest['spaceport name']

                    // This permission is what makes the new document appear in the admin-list
                    // view.
                    adminDocument.addPermission('spaceport-administrator')

                    Command.success("Administrator [REVERSE] ${ admin } [RESET] created.")

                    Command.endOperation(newAdminOperation)
                }
            }
        }

        Command.println()

        return Command.success("Spaceport administrator selected: [REVERSE] ${ admin } [RESET]")
    }

    def defineAssets = {
        def location = manifest['spaceport root']
        def name = manifest['spaceport name']

        def assets = null
        Command.printParagraph """
            Spaceport can serve static files like images, CSS, and JavaScript 
            through a dedicated route. This allows for efficient caching by 
            browsers and requires no additional steps to deliver content.
            
            Spaceport uses the /*/assets/ route to serve static assets needed by the
            systems within Spaceport. By enabling this route, your Spaceport will serve 
            content from the /static/ directory found in the Spaceport Root. All 
            of the Spaceports in the same root will share these assets.

            If you choose not to enable this route for this particular Spaceport
            you may need to take additional steps to enable reactivity, or other
            helpful features. 
            
            [REVERSE] /*/assets/ [RESET] <- [REVERSE] ${ location + 'static/' } [RESET]
            """

        assets = Command.promptMultiInput('Enable the /*/assets/ route?', ['Yes', 'No'])

        if (assets == 'Yes') {
            // Either branch replaces the paths map, so this first answer always resets it before
            // the local route is optionally added.
            manifest['static assets'].'paths' = ['/*/assets/' : 'static/*']
        }
        else {
            manifest['static assets'].'paths' = [:]
        }

        Command.println()

        Command.printParagraph """
            Similarly to the /*/assets/ route, you can enable other routes to serve
            static assets from. It's typical to have an /assets/ directory inside your
            Spaceport's directory to serve up files that are specifically for your 
            application. Would you like to enable a local /assets/ route? 
            
            [REVERSE] /assets/ [RESET] <- [REVERSE] ${ location + name + '/assets/' } [RESET]
            """

        def localAssets = Command.promptMultiInput('Enable the /assets/ route?', ['Yes', 'No'])

        if (localAssets == 'Yes') {
            manifest['static assets'].'paths' = manifest['static assets'].'paths' + ['/assets/': name + '/assets/*']
            new File(location + name + '/assets/').mkdirs()
        }

        Command.println()

        if (manifest['static assets'].'paths'.isEmpty()) {
            Command.success('No static asset endpoints enabled.')
            Command.println()
        }

        // Default assets copied into the static directory of the Spaceport Root
        String[] resources = [
                '/default-assets/img/40X.webp',
                '/default-assets/img/50X.webp',
                '/default-assets/js/hud-core.js',
                '/default-assets/css/spacewalk.css'
        ]

        // Create the destination directory if it doesn't exist
        String destinationFolder = Paths.get(location, 'static', 'img').toString()
        new File(destinationFolder).mkdirs()

        destinationFolder = Paths.get(location, 'static', 'js').toString()
        new File(destinationFolder).mkdirs()

        destinationFolder = Paths.get(location, 'static', 'css').toString()
        new File(destinationFolder).mkdirs()

        def overwrite = null

        resources.each { resource ->
            InputStream is = Spaceport.getResourceAsStream(resource)

            // Returning from the each closure only skips this resource; the others are still
            // copied.
            if (is == null) {
                Command.error("Resource not found: [REVERSE] ${ resource } [RESET]")
                return null
            }

            // The target folder is chosen by file extension. Each bundled name ends in .js, .css
            // or .webp, so each one maps to a folder created above.
            String fileName = Paths.get(resource).getFileName().toString()

            String destinationPath = ""

            if (fileName.endsWith('.js')) {
                destinationPath = Paths.get(location, 'static', 'js', fileName).toString()
            }

            if (fileName.endsWith('.css')) {
                destinationPath = Paths.get(location, 'static', 'css', fileName).toString()
            }

            if (fileName.endsWith('.webp')) {
                destinationPath = Paths.get(location, 'static', 'img', fileName).toString()
            }

            is.withCloseable { stream ->
                try {
                    def file = new File(destinationPath)

                    // Missing files are copied without asking. The first existing file triggers a
                    // single prompt, and because `overwrite` lives outside the loop, that answer
                    // is reused for every later file.
                    if (!file.exists()) {
                        Command.debug("Copying [REVERSE] ${ fileName } [RESET]")
                        // This return leaves the withCloseable closure for the current file only,
                        // skipping the overwrite check for a file that was just written.
                        return Files.copy(stream, Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING)
                    }
                    else if (overwrite == null) {
                        overwrite = Command.promptMultiInput('Overwrite existing assets?', ['Yes', 'No'])
                        Command.println()
                    }

                    if (overwrite == "Yes") {
                        Command.debug("Overwriting [REVERSE] ${ fileName } [RESET]")
                        // REPLACE_EXISTING is what allows copying over a file that is already
                        // there.
                        Files.copy(stream, Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING)
                    }
                } catch (Exception e) {
                    // A failed copy is printed and the loop moves on to the next resource.
                    e.printStackTrace()
                }
            }
        }

        Command.println()

        return Command.success("Assets confirmed.")
    }

    /**
     * Stores true only for the answer 'Yes'; any other answer becomes false.
     */
    def debugMode = {
        Command.printParagraph """
            Debug mode enables verbose logging and enhanced debugging features. This is useful for 
            development and troubleshooting, but should be disabled in production.
            """

        def debug = Command.promptMultiInput('Enable debug mode?', ['Yes', 'No'])

        if (debug == 'Yes') {
            debug = true
        }
        else {
            debug = false
        }

        manifest['debug'] = debug

        Command.println()

        return Command.success("Debug mode: [REVERSE] ${ debug } [RESET]")
    }

    /**
     * Asks for a scaffold (Mercury, Pioneer or Voyager) and repeats until one is confirmed. It
     * then creates that scaffold's directories under <root><name>/ and copies its bundled files
     * there, keeping each file's path relative to the scaffold folder.
     */
    def moduleCreation = {
        Command.printParagraph """
            [BOLD]Modules[BOLD_OFF] are directories that contain Groovy files that are loaded into the Spaceport runtime.
            These modules can contain any number of files, and can be used to extend the functionality
            of the Spaceport. Modules can be used to add new commands, new features, or new data sources
            to the Spaceport. 
            """

        def module = null
        def resources = []

        while (!module) {
            // The loop ends only once `module` is set. Declining a confirmation leaves it null, so
            // the scaffold choice is asked again.
            def scaffoldType = Command.promptMultiInput('Choose a scaffold type:', ['Mercury', 'Pioneer', 'Voyager'])

            if (scaffoldType == 'Mercury') {
                Command.println()
                Command.printParagraph """
                    The Mercury scaffold will create a module directory with a single file, [REVERSE] App.groovy [RESET],
                    useful for starting from scratch with just some basics in place to get you started.
                    """
                // The confirmation answer overwrites scaffoldType with 'Yes' or 'No'. As a result,
                // the later Pioneer and Voyager checks cannot match in the same pass.
                scaffoldType = Command.promptMultiInput('Continue with a Mercury scaffold?', ['Yes', 'No'])

                if (scaffoldType != 'Yes') {
                    continue
                }

                module = 'Mercury'

                // The resource list is replaced for the confirmed scaffold only, so an earlier
                // declined choice leaves no files behind.
                resources = [
                        '/scaffolds/Mercury/modules/App.groovy',
                ]
            }

            if (scaffoldType == 'Pioneer') {
                Command.println()
                Command.printParagraph """
                    The Pioneer scaffold will create a module directory with a basic page structure using
                    Launchpad, Spaceport's dynamic page generator. This is useful if you need a site that
                    does not require any user accounts, beyond the spaceport-administrator.
                    """
                scaffoldType = Command.promptMultiInput('Continue with a Pioneer scaffold?', ['Yes', 'No'])

                if (scaffoldType != 'Yes') {
                    continue
                }

                module = 'Pioneer'

                resources = [
                        '/scaffolds/Pioneer/modules/App.groovy',
                        '/scaffolds/Pioneer/modules/Router.groovy',
                        '/scaffolds/Pioneer/modules/Monitor.groovy',
                        '/scaffolds/Pioneer/launchpad/parts/index.ghtml',
                        '/scaffolds/Pioneer/launchpad/parts/about.ghtml',
                        '/scaffolds/Pioneer/launchpad/parts/contact.ghtml'
                ]
            }

            if (scaffoldType == 'Voyager') {
                Command.println()
                Command.printParagraph """
                    The Voyager scaffold will create a module directory with a basic page structure using
                    Launchpad, Spaceport's dynamic page generator. This scaffold also has a basic user
                    account system, with login and registration pages, and a simple administrator panel.
                    """
                scaffoldType = Command.promptMultiInput('Continue with a Voyager scaffold?', ['Yes', 'No'])

                // Declining here leaves `module` null, which makes the loop ask again even without
                // a continue.
                if (scaffoldType == 'Yes') {
                    module = 'Voyager'

                    resources = [
                            '/scaffolds/Voyager/modules/App.groovy',
                            '/scaffolds/Voyager/modules/Router.groovy',
                            '/scaffolds/Voyager/modules/Monitor.groovy',
                            '/scaffolds/Voyager/modules/Login.groovy',
                            '/scaffolds/Voyager/modules/datatypes/Message.groovy',
                            '/scaffolds/Voyager/launchpad/parts/home/index.ghtml',
                            '/scaffolds/Voyager/launchpad/parts/home/about.ghtml',
                            '/scaffolds/Voyager/launchpad/parts/home/contact.ghtml',
                            '/scaffolds/Voyager/launchpad/parts/user/login.ghtml',
                            '/scaffolds/Voyager/launchpad/parts/user/user.ghtml',
                            '/scaffolds/Voyager/launchpad/parts/user/register.ghtml',
                            '/scaffolds/Voyager/launchpad/parts/admin/admin.ghtml'
                    ]
                }
            }
        }

        def location = manifest['spaceport root']
        def name = manifest['spaceport name']

        // Create modules folder and create scaffold files
        if (module == 'Mercury') {
            // Every scaffold creates <root>/<name>/modules, so the <root>/<name> directory also
            // exists when createPort writes the manifest there.
            new File(Paths.get(location, name, 'modules').toString()).mkdirs()
        }

        if (module == 'Pioneer') {
            new File(Paths.get(location, name, 'modules').toString()).mkdirs()
            new File(Paths.get(location, name, 'launchpad', 'parts').toString()).mkdirs()
            new File(Paths.get(location, name, 'launchpad', 'elements').toString()).mkdirs()
        }

        if (module == 'Voyager') {
            new File(Paths.get(location, name, 'modules').toString()).mkdirs()
            new File(Paths.get(location, name, 'modules', 'Account').toString()).mkdirs()
            new File(Paths.get(location, name, 'modules', 'Product').toString()).mkdirs()
            new File(Paths.get(location, name, 'launchpad', 'parts').toString()).mkdirs()
            new File(Paths.get(location, name, 'launchpad', 'elements').toString()).mkdirs()
        }

        Command.println()

        resources.each { resource ->
            InputStream is = Spaceport.getResourceAsStream(resource)

            if (is == null) {
                Command.println("[RED]Resource not found: [REVERSE] ${ resource } [RESET]")
                return null
            }

            // Strips the scaffold prefix so files land at their relative path. For example,
            // '/scaffolds/Pioneer/launchpad/parts/index.ghtml' becomes
            // 'launchpad/parts/index.ghtml' under <root>/<name>/.
            String fileName = resource.replace('/scaffolds/' + module + '/', '')

            String destinationPath = Paths.get(location, name, fileName).toString()

            is.withCloseable { stream ->
                try {
                    def file = new File(destinationPath)

                    if (!file.exists()) {
                        // An empty file is created first, and the copy then fills it because
                        // REPLACE_EXISTING allows writing over it.
                        file.parentFile.mkdirs()
                        file.createNewFile()
                        Command.debug("Copying [REVERSE] ${ fileName } [RESET]")
                        Files.copy(stream, Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING)
                    }
                    else {
                        Command.println("Resource [REVERSE] ${ fileName } [RESET] already exists. Replace? ([WHITE](default: [REVERSE] Y [RESET][WHITE])  ")
                        // Reads a raw console line instead of using a Command prompt. Empty input
                        // or null counts as the default 'Y' and replaces the file; any answer
                        // other than 'y' or 'Y' skips it.
                        def confirm = System.console().readLine()
                        if (confirm == '' || confirm == null) {
                            confirm = 'Y'
                        }
                        if (confirm == 'y' || confirm == 'Y') {
                            Command.print("Y\n")
                            Files.copy(stream, Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING)
                        }
                        else {
                            Command.println("""
                                Skipping [REVERSE] ${ fileName } [RESET][RESET]
                                """.stripIndent())
                        }
                    }
                } catch (Exception e) {
                    // A failed copy is reported and the loop continues with the next scaffold
                    // file.
                    e.printStackTrace()
                    Command.println("""
                                [RED]Failed to copy [REVERSE] ${ fileName } [RESET][RESET]
                                """.stripIndent())
                }
            }
        }

        return Command.success("Scaffolding complete: [REVERSE] ${ module } [RESET]")
    }

    /**
     * Entry point of the wizard. It prepares logging and the interrupt handler, runs every
     * procedure in order, renders the manifest text and writes it. An existing manifest is backed
     * up first, or, if the user refuses, the text is saved as a draft and the program exits
     * without replacing the manifest. Every path through this method ends with System.exit(0).
     */
    static def createPort() {
        Onboarding onboarding = new Onboarding()

        // Routes Jetty's internal logging through java.util.logging.
        Log.setLog(new JavaUtilLog())

        // Enable debug mode
        Spaceport.store._debug = true

        // If this is a non-Windows system, handle the user interrupt
        if (!onboarding.isWindows) {
            // Restore the terminal and exit when the user aborts
            Signal.handle(new Signal("INT"), {
                // On Ctrl+C, runs 'stty sane' against /dev/tty and waits for it to finish, so
                // terminal modes are reset before the exit message is printed and the process ends
                // with status 0.
                Runtime.getRuntime().exec([
                        "/bin/sh",
                        "-c",
                        "stty sane < /dev/tty"
                ] as String[]).waitFor()

                Command.println()
                Command.println(Command.ansiControlCodes['CLEAR_LINE'])
                Command.println(Command.ansiControlCodes['CLEAR_LINE'] + "Exiting CLI. [REVERSE] Mission aborted [RESET]")
                Command.println(Command.ansiControlCodes['CLEAR_LINE'])
                System.exit(0)
            })
        }

        // Prints the startup banner with the running Spaceport version.
        Command.println """
            [MAGENTA][BOLD]    _   _ _ _      _/_  
              _) /)(/( (-/)()/-/  
                /       /               
              [GRAY]v${ Spaceport.version } by Sam Rivers, 2024[RESET][WHITE]
            """

        Command.printHeader('Spaceport Creation Program')

        Command.printParagraph """
                This program will help you establish a Spaceport Root, create a new Spaceport, 
                and configure it for use.
                
                                \u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800[RED]\u2800\u2800\u2800\u28fc[GRAY]
                \u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800[CYAN]\u2812\u28b6\u28e4\u2840[GRAY]\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u2800\u2800\u2800\u2800[WHITE]\u28b0[GRAY]\u2800\u2800\u2800\u2800\u28a0\u28ff\u2800
                [WHITE]\u28e6\u2844\u2800\u2800\u2810[GRAY]\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800[BLUE]\u2818\u281b\u28ff\u2846[GRAY]\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u287f\u2800\u2800[DRED]\u2800\u2800\u28b8\u2800[WHITE]\u2800\u2800\u28f4\u28ff\u280f\u2800[GRAY]
                \u2808\u281f\u2800\u2880\u2800\u2800\u2800\u2830\u2840\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800[DBLUE]\u28b8\u285f\u2800[GRAY]\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800[CYAN]\u2800\u28c0\u2806\u2800[WHITE]\u2800\u2800\u2800\u2800\u28ff\u2830\u2800\u2800\u2800\u2880\u28a0\u2876\u28fe\u28ff\u280f\u2800\u2800
                \u2800\u2800\u2809\u283b\u28f7\u28c4\u2800\u28c0\u28f7\u28c4\u28c0\u28c0\u2880\u28e4[BLACK]\u28c0\u28c0\u28c0\u28c0\u28c8\u28c1[GRAY]\u28c0\u28c0\u28c0\u28c0\u28c0\u28c0\u28c0\u28c0\u28c0[CYAN]\u28e4[YELLOW]\u28fc[GRAY]\u28c0\u28c0[MAGENTA]\u28e0\u28e4[GRAY]\u2864\u2824[DBLUE]\u2834\u283b\u28c1[GRAY]\u28c4\u28c1\u28c0[DRED]\u28c2\u28fe\u285f[GRAY]\u2830\u28f6\u28e4\u28fe\u2803\u28b8\u281e\u2813\u2808\u2800\u2800\u2800
                [DIM]\u2800\u2800\u2800\u2800\u282a\u2839\u283f\u281f\u2839\u288b\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28ef\u28ed\u28dd\u28df\u28d9\u28db\u28db\u281b\u282b\u283f\u283f\u283f\u283f\u283f\u2879\u283f\u28ff\u28ff\u28ff\u28ff\u28e7\u28e4\u28e4\u28ed\u28ed\u28ff\u284d\u2889\u28f5\u28f6\u2844\u2800\u28c0\u28f4\u28f7\u2800\u2800\u2800\u2800\u2880\u28e4\u2804
                [BLACK]\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2834\u283e\u283f\u283f\u28bf\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28f6\u28f6\u28f6\u28f6\u28f6\u28f6\u28e4\u28e4\u28ec\u28e5\u28ec\u28ed\u28ed\u28ed\u28c9\u28f9\u28db\u2847\u2800\u2880\u28c0\u28c0\u28e4\u28e4\u28a4\u2876\u281f\u2867\u2800
                             
                             
                [RESET][WHITE][BOLD]To exit this process at any time, use [REVERSE] CTRL+C [RESET][WHITE].
                """

        // Runs the procedures in map order. printHeader shows each step's key as its title, and
        // the closures' return values are discarded.
        onboarding.procedures.entrySet().each { procedure ->
            Command.printHeader(procedure.key)

            procedure.value.call()

            Command.println()
        }

        Command.printHeader('Program complete. Generating .spaceport file.')

        // Builds the manifest body from the filled-in map. stripIndent later removes the
        // indentation all lines share, so the relative indentation here becomes the YAML nesting.
        // Entries appended under 'paths:' are indented more deeply so they nest beneath it.
        def payload = """
            ###
            # Spaceport Manifest for ${ onboarding.manifest['spaceport name'] }

            spaceport name: ${ onboarding.manifest['spaceport name'] }
            spaceport root: ${ onboarding.manifest['spaceport root'] }

            ###
            # Enable debug mode to enable verbose logging and enhanced
            # debugging features. This is useful for development and troubleshooting,
            # but should be disabled in production.
            debug: ${ onboarding.manifest['debug'] }
            
            ###
            # The host and port are the address and port that the Spaceport will
            # listen on.
            host:
                port: ${ onboarding.manifest['host']['port'] }
                address: ${ onboarding.manifest['host']['address'] }
    
            ###
            # The memory cores are the databases that the Spaceport will
            # use to store data. The main-core is the primary database for the
            # Spaceport. Other cores can be added to the Spaceport configuration
            # to store additional data from different sources.  
            memory cores:
                main:
                    address: ${ onboarding.manifest['memory cores']['main']['address'] }
                    username: ${ onboarding.manifest['memory cores']['main']['username'] }
                    password: ${ onboarding.manifest['memory cores']['main']['password'] }

            ###
            # The static assets are the directories that the Spaceport will serve
            # as static assets. These are files that are served directly to the client.
            static assets:
                paths:
"""

        if (onboarding.manifest['static assets'].paths?.size() > 0) {
            onboarding.manifest['static assets'].paths?.each { key, value ->
                payload += "                    ${ key } : '${ value }'\n"
            }
        }

        // The module path is fixed text and is not taken from the manifest map.
        payload += """

            ###
            # Modules are directories that contain Groovy files that are loaded
            # into the Spaceport runtime.
            source modules:
                paths: 
                    - modules/*
            
        """

        // With root '/srv/' and name 'port-mars', this gives '/srv/port-mars/port-mars.spaceport'.
        def spaceportFilePath = Paths.get(onboarding.manifest['spaceport root'], onboarding.manifest['spaceport name'], onboarding.manifest['spaceport name'] + '.spaceport').toString()

        def spaceportFile = new File(spaceportFilePath)

        // If the spaceport file already exists, ask if we should overwrite it
        if (!spaceportFile.exists()) {
            spaceportFile.createNewFile()
        }
        else {
            Command.println()
            Command.debug('An existing manifest file was found.')
            Command.println()

            def overwrite = Command.promptMultiInput('Overwrite existing manifest?', ['Yes', 'No'])

            if (overwrite == 'Yes') {
                // The existing manifest is moved aside with a '.bak' suffix and an empty file is
                // created at the original path. spaceportFile still names that path, so the write
                // below fills the new file.
                spaceportFile.renameTo(new File(spaceportFilePath + '.bak'))
                new File(spaceportFilePath).createNewFile()

                Command.println()
                Command.debug("Old manifest file backed up to [REVERSE] ${ spaceportFile.name } [RESET]")
            }
            else {
                Command.println()
                Command.error('Exiting CLI. A manifest file already exists, and the user chose not to overwrite it.')

                // Write yaml to a file
                def draftFile = new File(onboarding.manifest['spaceport root'] + onboarding.manifest['spaceport name'] + '.draft')
                // The root ends with a separator, so the draft lands beside the Spaceport
                // directory. For example, '/srv/port-mars.draft'.
                draftFile.write(payload.stripIndent())
                Command.debug("A draft of this manifest has been written to [REVERSE] ${ draftFile.name } [RESET]")

                Command.println()
                // Exits before the write below, so the existing manifest is left unchanged.
                System.exit(0)
            }
        }

        // Write yaml to a file
        spaceportFile.write(payload.stripIndent())
        // The rendered text was written to the manifest path just above, and File.write replaces
        // any previous contents.
        Command.success("Manifest written to [REVERSE] ${ spaceportFile.name } [RESET]")

        Command.println()
        Command.printParagraph """
            This Spaceport is now configured and ready for use. The .spaceport file contains
            the configuration information for the Spaceport. You can now start the Spaceport
            by running the [REVERSE] java -jar spaceport.jar --start [RESET] command in the
            Spaceport Root directory, or pointing to the .spaceport file directly. [WHITE]
            """

        // System.exit ends the JVM even if other non-daemon threads are still running.
        System.exit(0)
    }
}
