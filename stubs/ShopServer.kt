/*
 * Stand-in for the TikTok Shop web server, which can't be had here: HTTPS on loopback for
 * shop.tiktok.com (stubs/hosts resolves it, the test JVM's trust store holds its certificate).
 * Without a Cookie it redirects to the TikTok login page; with one it serves the JSON file under
 * stubs/shop that the path names, or a 404.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ShopServer {

    /** Starts the server on [port], 0 for any free port. */
    fun start(port: Int): HttpsServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val link = "https://${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI}"
            val file = File("stubs/shop", exchange.requestURI.path)
            val (status, body) = when {
                exchange.requestHeaders.getFirst("Cookie") == null -> {
                    exchange.responseHeaders.add("Location",
                            "https://www.tiktok.com/login?redirect_url=" + URLEncoder.encode(link, "UTF-8"))
                    302 to ""
                }
                file.isFile -> 200 to file.readText()
                else -> 404 to """{"error":"not found"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }
}
