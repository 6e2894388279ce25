package com.jalvalix.chat.ui.viewmodel

/**
 * Comparator that sorts messages by ID ascending.
 * Used in [ChatViewModel.addNewMessages].
 */
internal class AddNewMessagesComparator : Comparator<com.jalvalix.chat.data.model.Message> {
    /**
     * Ascending by id; equal ids return 0, so the stable sortedWith keeps their order.
     */
    override fun compare(a: com.jalvalix.chat.data.model.Message, b: com.jalvalix.chat.data.model.Message): Int {
        return compareValues(a.id, b.id)
    }
}
