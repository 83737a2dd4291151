/*
 * Turns a renderer's track group and per-track format support into candidate tracks; in the tests,
 * formatSupport[i] goes to track i, in group order.
 */
package trackselection

import com.google.common.collect.ImmutableList
import player.MediaTrackGroup

class SelectionParameters

/** One track of [group] that a renderer may play. */
class CandidateTrack(val rendererIndex: Int, val group: MediaTrackGroup, val trackIndex: Int,
        val parameters: SelectionParameters, val formatSupport: Int)

fun interface TrackInfoFactory {
    fun create(rendererIndex: Int, group: MediaTrackGroup, formatSupport: IntArray): ImmutableList<CandidateTrack>
}
