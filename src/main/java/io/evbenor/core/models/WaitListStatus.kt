/*
 * States an entry can have on a wait list: none, waiting, accepted or rejected.
 */
package io.evbenor.core.models

enum class WaitListStatus {
    NONE,
    WAITING,
    ACCEPTED,
    REJECTED
}
