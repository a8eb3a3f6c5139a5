/*
 * Holds display-name editing and hidden-participant flags and exports them as a string-keyed map.
 */
package io.evbenor.core.network.info

data class MiscellaneousPermissions(
    val canEditDisplayName: Boolean,
    val isHiddenParticipant: Boolean
) {
   fun toMap(): Map<String, Any> {
       return hashMapOf(
           "canEditDisplayName" to canEditDisplayName,
           "isHiddenParticipant" to isHiddenParticipant
       )
   }
}
