// Stand-in for Flutter's platform channels, which are not served here. There is no Dart side to
// answer, so the messenger keeps each message sent (channel, method, arguments) for a reader.
package io.flutter.plugin.common

class BinaryMessenger {
    data class Message(val channel: String, val method: String, val arguments: Any?)

    val sent = mutableListOf<Message>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent.add(BinaryMessenger.Message(name, method, arguments))
    }
}
