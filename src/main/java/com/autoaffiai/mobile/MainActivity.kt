/*
 * Holds the app's only activity, which owns the browser order and the channel handler that answers
 * the Dart side, and reads the WebView's default User-Agent when created.
 */
package com.autoaffiai.mobile

import android.app.Activity
import android.os.Bundle
import android.webkit.WebSettings
import app.tiktok.PigeonHandler

/**
 * The app's one screen. The Dart side draws it and reaches the app through [channelHandler].
 */
class MainActivity : Activity() {

    /** The User-Agent sent to TikTok Shop: the WebView's default one. */
    lateinit var userAgent: String

    /** Browsers tried in order to open a link. */
    val browserPackages = listOf("com.android.chrome", "org.mozilla.firefox", "com.microsoft.emmx",
            "com.sec.android.app.sbrowser", "com.opera.browser")

    /** Answers the method calls of the app's channel. */
    val channelHandler = PigeonHandler(6, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // userAgent is lateinit, so reading it before onCreate throws.
        userAgent = WebSettings.getDefaultUserAgent(this)
    }
}
