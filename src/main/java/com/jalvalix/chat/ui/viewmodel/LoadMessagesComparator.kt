package com.jalvalix.chat.ui.viewmodel

/**
 * Comparator that sorts messages by ID ascending.
 * Used in [ChatViewModel.loadMessages] to merge remote and pending
 * messages in the correct order.
 */
internal class LoadMessagesComparator : Comparator<com.jalvalix.chat.data.model.Message> {
    /**
     * Ascending by id; ties return 0, so merged duplicates keep their prior relative order.
     */
    override fun compare(a: com.jalvalix.chat.data.model.Message, b: com.jalvalix.chat.data.model.Message): Int {
        return compareValues(a.id, b.id)
    }
}
