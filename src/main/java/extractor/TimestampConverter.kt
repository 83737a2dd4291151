/*
 * Converts a time in microseconds to a target position, such as a FLAC sample.
 */
package extractor

/** A FLAC stream's sample rate and length in samples. */
class FlacMetadata(val sampleRate: Int, val totalSamples: Long)

fun interface TimestampConverter {
    fun timeUsToTargetTime(timeUs: Long): Long
}
