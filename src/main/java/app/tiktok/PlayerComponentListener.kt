package app.tiktok

import player.Player

/** Listens to the components of [player]. */
class PlayerComponentListener(val player: Player)

/** Buffers a video decoder dropped and rendered since the last report. */
class DecoderStats(val droppedBuffers: Int, val renderedBuffers: Int)
