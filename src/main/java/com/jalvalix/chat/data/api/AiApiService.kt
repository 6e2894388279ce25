/*
 * Retrofit interface for the image-editing server: one multipart generation call, one history
 * query and one list of trained designs. Each call sends the X-Requested-With header, which
 * defaults to XMLHttpRequest. Results come wrapped in Response, so callers must check the HTTP
 * status before using the body.
 */
package com.jalvalix.chat.data.api

import com.jalvalix.chat.data.model.AiDesign
import com.jalvalix.chat.data.model.AiResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AiApiService {
    /**
     * user_id, prompt, mode and no_image are required parts. Retrofit leaves out any nullable part
     * passed as null, so only the tuning values that are set reach the server. The unnamed image
     * part carries its own name and filename.
     */
    @Multipart
    @POST("upravaobr/index.php")
    suspend fun generateImage(
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest",
        @Part("user_id") userId: RequestBody,
        @Part("prompt") prompt: RequestBody,
        @Part("mode") mode: RequestBody,
        @Part("no_image") noImage: RequestBody,
        @Part image: MultipartBody.Part? = null,
        @Part("mask_data") maskData: RequestBody? = null,
        @Part("hair") hair: RequestBody? = null,
        @Part("lora_id") loraId: RequestBody? = null,
        @Part("lora_weight") loraWeight: RequestBody? = null,
        @Part("strength") strength: RequestBody? = null,
        @Part("steps") steps: RequestBody? = null,
        @Part("guidance") guidance: RequestBody? = null,
        @Part("seed") seed: RequestBody? = null,
        @Part("num_variants") numVariants: RequestBody? = null,
        @Part("negative_prompt") negativePrompt: RequestBody? = null,
        @Part("padding_mask_crop") paddingMaskCrop: RequestBody? = null,
        @Part("gen_width") genWidth: RequestBody? = null,
        @Part("gen_height") genHeight: RequestBody? = null,
        @Part("safe_content") safeContent: RequestBody? = null,
        @Part("target_object") targetObject: RequestBody? = null,
        @Part("protect_object") protectObject: RequestBody? = null
    ): Response<AiResponse>

    /**
     * Same script as generation, with the action query selecting history for one user.
     */
    @GET("upravaobr/index.php")
    suspend fun getUserHistory(
        @Query("action") action: String = "get_history",
        @Query("user_id") userId: Int,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Response<AiHistoryResponse>

    /**
     * Returns a bare JSON array of designs rather than a wrapped envelope.
     */
    @GET("upravaobr/designs.php")
    suspend fun getTrainedDesigns(
        @Query("action") action: String = "list",
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Response<List<AiDesign>>
}
