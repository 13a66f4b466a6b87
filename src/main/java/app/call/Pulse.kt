package app.call

/** One ring of [com.elvevex.myhomephone.VoiceRings]: created at [createdAt] (uptime ms), drawn in [color] with [strength]. */
class Pulse(val createdAt: Long, val color: Int, val strength: Float)
