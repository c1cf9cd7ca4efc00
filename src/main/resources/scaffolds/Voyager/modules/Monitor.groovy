// Monitor: the module of a Voyager scaffold that watches the port while it runs.
class Monitor {
}
