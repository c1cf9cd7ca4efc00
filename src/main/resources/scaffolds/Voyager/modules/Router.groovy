// Router: the module of a Voyager scaffold that routes requests to its launchpad parts.
class Router {
}
