/*
 * Holds one integer kind and one captured object, and implements several callback interfaces; each
 * method picks its branch by kind and casts the captured object to the type that branch needs.
 * Player and metrics events, SEI caption consumption, track candidate building, FLAC
 * time-to-sample conversion, view type filtering, channel method calls and Pigeon proxy-API
 * messages for the WebView plugin all pass through it. The kind given at construction must suit
 * the method that is later called, because a captured object of another type fails its cast with
 * ClassCastException. Replies to Dart follow Pigeon's list shape: a one-element list means
 * success, and a three-element code, message and details list means an error.
 */
package app.tiktok

import analytics.AnalyticsEventTime
import analytics.MetricsListener
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import app.shop.fetch.ShopFetchTask
import com.autoaffiai.mobile.MainActivity
import com.google.common.collect.ImmutableList
import container.SeiConsumer
import extractor.CaptionUtil
import extractor.FlacMetadata
import extractor.TimestampConverter
import keyevents.KeyEventResponseHandler
import load.LoadInfo
import mediautil.ListenerEvent
import mediautil.MediaUtil
import mediautil.ParsableBytes
import messaging.MessageHandler
import messaging.MethodCallHandler
import messaging.Reply
import methodcall.CallResult
import org.json.JSONException
import org.json.JSONObject
import player.MediaTrackGroup
import player.PlaybackError
import player.PlayerListener
import player.PlayerMetadata
import player.TimedMetadata
import player.VideoDimensions
import source.LoadData
import subtitles.CueBatch
import trackselection.CandidateTrack
import trackselection.SelectionParameters
import trackselection.TrackInfoFactory
import ts.SeiPayloadReader
import views.ViewFilter
import webview.ChannelError
import webview.PendingRemoval
import webview.ProxyApiHost
import webview.ProxyClient
import webview.ScriptChannel
import webview.SslErrorKind
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Each instance serves one purpose: kind chooses the branch inside every method, and captured is
 * the single object that branch works on.
 */
class PigeonHandler(val kind: Int, val captured: Any?) : ListenerEvent, SeiConsumer, MethodCallHandler, TrackInfoFactory, MessageHandler, Reply, ViewFilter, TimestampConverter {

    /**
     * Fixes kind 9 and keeps only loadData; event time, load info, error and cancel flag are
     * dropped, so invoke later copies only the data type into the metrics listener.
     */
    constructor(eventTime: AnalyticsEventTime?, loadInfo: LoadInfo?, loadData: LoadData?, error: IOException?, wasCanceled: Boolean) : this(9, loadData)

    /**
     * Keeps the given kind and value; the event time is not stored.
     */
    constructor(eventTime: AnalyticsEventTime?, value: Any?, kind: Int) : this(kind, value)

    /**
     * Kind 10 falls to the else branch of invoke, which records nothing, and the timestamp is
     * discarded.
     */
    constructor(eventTime: AnalyticsEventTime?, value: Any?, timestamp: Long) : this(10, value)

    /**
     * Kind 16 turns a key event reply into a handled flag; every other kind treats the message as
     * a Pigeon reply to a strong-reference removal.
     */
    override fun reply(message: Any?) {
        when (kind) {
            16 -> {
                // Here captured is another PigeonHandler, and that handler's own captured object
                // must be the KeyEventResponseHandler, so the wrapping is two levels deep.
                val owner = captured as PigeonHandler
                // Starts as false, so a null message or a JSON object without a readable boolean
                // "handled" is reported to the framework as not handled.
                var handled = false
                if (message != null) {
                    try {
                        handled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (owner.captured as KeyEventResponseHandler).onFrameworkResponse(handled)
            }
            else -> {
                // The identifier is only used in the log lines below.
                val identifier = (captured as PendingRemoval).identifier
                // A list of more than one element is Pigeon's error triple; a one-element success
                // list passes through without logging.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        Result.failure<Unit>(ChannelError(code, errorMessage, details))
                        Log.e("PigeonProxyApiRegistrar",
                                "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // Any reply that is not a list, null included, is treated as a failure to
                    // reach the channel.
                    Result.failure<Unit>(ChannelError("channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
        }
    }

    /**
     * Kinds 0 to 5 deliver to a PlayerListener, while 7, 8, 9 and any other kind expect a
     * MetricsListener.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            0 -> {
                val metadata = captured as PlayerMetadata
                (listener as PlayerListener).onMediaMetadataChanged(metadata)
            }
            1 -> {
                val size = captured as VideoDimensions
                (listener as PlayerListener).onVideoSizeChanged(size)
            }
            2 -> {
                val cues = captured as CueBatch
                (listener as PlayerListener).onCueGroup(cues)
            }
            3 -> {
                // Reads the owner's player metadata when the event is delivered, not when this
                // handler was built.
                val owner = captured as PlayerComponentListener
                (listener as PlayerListener).onMediaMetadataChanged(owner.player.mediaMetadata)
            }
            4 -> {
                val metadata = captured as TimedMetadata
                (listener as PlayerListener).onMetadata(metadata)
            }
            5 -> {
                val cues = captured as List<*>
                (listener as PlayerListener).onCues(cues)
            }
            7 -> {
                val error = captured as PlaybackError
                (listener as MetricsListener).pendingError = error
            }
            8 -> {
                val stats = captured as DecoderStats
                val metrics = listener as MetricsListener
                // Adds to running totals: a listener at 2 dropped and 500 played, given stats of 3
                // and 120, ends at 5 and 620.
                metrics.droppedFrames += stats.droppedBuffers
                metrics.playedFrames += stats.renderedBuffers
            }
            9 -> {
                val loadData = captured as LoadData
                val metrics = listener as MetricsListener
                // Only the data type of the failed load is kept, for the listener to report later.
                metrics.ioErrorType = loadData.dataType
            }
            else -> {
                // Nothing is recorded for this event.
                listener as MetricsListener
            }
        }
    }

    /**
     * Returns true at the first class the view is an instance of; an empty array, or a null view
     * (isInstance(null) is false), gives false.
     */
    override fun matches(view: View?): Boolean {
        val classes = captured as Array<Class<*>>
        for (type in classes) {
            if (type.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun consume(presentationTimeUs: Long, seiBuffer: ParsableBytes) {
        when (kind) {
            // Kind 13 takes the general SEI path and other kinds take the closed-caption data
            // path; both write into the reader's outputs.
            13 -> CaptionUtil.consume(presentationTimeUs, seiBuffer, (captured as SeiPayloadReader).outputs)
            else -> CaptionUtil.consumeCcData(presentationTimeUs, seiBuffer, (captured as SeiPayloadReader).outputs)
        }
    }

    /**
     * Builds one candidate per track, in index order, pairing track i with formatSupport[i], so
     * formatSupport needs at least group.length entries.
     */
    override fun create(rendererIndex: Int, group: MediaTrackGroup, formatSupport: IntArray): ImmutableList<CandidateTrack> {
        val parameters = captured as SelectionParameters
        val builder = ImmutableList.builder<CandidateTrack>()
        for (trackIndex in 0 until group.length) {
            builder.add(CandidateTrack(rendererIndex, group, trackIndex, parameters, formatSupport[trackIndex]))
        }
        return builder.build()
    }

    override fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata = captured as FlacMetadata
        // Converts microseconds to a sample index: 2,000,000 us at 44,100 Hz gives 88,200, and the
        // result is clamped to 0 through totalSamples - 1, so negative times map to 0.
        return MediaUtil.constrainValue(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * Handles two method names and answers notImplemented for any other.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        val activity = captured as MainActivity
        val method = call.method
        if (method == "openAuthorization") {
            val url = call.arguments() as String?
            if (url != null && !url.isBlank()) {
                val uri = Uri.parse(url)
                var opened = false
                // Try each known browser until one can open the link.
                for (packageName in activity.browserPackages) {
                    // A fresh intent per package, so the setPackage of a failed attempt does not
                    // carry over.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.setPackage(packageName)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // NEW_TASK lets the browser start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        activity.startActivity(intent)
                        opened = true
                        break
                    } catch (e: ActivityNotFoundException) {
                        // Thrown when that package is absent or cannot handle the link, so the
                        // next package is tried.
                        continue
                    }
                }
                // Reports false, not an error, when no package opened the link, including when the
                // package list is empty.
                result.success(opened)
                return
            }
            result.error("URL_REQUIRED", "TikTok authorization URL is required", null)
            return
        }
        if (method == "fetchTikTokShop") {
            val url = call.arguments() as String?
            if (url != null && !url.isBlank()) {
                val uri = Uri.parse(url)
                // Needs exactly the https scheme and this host; http or any other host, subdomains
                // included, gets TIKTOK_SHOP_URL_DENIED.
                if (uri.scheme == "https" && uri.host == "shop.tiktok.com") {
                    val cookieManager = CookieManager.getInstance()
                    // Flushes cookies to persistent storage before they are read for the request.
                    cookieManager.flush()
                    // A missing cookie header becomes an empty string.
                    val cookies = cookieManager.getCookie(url) ?: ""
                    // The fetch runs on a new thread with the result handed to the task, so this
                    // method returns without answering.
                    thread(name = "exampleapp-tiktok-shop", block = ShopFetchTask(url, activity, cookies, uri, result))
                    return
                }
                result.error("TIKTOK_SHOP_URL_DENIED", "Only shop.tiktok.com is allowed", null)
                return
            }
            result.error("URL_REQUIRED", "TikTok Shop URL is required", null)
            return
        }
        result.notImplemented()
    }

    /**
     * Each branch registers or checks one object for a Dart message and always replies with a
     * Pigeon-shaped list.
     */
    override fun onMessage(message: Any?, reply: ChannelCall) {
        when (kind) {
            24 -> {
                val host = captured as ProxyApiHost
                // The first argument is the instance id that the Dart side chose for the new
                // object.
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped: List<Any?> = try {
                    host.registrar.instanceManager.addDartCreatedInstance(identifier, ProxyClient(host))
                    // A one-element null list is Pigeon's success reply with no return value.
                    listOf(null)
                } catch (e: Throwable) {
                    // ChannelError keeps its own code; any other throwable is reported by class
                    // name, text, cause and stack trace.
                    if (e is ChannelError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(),
                                "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}")
                    }
                }
                reply.reply(wrapped)
            }
            25 -> {
                val host = captured as ProxyApiHost
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val channelName = args[1] as String
                val wrapped: List<Any?> = try {
                    // Registers a script channel with the Dart-supplied name under the given id.
                    host.registrar.instanceManager.addDartCreatedInstance(identifier, ScriptChannel(channelName, host))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(),
                                "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}")
                    }
                }
                reply.reply(wrapped)
            }
            26 -> {
                val args = message as List<Any?>
                // Stays 0 until the enum ordinal is mapped below.
                var nativeType = 0
                val sslError = args[0] as SslError
                val errorKind = args[1] as SslErrorKind
                val wrapped: List<Any?> = try {
                    // Map the Dart-side error type to the android.net.http.SslError constant.
                    when (errorKind.ordinal) {
                        0 -> nativeType = SslError.SSL_DATE_INVALID
                        1 -> nativeType = SslError.SSL_EXPIRED
                        2 -> nativeType = SslError.SSL_IDMISMATCH
                        3 -> nativeType = SslError.SSL_INVALID
                        4 -> nativeType = SslError.SSL_NOTYETVALID
                        5 -> nativeType = SslError.SSL_UNTRUSTED
                        // Ordinal 6 has no native constant; the exception is caught below and sent
                        // back as an IllegalArgumentException error triple.
                        6 -> throw IllegalArgumentException("$errorKind doesn't represent a native value.")
                        else -> nativeType = -1
                    }
                    // Ordinal 1, for example, maps to SSL_EXPIRED and replies whether this
                    // SslError includes an expired certificate.
                    listOf(sslError.hasError(nativeType))
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(),
                                "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}")
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val host = captured as ProxyApiHost
                val identifier = (message as List<Any?>)[0] as Long
                val wrapped: List<Any?> = try {
                    // Registers the process-wide WebStorage instance under the id the Dart side
                    // gave.
                    host.registrar.instanceManager.addDartCreatedInstance(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(),
                                "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}")
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
