// App: the main module of a Pioneer scaffold.
class App {
}
