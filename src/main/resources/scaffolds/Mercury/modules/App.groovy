// App: the single module of a Mercury scaffold. Add this port's code here.
class App {
}
