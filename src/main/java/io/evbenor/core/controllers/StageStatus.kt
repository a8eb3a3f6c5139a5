/*
 * Defines five stage states and converts them to and from camel-case strings. toString and fromMap
 * use the same five strings, so any value passed through toString and then fromMap comes back
 * unchanged.
 */
package io.evbenor.core.controllers

enum class StageStatus {
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    REJECTED_TO_JOIN_STAGE,
    ON_STAGE ;

    override fun toString(): String {
        return when (this) {
            OFF_STAGE -> "offStage"
            REQUESTED_TO_JOIN_STAGE -> "requestedToJoinStage"
            ACCEPTED_TO_JOIN_STAGE -> "acceptedToJoinStage"
            REJECTED_TO_JOIN_STAGE -> "rejectedToJoinStage"
            ON_STAGE -> "onStage"
        }
    }

    companion object {
        /**
         * Matching is exact, so any unknown string falls back to OFF_STAGE; for example "OnStage"
         * gives OFF_STAGE.
         */
        fun fromMap(stage: String): StageStatus = when (stage) {
            "onStage" -> ON_STAGE
            "offStage" -> OFF_STAGE
            "rejectedToJoinStage" -> REJECTED_TO_JOIN_STAGE
            "requestedToJoinStage" -> REQUESTED_TO_JOIN_STAGE
            "acceptedToJoinStage" -> ACCEPTED_TO_JOIN_STAGE
            else -> OFF_STAGE
        }
    }
}
