/*
 * Receives an SEI buffer together with its presentation time.
 */
package container

import mediautil.ParsableBytes

fun interface SeiConsumer {
    fun consume(presentationTimeUs: Long, seiBuffer: ParsableBytes)
}
