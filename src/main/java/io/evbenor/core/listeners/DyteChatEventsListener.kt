package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteChatMessage

/**
 * A new message is followed by onChatUpdates with the complete list.
 */
interface DyteChatEventsListener {
    fun onNewChatMessage(message: DyteChatMessage) = Unit
    /**
     * messages is the whole list, not the change; redraw from it.
     */
    fun onChatUpdates(messages: List<DyteChatMessage>) = Unit
}
