package com.jalvalix.chat.data.api

import com.jalvalix.chat.data.model.AiChatHistoryResponse
import com.jalvalix.chat.data.model.AiChatRequest
import com.jalvalix.chat.data.model.AiChatSendResponse

interface AiChatApiService {

    /**
     * Sending uses POST with a JSON body. History uses GET with user_id on the same script.
     */
    @retrofit2.http.POST("ai_chat.php")
    suspend fun sendMessage(
        @retrofit2.http.Body request: AiChatRequest
    ): retrofit2.Response<AiChatSendResponse>

    @retrofit2.http.GET("ai_chat.php")
    suspend fun getHistory(
        @retrofit2.http.Query("user_id") userId: Int
    ): retrofit2.Response<AiChatHistoryResponse>

    /**
     * This GET changes server state: clear_ai=1 deletes history. It reuses the send response type.
     */
    @retrofit2.http.GET("ai_chat.php")
    suspend fun clearHistory(
        @retrofit2.http.Query("user_id") userId: Int,
        @retrofit2.http.Query("clear_ai") clearAi: Int = 1
    ): retrofit2.Response<AiChatSendResponse>
}
