/*
 * Routes channel traffic: method calls with a result, messages with a ChannelCall to reply
 * through, and replies.
 */
package messaging

import app.tiktok.ChannelCall
import methodcall.CallResult

fun interface MethodCallHandler {
    fun onMethodCall(call: ChannelCall, result: CallResult)
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: ChannelCall)
}

fun interface Reply {
    fun reply(message: Any?)
}
