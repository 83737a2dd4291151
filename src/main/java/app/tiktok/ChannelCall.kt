/*
 * Wraps an incoming call or message; replies go to answer and are dropped when answer is null, the
 * default.
 */
package app.tiktok

import messaging.Reply

/**
 * What the Dart side hands in: a method call's name and argument, or a message whose answer goes
 * to [answer].
 */
class ChannelCall(val method: String?, private val argument: Any?, private val answer: Reply? = null) : Reply {

    fun arguments(): Any? = argument

    override fun reply(message: Any?) {
        answer?.reply(message)
    }
}
