/*
 * Drives PigeonHandler through the calls it answers and checks what comes out; each handler is
 * built from a kind number and the values it captures. The cases cover replies, player and metrics
 * events, a view filter, caption reading, track candidates, FLAC seek targets and WebView host
 * messages. Robolectric provides the Android classes and ShadowLog collects the logging. Passed
 * values are compared by identity, since these classes define no equals.
 */
package app.tiktok

import analytics.MetricsListener
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.WebStorage
import android.widget.Button
import android.widget.TextView
import extractor.FlacMetadata
import keyevents.KeyEventResponseHandler
import load.LoadInfo
import mediautil.ParsableBytes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import player.MediaTrackGroup
import player.PlaybackError
import player.Player
import player.PlayerListener
import player.PlayerMetadata
import player.TimedMetadata
import player.VideoDimensions
import source.LoadData
import subtitles.CueBatch
import trackselection.SelectionParameters
import ts.SeiPayloadReader
import webview.PendingRemoval
import webview.ProxyApiHost
import webview.ProxyApiRegistrar
import webview.ProxyClient
import webview.ScriptChannel
import webview.SslErrorKind
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PigeonHandlerTest {

    /**
     * Wraps ints as bytes, keeping their low eight bits, so 0xFC becomes the signed byte -4.
     */
    private fun bytes(vararg values: Int) = ParsableBytes(ByteArray(values.size) { values[it].toByte() })

    /** A type-4 SEI message whose header and cc_data are given. */
    private fun seiMessage(payloadType: Int, ccFlags: Int, vararg triplets: Int) = bytes(payloadType,
            10 + triplets.size, 0xB5, 0x00, 0x31, 'G'.code, 'A'.code, '9'.code, '4'.code, 3, ccFlags, 0xFF, *triplets, 0x80)

    @Test
    fun keyEventReplyTellsTheFrameworkWhetherTheEventWasHandled() {
        val answers = mutableListOf<Boolean>()
        // The response handler sits inside a second handler, and the outer one takes the raw
        // replies.
        val reply = PigeonHandler(16, PigeonHandler(0, KeyEventResponseHandler { answers.add(it) }))
        reply.reply(JSONObject("""{"handled": true}"""))
        // A null reply and a reply without handled both count as not handled.
        reply.reply(null)
        reply.reply(JSONObject("{}"))
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun removeStrongReferenceReplyLogsErrorsOnly() {
        val reply = PigeonHandler(0, PendingRemoval(7))
        // A one-element list holding null logs nothing; the error list and the null reply log once
        // each, which gives the two entries.
        reply.reply(listOf(null))
        reply.reply(listOf("code", "message", null))
        reply.reply(null)
        assertEquals(2, ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size)
    }

    @Test
    fun playerEventsReachTheListener() {
        val events = mutableListOf<Any>()
        val listener = object : PlayerListener {
            override fun onMediaMetadataChanged(metadata: PlayerMetadata) { events.add(metadata) }
            override fun onVideoSizeChanged(size: VideoDimensions) { events.add(size) }
            override fun onCueGroup(cues: CueBatch) { events.add(cues) }
            override fun onMetadata(metadata: TimedMetadata) { events.add(metadata) }
            override fun onCues(cues: List<*>) { events.add(cues) }
        }
        val sent = listOf(PlayerMetadata(), VideoDimensions(), CueBatch(), PlayerMetadata(), TimedMetadata(), listOf("cue"))
        // Index 3 gets a PlayerComponentListener around a Player holding sent[3], so that call
        // must deliver the player's own metadata object for events to equal sent.
        val captured = sent.toMutableList<Any>().apply { this[3] = PlayerComponentListener(Player(sent[3] as PlayerMetadata)) }
        // Each value's index serves as its kind number.
        captured.forEachIndexed { kind, value -> PigeonHandler(kind, value).invoke(listener) }
        assertEquals(sent, events)
    }

    @Test
    fun playbackMetricsAreRecorded() {
        val metrics = MetricsListener()
        val error = PlaybackError()
        PigeonHandler(7, error).invoke(metrics)
        PigeonHandler(8, DecoderStats(2, 30)).invoke(metrics)
        PigeonHandler(null, DecoderStats(1, 10), 8).invoke(metrics)
        PigeonHandler(null, LoadInfo(), LoadData(4), IOException(), false).invoke(metrics)
        PigeonHandler(null, LoadData(6), 0L).invoke(metrics)
        assertSame(error, metrics.pendingError)
        // Dropped is 2 + 1 = 3 and played is 30 + 10 = 40; ioErrorType is 4 from the failed load's
        // LoadData(4), so the later LoadData(6) call leaves it unchanged.
        assertEquals(listOf(3, 40, 4), listOf(metrics.droppedFrames, metrics.playedFrames, metrics.ioErrorType))
    }

    @Test
    fun viewFilterMatchesInstancesOfTheCapturedClasses() {
        val filter = PigeonHandler(0, arrayOf<Class<*>>(TextView::class.java))
        // Button extends TextView, so it matches; a plain View does not.
        assertTrue(filter.matches(Button(RuntimeEnvironment.getApplication())))
        assertFalse(filter.matches(View(RuntimeEnvironment.getApplication())))
    }

    @Test
    fun captionsReachEveryOutput() {
        val received = mutableListOf<Pair<Long, List<Byte>>>()
        val output: (Long, ByteArray) -> Unit = { time, data -> received.add(time to data.toList()) }
        val reader = SeiPayloadReader(listOf(output, output))
        // seiMessage writes the type, a size of 10 plus the triplet bytes, the 8-byte registered
        // header, the flags, em_data 0xFF, the triplets and one trailing 0x80 that consume leaves
        // unread. The size counts the header, the flags and em_data, hence the 10. Flags 0x41 set
        // process_cc_data_flag with cc_count 1.
        PigeonHandler(13, reader).consume(100, seiMessage(4, 0x41, 0xFC, 0x94, 0x20))
        // This buffer is bare cc_data: flags 0x41, em_data 0xFF, then one triplet.
        PigeonHandler(14, reader).consume(200, bytes(0x41, 0xFF, 0xFD, 0x80, 0x80))
        val first = listOf<Byte>(0xFC.toByte(), 0x94.toByte(), 0x20)
        val second = listOf<Byte>(0xFD.toByte(), 0x80.toByte(), 0x80.toByte())
        // The same output listed twice receives every batch twice, in call order.
        assertEquals(listOf(100L to first, 100L to first, 200L to second, 200L to second), received)
    }

    @Test
    fun captionsAreTakenOnlyFromWholeMessagesThatCarryThem() {
        val received = mutableListOf<ByteArray>()
        val reader = PigeonHandler(13, SeiPayloadReader(listOf { _, data -> received.add(data) }))
        reader.consume(0, seiMessage(4, 0x01, 0xFC, 0x94, 0x20)) // process_cc_data_flag off
        reader.consume(0, seiMessage(5, 0x41, 0xFC, 0x94, 0x20)) // another payload type
        // Flags 0x42 ask for two triplets, or 6 bytes, but only 3 remain after the flags and
        // em_data.
        reader.consume(0, seiMessage(4, 0x42, 0xFC, 0x94, 0x20)) // fewer triplets than cc_count
        // A size of 13 exceeds the 4 bytes left, so parsing stops.
        reader.consume(0, bytes(4, 13, 0xB5, 0x00, 0x31, 'G'.code)) // truncated message
        assertEquals(0, received.size)
    }

    @Test
    fun trackCandidatesKeepTheGroupsOrder() {
        val group = MediaTrackGroup(2)
        val tracks = PigeonHandler(0, SelectionParameters()).create(1, group, intArrayOf(4, 3))
        // Track i is paired with formatSupport[i]: 4 for track 0 and 3 for track 1.
        assertEquals(listOf(0 to 4, 1 to 3), tracks.map { it.trackIndex to it.formatSupport })
        assertSame(group, tracks[1].group)
    }

    @Test
    fun flacSeekTargetIsClampedToTheStream() {
        val converter = PigeonHandler(0, FlacMetadata(44100, 88200))
        // 1.5 s at 44100 Hz is 66150 samples; 10 s would be 441000 samples, which is held at
        // 88199, one below totalSamples.
        assertEquals(66150L, converter.timeUsToTargetTime(1500000))
        assertEquals(88199L, converter.timeUsToTargetTime(10000000))
    }

    @Test
    fun webViewHostMessagesRegisterInstancesAnswerSslErrorsAndReportFailures() {
        val host = ProxyApiHost(ProxyApiRegistrar())
        val replies = mutableListOf<Any?>()
        val reply = ChannelCall(null, null) { replies.add(it) }
        // Kinds 24, 25 and 27 each register a new instance under the list's first identifier and
        // answer [null] on success; kind 25 also takes the channel name.
        PigeonHandler(24, host).onMessage(listOf(1L), reply)
        PigeonHandler(25, host).onMessage(listOf(2L, "Print"), reply)
        PigeonHandler(27, host).onMessage(listOf(3L), reply)
        val sslError = SslError(SslError.SSL_EXPIRED, SslCertificate("shop", "ca", "", ""), "https://shop.tiktok.com")
        // EXPIRED, the error this SslError holds, answers [true]; UNTRUSTED answers [false].
        PigeonHandler(26, null).onMessage(listOf(sslError, SslErrorKind.EXPIRED), reply)
        PigeonHandler(26, null).onMessage(listOf(sslError, SslErrorKind.UNTRUSTED), reply)
        assertEquals(listOf(listOf(null), listOf(null), listOf(null), listOf(true), listOf(false)), replies)
        val instances = host.registrar.instanceManager.instances
        assertTrue(instances[1L] is ProxyClient)
        assertEquals("Print", (instances[2L] as ScriptChannel).channelName)
        assertTrue(instances[3L] is WebStorage)
        replies.clear()
        PigeonHandler(25, host).onMessage(listOf(1L, "Print"), reply)
        PigeonHandler(26, null).onMessage(listOf(sslError, SslErrorKind.UNKNOWN), reply)
        assertEquals(listOf("IllegalArgumentException", "IllegalArgumentException"), replies.map { (it as List<*>)[0] })
        // Re-adding identifier 1 and asking about UNKNOWN both fail, and each failure comes back
        // as a three-element list led by the exception's class name.
        assertEquals(listOf(3, 3), replies.map { (it as List<*>).size })
    }
}
