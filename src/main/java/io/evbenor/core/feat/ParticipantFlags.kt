/*
 * Holds three participant flags; toMap exports only recorder and hiddenParticipant, keyed by their
 * property names.
 */
package io.evbenor.core.feat

data class ParticipantFlags(
    val recorder: Boolean,
    val hiddenParticipant: Boolean,
    val webinarHiddenParticipant: Boolean
) {

    fun toMap(): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put("recorder", recorder)
            put("hiddenParticipant", hiddenParticipant)
        }
    }
}
