package com.jalvalix.chat.ui.viewmodel

/**
 * Comparator that sorts messages by ID ascending for the admin group view.
 * Used in [ChatViewModel.loadAdminGroupMessages].
 */
internal class LoadAdminGroupMessagesComparator : Comparator<com.jalvalix.chat.data.model.Message> {
    /**
     * Ascending by id; ties return 0, leaving equal ids in their existing order, since sortedWith
     * is stable.
     */
    override fun compare(a: com.jalvalix.chat.data.model.Message, b: com.jalvalix.chat.data.model.Message): Int {
        return compareValues(a.id, b.id)
    }
}
