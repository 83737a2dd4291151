/*
 * Runs MainActivity's channel methods through callApp and checks the text answers. The cases open
 * an authorization link in a browser, fetch a shop link with and without a cookie, and refuse or
 * fail other links.
 */
package com.autoaffiai.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopServer
import stubs.callApp
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun openAuthorizationOpensTheFirstInstalledBrowser() {
        assertEquals("error: URL_REQUIRED: TikTok authorization URL is required", callApp("openAuthorization", " "))
        // With no browser installed nothing can open, so the answer is false.
        assertEquals("success: false", callApp("openAuthorization", "https://www.tiktok.com/auth"))
        // Both browsers are installed, but firefox comes before opera in browserPackages, so
        // firefox opens.
        assertEquals("success: true\nopened: org.mozilla.firefox", callApp("openAuthorization", "https://www.tiktok.com/auth",
                browsers = listOf("com.opera.browser", "org.mozilla.firefox")))
    }

    @Test
    fun fetchTikTokShopAnswersWithTheShopsResponse() {
        // Port 0 picks a free port, and the finally block stops the server even when an assertion
        // fails.
        val server = ShopServer.start(0)
        val link = "https://shop.tiktok.com:${server.address.port}/product.json"
        try {
            assertTrue(callApp("fetchTikTokShop", link).startsWith("success: {status=302, body=, " +
                    "location=https://www.tiktok.com/login?redirect_url=https%3A%2F%2Fshop.tiktok.com%3A"))
            assertEquals("success: {status=200, body=${File("stubs/shop/product.json").readText()}, location=, cookiePresent=true}",
                    callApp("fetchTikTokShop", link, cookie = "sessionid=abc"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun fetchTikTokShopRefusesOtherLinksAndReportsFailures() {
        val denied = "error: TIKTOK_SHOP_URL_DENIED: Only shop.tiktok.com is allowed"
        assertEquals(denied, callApp("fetchTikTokShop", "http://shop.tiktok.com/product.json"))
        assertEquals(denied, callApp("fetchTikTokShop", "https://seller.tiktok.com/product.json"))
        // Closing the ServerSocket frees its port, so nothing listens there and the fetch fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(callApp("fetchTikTokShop", "https://shop.tiktok.com:$closedPort/x").startsWith("error: TIKTOK_SHOP_FETCH_FAILED: "))
        assertEquals("not implemented", callApp("share", null))
    }
}
