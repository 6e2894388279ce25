/*
 * Holds the state of an image-generation screen and calls AiApiService from viewModelScope
 * coroutines. Construction starts the design load. loadHistory fills the history list and sets its
 * loading and error flags. generateImage encodes its arguments as multipart text parts, with an
 * optional JPEG file part and a PNG data-URL mask. It then moves uiState from Loading to Success
 * or Error, and after a success it reloads the history for the same user. Each mutable flow is
 * private and exposed read-only as a StateFlow.
 */
package com.jalvalix.chat.ui.viewmodel

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvalix.chat.data.api.AiApiService
import com.jalvalix.chat.data.model.AiDesign

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class AiViewModel(private val apiService: AiApiService) : ViewModel() {

    private val _designs = MutableStateFlow<List<AiDesign>>(emptyList())
    val designs: StateFlow<List<AiDesign>> = _designs

    private val _uiState = MutableStateFlow<AiUiState>(AiUiState.Idle)
    val uiState: StateFlow<AiUiState> = _uiState

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history

    private val _historyLoading = MutableStateFlow(false)
    val historyLoading: StateFlow<Boolean> = _historyLoading

    private val _historyError = MutableStateFlow<String?>(null)
    val historyError: StateFlow<String?> = _historyError

    init {
        loadDesigns()
    }

    /**
     * If the request fails or throws, the error is only logged and designs keeps its previous
     * value. A successful response with no body sets an empty list.
     */
    fun loadDesigns() {
        viewModelScope.launch {
            try {
                val response = apiService.getTrainedDesigns()
                if (response.isSuccessful) {
                    _designs.value = response.body() ?: emptyList()
                }
            } catch (e: Exception) {
                Log.e("AiViewModel", "Chyba při načítání designů", e)
            }
        }
    }

    fun loadHistory(userId: Int) {
        // A call made while a history load is still running returns at once and is not queued.
        if (_historyLoading.value) return
        viewModelScope.launch {
            _historyLoading.value = true
            // Clearing the old error first means a retry does not show a stale message while it
            // loads.
            _historyError.value = null
            try {
                val response = apiService.getUserHistory(userId = userId)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // A successful response whose images are null replaces any earlier history
                        // with an empty list.
                        _history.value = body.images ?: emptyList()
                    } else {
                        _historyError.value = "Server vrátil chybu"
                        Log.w("AiViewModel", "getUserHistory vrátil success=false: ${response.code()}")
                    }
                } else {
                    _historyError.value = "Chyba serveru (${response.code()})"
                    Log.e("AiViewModel", "getUserHistory HTTP chyba: ${response.code()} - ${response.errorBody()?.string()}")
                }
            } catch (e: Exception) {
                _historyError.value = "Síťová chyba: ${e.message}"
                Log.e("AiViewModel", "Chyba při načítání historie", e)
            } finally {
                // Runs on every path, including exceptions, so a failed load never leaves later
                // calls blocked by the guard above.
                _historyLoading.value = false
            }
        }
    }

    /**
     * Each call launches its own request with no guard, so when calls overlap, the last one to
     * finish sets uiState. Numbers are sent through toString, so a loraWeight of 0.85f becomes
     * "0.85". The two Boolean flags are encoded differently: hair becomes "true"/"false" and
     * safeContent becomes "1"/"0".
     */
    fun generateImage(
        userId: Int,
        originalImage: Bitmap?,
        maskImage: Bitmap?,
        prompt: String,
        negativePrompt: String = "",
        mode: String,
        hair: Boolean = false,
        loraId: Int? = null,
        loraWeight: Float = 0.85f,
        strength: Float = 0.95f,
        guidance: Float = 12.0f,
        steps: Int = 50,
        seed: String = "",
        numVariants: Int = 1,
        paddingCrop: Int = 0,
        width: Int = 512,
        height: Int = 768,
        safeContent: Boolean = true,
        targetObject: String = "",
        protectObject: String = ""
    ) {
        viewModelScope.launch {
            _uiState.value = AiUiState.Loading

            try {
                // With no original bitmap, noImage is "1" and the image part is null, so the
                // request carries only the mask.
                val isOnlyMask = if (originalImage == null) "1" else "0"

                val imagePart = originalImage?.let { bitmap ->
                    bitmapToMultipart(bitmap, "image")
                }

                // The mask goes out as a text field holding a PNG data URL, not as a file part.
                val maskBase64Body = maskImage?.let {
                    bitmapToBase64(it).toRequestBody("text/plain".toMediaTypeOrNull())
                }

                // A loraId of null or a null image becomes a null part. Empty strings such as
                // seed, targetObject and protectObject are still sent as empty text parts.
                val response = apiService.generateImage(
                    userId = userId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    prompt = prompt.toRequestBody("text/plain".toMediaTypeOrNull()),
                    mode = mode.toRequestBody("text/plain".toMediaTypeOrNull()),
                    noImage = isOnlyMask.toRequestBody("text/plain".toMediaTypeOrNull()),
                    image = imagePart,
                    maskData = maskBase64Body,
                    hair = (if (hair) "true" else "false").toRequestBody("text/plain".toMediaTypeOrNull()),
                    loraId = loraId?.let { it.toString().toRequestBody("text/plain".toMediaTypeOrNull()) },
                    loraWeight = loraWeight.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    strength = strength.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    guidance = guidance.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    steps = steps.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    seed = seed.toRequestBody("text/plain".toMediaTypeOrNull()),
                    numVariants = numVariants.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    negativePrompt = negativePrompt.toRequestBody("text/plain".toMediaTypeOrNull()),
                    paddingMaskCrop = paddingCrop.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    genWidth = width.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    genHeight = height.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    safeContent = (if (safeContent) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull()),
                    targetObject = targetObject.toRequestBody("text/plain".toMediaTypeOrNull()),
                    protectObject = protectObject.toRequestBody("text/plain".toMediaTypeOrNull())
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    // A body counts as a result if either success is true or images is present, so
                    // success=false with images still shows as Success.
                    if (body != null && (body.success || body.images != null)) {
                        _uiState.value = AiUiState.Success(body)
                        // The reload runs in a separate coroutine and is skipped if a history load
                        // is already in progress.
                        loadHistory(userId)
                    } else {
                        val errMsg = body?.error ?: "Neznámá chyba serveru"
                        _uiState.value = AiUiState.Error(errMsg)
                    }
                } else {
                    // Only the HTTP code is shown; the error body is not read here.
                    _uiState.value = AiUiState.Error("Chyba serveru (${response.code()})")
                }
            } catch (e: Exception) {
                // Network and encoding failures both end as Error with the exception message.
                _uiState.value = AiUiState.Error("Chyba: ${e.message}")
            }
        }
    }

    /**
     * JPEG at quality 90 drops any transparency. The part always has the file name image.jpg under
     * the given field name.
     */
    private fun bitmapToMultipart(bitmap: Bitmap, name: String): MultipartBody.Part {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        val bytes = stream.toByteArray()
        val requestBody = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, "image.jpg", requestBody)
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the Base64 on one line,
     * so the form field contains no newlines.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val bytes = stream.toByteArray()
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
