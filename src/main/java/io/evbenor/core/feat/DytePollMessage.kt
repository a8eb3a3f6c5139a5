/*
 * Holds one poll's data and turns it into a nested map, with each option converted by
 * DytePollOption.toMap.
 */
package io.evbenor.core.feat

data class DytePollMessage(
    val id: String,
    val quesion: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<DytePollOption>
) {
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["id"] = id
        // The quesion field goes under the key "question", which is the key DytePoll.fromMap
        // reads.
        map["question"] = quesion
        map["anonymous"] = anonymous
        map["hideVotes"] = hideVotes
        map["createdBy"] = createdBy
        map["options"] = options.map { it.toMap() }
        return map
    }
}
