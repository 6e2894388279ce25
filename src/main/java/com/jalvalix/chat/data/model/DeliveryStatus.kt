/*
 * Three states that Message derives from its id and read flag.
 */
package com.jalvalix.chat.data.model

enum class DeliveryStatus {
    READ,
    DELIVERED,
    NOT_DELIVERED
}
