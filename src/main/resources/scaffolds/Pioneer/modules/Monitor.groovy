// Monitor: the module of a Pioneer scaffold that watches the port while it runs.
class Monitor {
}
