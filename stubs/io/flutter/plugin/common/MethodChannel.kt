// Stand-in for the Flutter engine's method channels, which no registry here serves: a handler is
// registered by channel name, and invokeMethod plays the Dart side's call to it.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /**
     * The Dart side's call of [method] with [arguments] on the channel [name]. The reply comes
     * back as Flutter's envelopes: [result] on success, [code, message, details] on error, and
     * null when the method is not implemented.
     */
    fun invokeMethod(name: String, method: String, arguments: Map<String, Any?>? = null): List<Any?>? {
        var reply: List<Any?>? = null
        // With no handler this throws, whereas Flutter replies to Dart with an empty message.
        handlers.getValue(name)!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = listOf(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = listOf(errorCode, errorMessage, errorDetails)
            }
            override fun notImplemented() { reply = null }
        })
        // A reply made after onMethodCall returns is lost here; Flutter still delivers it.
        return reply
    }
}
