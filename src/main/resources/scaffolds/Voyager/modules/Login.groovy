// Login: the module of a Voyager scaffold that handles signing users in and out.
class Login {
}
