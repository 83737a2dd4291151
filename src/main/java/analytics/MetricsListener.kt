/*
 * Holds mutable playback counters, an I/O error type and the last pending playback error.
 */
package analytics

import player.PlaybackError

/** When an analytics event happened. */
class AnalyticsEventTime

/** Playback metrics gathered from analytics events. */
class MetricsListener {
    var pendingError: PlaybackError? = null
    var droppedFrames = 0
    var playedFrames = 0
    var ioErrorType = 0
}
