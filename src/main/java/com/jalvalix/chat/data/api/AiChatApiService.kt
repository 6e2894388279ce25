/*
 * Retrofit calls for the AI chat script: a JSON-body POST to send a message, and GETs that fetch
 * or clear one user's history.
 */
package com.jalvalix.chat.data.api

import com.jalvalix.chat.data.model.AiChatHistoryResponse
import com.jalvalix.chat.data.model.AiChatRequest
import com.jalvalix.chat.data.model.AiChatSendResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AiChatApiService {

    @POST("ai_chat.php")
    suspend fun sendMessage(
        @Body request: AiChatRequest
    ): Response<AiChatSendResponse>

    @GET("ai_chat.php")
    suspend fun getHistory(
        @Query("user_id") userId: Int
    ): Response<AiChatHistoryResponse>

    /**
     * Clearing is a GET with clear_ai defaulting to 1, and its reply is parsed like a send reply.
     */
    @GET("ai_chat.php")
    suspend fun clearHistory(
        @Query("user_id") userId: Int,
        @Query("clear_ai") clearAi: Int = 1
    ): Response<AiChatSendResponse>
}
