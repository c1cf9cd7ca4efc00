// Router: the module of a Pioneer scaffold that routes requests to its launchpad parts.
class Router {
}
