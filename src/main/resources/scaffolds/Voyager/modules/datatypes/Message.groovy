// Message: a data type of a Voyager scaffold, for the messages that its pages show.
class Message {
}
