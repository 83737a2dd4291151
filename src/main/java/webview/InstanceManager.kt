/*
 * Declares the WebView proxy types. ProxyApiRegistrar owns one InstanceManager, which maps
 * identifiers to the instances the Dart side created, and ProxyApiHost reaches that map through
 * its registrar. ChannelError carries a code, a message and details back to the Dart side, and
 * SslErrorKind must keep the Dart enum's order.
 */
package webview

import android.webkit.WebViewClient

/** An error to answer the Dart side with. */
class ChannelError(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)

/** The Dart side's SSL error types, in the order of its enum. */
enum class SslErrorKind { DATE_INVALID, EXPIRED, ID_MISMATCH, INVALID, NOT_YET_VALID, UNTRUSTED, UNKNOWN }

/** An instance whose strong reference the Dart side is asked to remove. */
class PendingRemoval(val identifier: Long)

/** Keeps the instances that the Dart side created, each under its identifier. */
class InstanceManager {
    val instances = HashMap<Long, Any>()

    fun addDartCreatedInstance(identifier: Long, instance: Any) {
        // A repeated identifier throws IllegalArgumentException and keeps the first instance.
        require(identifier !in instances) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }
}

class ProxyApiRegistrar {
    val instanceManager = InstanceManager()
}

/** The host side of the WebView proxy APIs. */
class ProxyApiHost(val registrar: ProxyApiRegistrar)

/** The WebView client that the Dart side creates. */
class ProxyClient(private val host: ProxyApiHost) : WebViewClient()

/** The JavaScript channel named [channelName] that the Dart side creates. */
class ScriptChannel(val channelName: String, private val host: ProxyApiHost)
