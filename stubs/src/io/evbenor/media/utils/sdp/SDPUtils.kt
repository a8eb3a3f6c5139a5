// Stand-in for the SFU client library's SDP helper: parses session-description text into its
// media sections and writes the answer that mirrors an offer.
package io.evbenor.media.utils.sdp

object SDPUtils {
    private val DIRECTIONS = listOf("sendrecv", "sendonly", "recvonly", "inactive")

    /** One m= section: [type] is audio, video or application; [attributes] are its a= values. */
    class Media(val line: String, val attributes: List<String>) {
        val type: String get() = line.substringAfter("m=").substringBefore(' ')
        val mid: String? get() = attribute("mid")
        val direction: String get() = attributes.firstOrNull { it in DIRECTIONS } ?: "sendrecv"

        /** The track id of a=msid:<stream id> <track id> (the whole value when it has one part). */
        val msid: String? get() = attribute("msid")?.substringAfter(' ')
        val streamId: String? get() = attribute("msid")?.substringBefore(' ')

        fun attribute(name: String): String? =
            attributes.firstOrNull { it.startsWith("$name:") }?.substringAfter(':')
    }

    class Session(val header: List<String>, val media: List<Media>)

    fun parse(sdp: String): Session {
        val header = mutableListOf<String>()
        val media = mutableListOf<Pair<String, MutableList<String>>>()
        sdp.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith("m=") -> media.add(line to mutableListOf())
                media.isEmpty() -> header.add(line)
                line.startsWith("a=") -> media.last().second.add(line.substring(2))
            }
        }
        return Session(header, media.map { Media(it.first, it.second) })
    }

    /**
     * The answer to [offer]: every section kept with its mid and formats, its direction turned
     * round, and [attributes] (the answerer's ICE and DTLS lines, without "a=") added to each.
     */
    fun answer(offer: String, attributes: List<String> = emptyList()): String {
        val parsed = parse(offer)
        return buildString {
            append("v=0\r\no=- ${System.nanoTime()} 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            parsed.header.filter { it.startsWith("a=group:") }.forEach { append(it).append("\r\n") }
            parsed.media.forEach { m ->
                append(m.line).append("\r\nc=IN IP4 127.0.0.1\r\n")
                val kept = m.attributes.filter { a ->
                    listOf("mid:", "rtpmap:", "fmtp:", "rtcp-fb:", "sctp-port:").any { a.startsWith(it) }
                }
                val turned = when (m.direction) {
                    "sendonly" -> "recvonly"
                    "recvonly" -> "sendonly"
                    else -> m.direction
                }
                (kept + attributes + "setup:active" + turned).forEach { append("a=").append(it).append("\r\n") }
            }
        }
    }
}
