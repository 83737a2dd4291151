package subtitles

/** Cues shown together. */
class CueBatch
