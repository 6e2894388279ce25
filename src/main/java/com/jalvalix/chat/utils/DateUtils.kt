/*
 * Turns a timestamp string into a short display label. Numeric input is read as Unix epoch seconds
 * or milliseconds. Otherwise three ISO-like patterns are tried in UTC. The resulting Date is shown
 * as "HH:mm" for today, "Včera HH:mm" for yesterday, or "dd.MM.yyyy HH:mm" otherwise, all in the
 * device's default time zone. Input that matches nothing is returned unchanged.
 */
package com.jalvalix.chat.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * These shared formatters keep the default time zone, so output is local time even though ISO
     * input is parsed as UTC.
     */
    private val fullFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    fun formatTimestamp(timestamp: String): String {
        Log.d("DateUtils", "Formátování timestampu: $timestamp")
        
        // Zkus parsovat jako číslo (Unix timestamp)
        try {
            val epochTime = timestamp.toLongOrNull()
            if (epochTime != null) {
                // Length decides the unit: a 10-digit value is seconds and is multiplied by 1000,
                // while a 13-digit value is already milliseconds.
                val date = Date(if (timestamp.length <= 10) epochTime * 1000 else epochTime)
                return formatDate(date)
            }
        } catch (e: Exception) {
            Log.e("DateUtils", "Chyba při parsování číselného timestampu: ${e.message}")
        }

        // Zkus jako ISO datum
        try {
            // The patterns run from most to least specific. parse(String) may stop before the end
            // of the text, so trying the shorter pattern first would drop milliseconds.
            val formats = arrayOf(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            )
            
            for (format in formats) {
                try {
                    format.timeZone = TimeZone.getTimeZone("UTC")
                    val date = format.parse(timestamp)
                    date?.let { return formatDate(it) }
                } catch (e: Exception) {
                    // A ParseException from one pattern just moves on to the next.
                    continue
                }
            }
        } catch (e: Exception) {
            Log.e("DateUtils", "Chyba při parsování ISO timestampu: ${e.message}")
        }
        
        // Falls back to the raw string so callers always get something displayable.
        return timestamp
    }

    private fun formatDate(date: Date): String {
        val now = Calendar.getInstance()
        val messageTime = Calendar.getInstance().apply { time = date }
        
        Log.d("DateUtils", "Formátování data: ${fullFormat.format(date)}")
        
        return when {
            isSameDay(messageTime, now) -> {
                val result = timeFormat.format(date)
                Log.d("DateUtils", "Dnes - formátovaný výsledek: $result")
                result
            }
            isYesterday(messageTime, now) -> {
                val result = "Včera ${timeFormat.format(date)}"
                Log.d("DateUtils", "Včera - formátovaný výsledek: $result")
                result
            }
            else -> {
                val result = fullFormat.format(date)
                Log.d("DateUtils", "Jiný den - formátovaný výsledek: $result")
                result
            }
        }
    }

    /**
     * Same day means equal year and day-of-year, compared in each Calendar's time zone.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    private fun isYesterday(messageTime: Calendar, now: Calendar): Boolean {
        // Subtracting one day from a copy of now handles year boundaries: on the first day of a
        // year, yesterday is day 365 or 366 of the previous year.
        val yesterday = Calendar.getInstance().apply {
            timeInMillis = now.timeInMillis
            add(Calendar.DAY_OF_YEAR, -1)
        }
        return isSameDay(messageTime, yesterday)
    }
}
