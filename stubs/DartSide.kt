/*
 * Stand-in for the Dart side of the app and the device it runs on, which can't be had here: starts
 * MainActivity under Robolectric, installs the given browsers, puts the given cookie into the
 * WebView's cookie store, hands the activity's own handler one method call and prints the answer.
 * Run as in README.md: mvn -q test -Dtest=DartSide -Dmethod=… -Dargument=… -Dcookie=… -Dbrowsers=…
 */
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import app.tiktok.ChannelCall
import com.autoaffiai.mobile.MainActivity
import methodcall.CallResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls [method] with [argument] on a new MainActivity and gives the answer, and the browser that opened, as text. */
fun callApp(method: String, argument: String?, cookie: String = "", browsers: List<String> = emptyList()): String {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val packageManager = shadowOf(activity.packageManager)
    for (packageName in browsers) {
        val component = ComponentName(packageName, "$packageName.Browser")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }
    // An uninstalled browser then raises ActivityNotFoundException, as on a device.
    shadowOf(activity.application).checkActivities(true)
    if (cookie.isNotEmpty()) {
        CookieManager.getInstance().setCookie(argument, cookie)
    }
    var answer: String? = null
    activity.channelHandler.onMethodCall(ChannelCall(method, argument), object : CallResult {
        override fun success(value: Any?) { answer = "success: $value" }
        override fun error(code: String, message: String?, details: Any?) { answer = "error: $code: $message" }
        override fun notImplemented() { answer = "not implemented" }
    })
    val deadline = System.currentTimeMillis() + 60000
    while (answer == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    val opened = shadowOf(activity.application).nextStartedActivity?.`package`
    return answer + if (opened != null) "\nopened: $opened" else ""
}

@RunWith(RobolectricTestRunner::class)
class DartSide {

    @Test
    fun call() {
        val argument = System.getProperty("argument")
        val uri = argument?.let { Uri.parse(it) }
        // A link to the shop with a port brings up the shop's stand-in on that port.
        val server = if (uri?.host == "shop.tiktok.com" && uri.port > 0) ShopServer.start(uri.port) else null
        try {
            println(callApp(System.getProperty("method"), argument, System.getProperty("cookie", ""),
                    System.getProperty("browsers", "").split(',').filter { it.isNotBlank() }))
        } finally {
            server?.stop(0)
        }
    }
}
