/*
 * Holds one poll option, its voters and a separate count, and converts it to and from a map keyed
 * text, votes and count.
 */
package io.evbenor.core.feat

data class DytePollOption(
    val text: String,
    val votes: List<DytePollVote>,
    val count: Int
) {
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["text"] = text
        map["votes"] = votes.map { it.toMap() }
        map["count"] = count
        return map
    }

    companion object {
        fun fromMap(pollOption: Map<String, Any>): DytePollOption {
            val text = pollOption["text"] as String
            val votes = pollOption["votes"] as List<Map<String, Any>>
            val pollVotes = votes.map { DytePollVote.fromMap(it) }
            // count is not derived from votes, and the stored value must be an Int or the cast
            // throws.
            val count = pollOption["count"] as Int
            return DytePollOption(text, pollVotes, count)
        }
    }
}
