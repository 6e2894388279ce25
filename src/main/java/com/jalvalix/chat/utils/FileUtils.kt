/*
 * Copies content-URI attachments into the app cache so they can be handled as plain files, writes
 * bitmaps there as PNG, and sorts file names by extension. getFileFromUri asks getFileName for a
 * display name. When the provider gives none, getFileName builds a timestamped name whose
 * extension comes from the MIME helpers. Failures are printed and become null or a fallback name.
 */
package com.jalvalix.chat.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtils {
    
    /**
     * The stream is opened before the name is resolved, and a cache file with the same name is
     * overwritten. Any exception, such as an unknown provider or an I/O error, prints its stack
     * trace and returns null.
     */
    fun getFileFromUri(context: Context, uri: Uri): File? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val fileName = getFileName(context, uri)
            // Only the last path segment is used so the name cannot leave the cache directory
            val file = File(context.cacheDir, File(fileName).name)
            
            // use closes both streams even when copyTo throws.
            inputStream?.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Prefers the provider's DISPLAY_NAME from the first row. An index below zero means the cursor
     * has no such column.
     */
    private fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex)
                    }
                }
            }
            
            // Reached when the query gave no cursor, no rows, no name column or a null value.
            if (result == null) {
                // Fallback - získat MIME type a vytvořit správný název souboru
                val mimeType = context.contentResolver.getType(uri)
                // Branch order decides the result: "application/pdf" gives "pdf", and
                // "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                // matches only "document" and gives "doc". A null MIME type gives "file".
                val extension = when {
                    mimeType?.startsWith("image/") == true -> getImageExtension(mimeType)
                    mimeType?.startsWith("video/") == true -> getVideoExtension(mimeType)
                    mimeType?.startsWith("audio/") == true -> getAudioExtension(mimeType)
                    mimeType?.contains("pdf") == true -> "pdf"
                    mimeType?.contains("text") == true -> "txt"
                    mimeType?.contains("document") == true -> "doc"
                    else -> "file"
                }
                
                // For example, this gives file_<millis>.png for an image/png URI.
                result = "file_${System.currentTimeMillis()}.$extension"
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // .bin appears only when an exception left result null, because the fallback branch
        // otherwise always sets it.
        return result ?: "file_${System.currentTimeMillis()}.bin"
    }
    
    /**
     * Matching is exact, so an unlisted or parameterized image type falls to jpg.
     */
    private fun getImageExtension(mimeType: String): String {
        return when {
            mimeType == "image/jpeg" -> "jpg"
            mimeType == "image/png" -> "png"
            mimeType == "image/gif" -> "gif"
            mimeType == "image/webp" -> "webp"
            mimeType == "image/bmp" -> "bmp"
            mimeType == "image/heic" -> "heic"
            mimeType == "image/heif" -> "heif"
            else -> "jpg"
        }
    }
    
    /**
     * Unlisted video types fall to mp4.
     */
    private fun getVideoExtension(mimeType: String): String {
        return when {
            mimeType == "video/mp4" -> "mp4"
            mimeType == "video/avi" -> "avi"
            mimeType == "video/mkv" -> "mkv"
            mimeType == "video/mov" -> "mov"
            else -> "mp4"
        }
    }
    
    /**
     * Unlisted audio types fall to mp3.
     */
    private fun getAudioExtension(mimeType: String): String {
        return when {
            mimeType == "audio/mp3" -> "mp3"
            mimeType == "audio/wav" -> "wav"
            mimeType == "audio/m4a" -> "m4a"
            mimeType == "audio/ogg" -> "ogg"
            else -> "mp3"
        }
    }
    
    /** Saves the bitmap as a PNG in the cache dir, so the chat shows it as an image; null on failure. */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap): File? {
        return try {
            val file = File(context.cacheDir, "ai_edit_${System.currentTimeMillis()}.png")
            // PNG is lossless, so Android ignores the quality value 100 for this format.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * When there is no dot, the empty default makes the extension "", so such names are never
     * images. "Photo.JPG" lowercases to "jpg" and returns true.
     */
    fun isImageFile(fileName: String): Boolean {
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return extension in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    }
    
    /**
     * Parses the extension the same way as isImageFile. Its image list must stay in step with that
     * one so that the icon and the image check agree. Missing or unknown extensions share the ppt
     * icon.
     */
    fun getFileIcon(fileName: String): String {
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return when (extension) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif" -> "🖼️"
            "pdf" -> "📄"
            "doc", "docx" -> "📝"
            "xls", "xlsx" -> "📊"
            "ppt", "pptx" -> "📎"
            "txt" -> "📋"
            "zip", "rar", "7z" -> "📦"
            "mp3", "wav", "m4a", "ogg", "aac" -> "🎵"
            "mp4", "avi", "mkv", "mov", "wmv" -> "🎥"
            else -> "📎"
        }
    }
}
