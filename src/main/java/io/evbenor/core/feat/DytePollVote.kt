/*
 * Holds one voter's id and name and converts it to and from a two-key map; fromMap throws if
 * either key is missing or not a String.
 */
package io.evbenor.core.feat

data class DytePollVote(
    val id: String,
    val name: String
) {
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["id"] = id
        map["name"] = name
        return map
    }

    companion object {
        fun fromMap(vote: Map<String, Any>): DytePollVote {
            val id = vote["id"] as String
            val name = vote["name"] as String
            return DytePollVote(id, name)
        }
    }
}
