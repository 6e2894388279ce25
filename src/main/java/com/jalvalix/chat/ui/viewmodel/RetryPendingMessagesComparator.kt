package com.jalvalix.chat.ui.viewmodel

/**
 * Comparator that sorts messages by ID ascending.
 * Used in [ChatViewModel.retryPendingMessages].
 */
internal class RetryPendingMessagesComparator : Comparator<com.jalvalix.chat.data.model.Message> {
    /**
     * Ascending by id; equal ids compare as 0, and the stable sort preserves their order.
     */
    override fun compare(a: com.jalvalix.chat.data.model.Message, b: com.jalvalix.chat.data.model.Message): Int {
        return compareValues(a.id, b.id)
    }
}
