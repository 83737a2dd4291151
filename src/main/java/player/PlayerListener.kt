/*
 * Declares the player's data types and the listener for its events; the data classes are empty and
 * define no equals, so they compare by identity.
 */
package player

import subtitles.CueBatch

class PlayerMetadata

class VideoDimensions

class TimedMetadata

class PlaybackError

/** A group of tracks of one kind of media. */
class MediaTrackGroup(val length: Int)

/** A player and the metadata of what it plays now. */
class Player(val mediaMetadata: PlayerMetadata)

interface PlayerListener {
    fun onMediaMetadataChanged(metadata: PlayerMetadata)

    fun onVideoSizeChanged(size: VideoDimensions)

    fun onCueGroup(cues: CueBatch)

    fun onMetadata(metadata: TimedMetadata)

    fun onCues(cues: List<*>)
}
