// App: the main module of a Voyager scaffold.
class App {
}
