package ts

/** Hands the captions of SEI messages to [outputs], each taking the presentation time and cc_data triplets. */
class SeiPayloadReader(val outputs: List<(Long, ByteArray) -> Unit>)
