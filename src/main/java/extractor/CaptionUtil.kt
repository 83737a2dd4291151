/*
 * Walks the SEI messages in a buffer and passes the caption triplets of each ATSC A/53 caption
 * message to every output, with the presentation time. consume splits the buffer into messages,
 * using readSeiValue for each type and size, and checks the registered user data header. It then
 * hands the rest of the payload to consumeCcData, which checks the flag and the count before
 * copying the triplets. Each message is copied into its own buffer, so header checks never move
 * the outer cursor.
 */
package extractor

import mediautil.ParsableBytes

/** Takes CEA-608/708 closed captions out of SEI messages, as ATSC A/53 carries them. */
object CaptionUtil {

    /** Reads SEI messages and hands the cc_data of each caption message to [outputs]. */
    fun consume(presentationTimeUs: Long, seiBuffer: ParsableBytes, outputs: List<(Long, ByteArray) -> Unit>) {
        // A message's last byte may be the RBSP trailing bits, which start no message.
        while (seiBuffer.bytesLeft() > 1) {
            val payloadType = readSeiValue(seiBuffer)
            val payloadSize = readSeiValue(seiBuffer)
            // A size of -1, when the data ended inside the header, or a size past the end stops
            // all parsing and drops any later messages.
            if (payloadSize < 0 || payloadSize > seiBuffer.bytesLeft()) {
                return
            }
            val payload = ParsableBytes(seiBuffer.readBytes(payloadSize))
            // user_data_registered_itu_t_t35: country code, provider code, user identifier, user_data_type_code.
            if (payloadType == 4 && payloadSize >= 8 && payload.readUnsignedByte() == 0xB5
                    && (payload.readUnsignedByte() shl 8 or payload.readUnsignedByte()) == 0x0031
                    && String(payload.readBytes(4), Charsets.US_ASCII) == "GA94" && payload.readUnsignedByte() == 3) {
                consumeCcData(presentationTimeUs, payload, outputs)
            }
        }
    }

    /** Reads cc_data and hands its cc_count triplets to [outputs], when process_cc_data_flag is set. */
    fun consumeCcData(presentationTimeUs: Long, ccDataBuffer: ParsableBytes, outputs: List<(Long, ByteArray) -> Unit>) {
        if (ccDataBuffer.bytesLeft() < 2) {
            return
        }
        val flags = ccDataBuffer.readUnsignedByte()
        ccDataBuffer.readUnsignedByte() // em_data
        // cc_count is the low five bits, at three bytes per triplet: flags 0x41 give 1 × 3 = 3
        // bytes.
        val size = (flags and 0x1F) * 3
        if (flags and 0x40 == 0 || size > ccDataBuffer.bytesLeft()) {
            return
        }
        val ccData = ccDataBuffer.readBytes(size)
        for (output in outputs) {
            output(presentationTimeUs, ccData)
        }
    }

    /** Reads a payload type or size: a run of 0xFF bytes plus a last byte, -1 when the data ends first. */
    private fun readSeiValue(buffer: ParsableBytes): Int {
        // Each 0xFF adds 255 and reading goes on: FF FF 05 gives 515.
        var value = 0
        while (buffer.bytesLeft() > 0) {
            val b = buffer.readUnsignedByte()
            value += b
            if (b != 0xFF) {
                return value
            }
        }
        return -1
    }
}
