/*
 * Pairs a contact id with its note text, as listed by getContactNotes.
 */
package com.jalvalix.chat.data.api

data class ContactNoteDto(
    val contact_id: Int,
    val note: String
)
