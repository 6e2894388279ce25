/*
 * Declares the Retrofit contract for the chat backend, where each suspend method maps to one PHP
 * endpoint path resolved against the client's base URL and Retrofit generates the implementation.
 * Reads use GET with query parameters, simple writes use form-encoded POST fields, and uploads use
 * multipart bodies. Message deletion instead sends an object body through the converter registered
 * on the Retrofit instance. Most calls return Response wrapping ApiResponse, but the new-message
 * poll parses straight into CheckNewResponse. Because results are Response objects, HTTP error
 * codes do not throw, so callers must check the status and a possibly null body.
 */
package com.jalvalix.chat.data.api

import com.jalvalix.chat.data.model.AdminStatistics
import com.jalvalix.chat.data.model.ChatPermission
import com.jalvalix.chat.data.model.Message
import com.jalvalix.chat.data.model.User
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ChatApiService {
    
    /**
     * Credentials go as form fields in the POST body rather than in the URL, and the User comes
     * back inside ApiResponse.
     */
    @FormUrlEncoded
    @POST("auth/login.php")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<ApiResponse<User>>
    
    @FormUrlEncoded
    @POST("auth/register.php")
    suspend fun register(
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Response<ApiResponse<User>>
    
    /**
     * Takes no parameters, so this request sends no user id in its query or body.
     */
    @POST("auth/logout.php")
    suspend fun logout(): Response<ApiResponse<String>>

    /**
     * Unlike the other calls, the reply is parsed directly into CheckNewResponse rather than
     * ApiResponse, and sinceId bounds the poll by message id.
     */
    @GET("messages/check_new.php")
    suspend fun checkNewMessages(
        @Query("user_id") userId: Int,
        @Query("since_id") sinceId: Int
    ): Response<CheckNewResponse>

    @GET("users/get_users.php")
    suspend fun getUsers(@Query("current_user_id") currentUserId: Int): Response<ApiResponse<List<User>>>
    
    @FormUrlEncoded
    @POST("users/add_contact_by_code.php")
    suspend fun addContactByCode(
        @Field("user_id") userId: Int,
        @Field("contact_code") contactCode: String
    ): Response<ApiResponse<User>>
    
    /**
     * appearOffline is sent as an Int field, so callers pass a numeric flag, unlike
     * setChatPermission, which sends Boolean text.
     */
    @FormUrlEncoded
    @POST("users/set_appear_offline.php")
    suspend fun setAppearOffline(
        @Field("user_id") userId: Int,
        @Field("appear_offline") appearOffline: Int
    ): Response<ApiResponse<String>>
    
    @GET("messages/get_messages.php")
    @JvmSuppressWildcards
    suspend fun getMessages(
        @Query("user_id") userId: Int,
        @Query("with_user_id") withUserId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 200,
        @Query("last_id") lastId: Int? = null,
        @Query("before_id") beforeId: Int? = null
    ): Response<ApiResponse<List<Message>>>

    @GET("messages/get_unread_counts.php")
    suspend fun getUnreadCounts(
        @Query("user_id") userId: Int
    ): Response<ApiResponse<List<UnreadCountDto>>>

    /**
     * The request object is serialized as the body by the registered converter instead of being
     * form-encoded.
     */
    @POST("messages/delete_message.php")
    suspend fun deleteMessage(
        @Body deleteRequest: DeleteMessageRequest
    ): Response<ApiResponse<String>>
    
    /**
     * Shares its path with sendAdminGroupMessage, so only GET versus POST separates reading from
     * posting. The default limit is 50 here, not 200.
     */
    @GET("messages/admin_group_messages.php")
    suspend fun getAdminGroupMessages(
        @Query("user_id") userId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): Response<ApiResponse<List<Message>>>
    
    /**
     * type defaults to text, so only other message kinds need to pass it.
     */
    @FormUrlEncoded
    @POST("messages/admin_group_messages.php")
    suspend fun sendAdminGroupMessage(
        @Field("sender_id") senderId: Int,
        @Field("content") content: String,
        @Field("type") type: String = "text"
    ): Response<ApiResponse<Message>>
    
    @FormUrlEncoded
    @POST("messages/send_message.php")
    suspend fun sendTextMessage(
        @Field("sender_id") senderId: Int,
        @Field("receiver_id") receiverId: Int,
        @Field("content") content: String
    ): Response<ApiResponse<Message>>
    
    /**
     * The ids travel as RequestBody parts named by the annotation. The unnamed image part must
     * carry its own form-data name and file name inside MultipartBody.Part.
     */
    @Multipart
    @POST("messages/send_image.php")
    suspend fun sendImageMessage(
        @Part("sender_id") senderId: RequestBody,
        @Part("receiver_id") receiverId: RequestBody,
        @Part image: MultipartBody.Part
    ): Response<ApiResponse<Message>>

    @Multipart
    @POST("messages/send_file.php")
    suspend fun sendFileMessage(
        @Part("sender_id") senderId: RequestBody,
        @Part("receiver_id") receiverId: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<Message>>
    
    /**
     * The duration is also a text part, so the caller wraps the number in a RequestBody.
     */
    @Multipart
    @POST("messages/send_audio.php")
    suspend fun sendAudioMessage(
        @Part("sender_id") senderId: RequestBody,
        @Part("receiver_id") receiverId: RequestBody,
        @Part("duration_seconds") durationSeconds: RequestBody,
        @Part audio: MultipartBody.Part
    ): Response<ApiResponse<Message>>

    /**
     * The payload is a String, not an updated User.
     */
    @Multipart
    @POST("users/upload_avatar.php")
    suspend fun uploadAvatar(
        @Part("user_id") userId: RequestBody,
        @Part avatar: MultipartBody.Part
    ): Response<ApiResponse<String>>
    
    @FormUrlEncoded
    @POST("messages/mark_as_read.php")
    suspend fun markMessageAsRead(
        @Field("message_id") messageId: Int,
        @Field("user_id") userId: Int
    ): Response<ApiResponse<String>>
    
    @FormUrlEncoded
    @POST("users/heartbeat.php")
    suspend fun sendHeartbeat(
        @Field("user_id") userId: Int
    ): Response<ApiResponse<String>>
    
    @GET("users/get_allowed_users.php")
    suspend fun getAllowedUsers(
        @Query("user_id") userId: Int
    ): Response<ApiResponse<List<User>>>
    
    // Заметки о контактах
    @GET("users/get_notes.php")
    suspend fun getContactNotes(
        @Query("user_id") userId: Int
    ): Response<ApiResponse<List<ContactNoteDto>>>
    
    @FormUrlEncoded
    @POST("users/save_note.php")
    suspend fun saveContactNote(
        @Field("user_id") userId: Int,
        @Field("contact_id") contactId: Int,
        @Field("note") note: String
    ): Response<ApiResponse<String>>

    // Админ: статистика и управление
    @GET("admin/get_statistics.php")
    suspend fun getAdminStatistics(
        @Query("admin_id") adminId: Int
    ): Response<ApiResponse<AdminStatistics>>

    /**
     * role is a free-form string, and nothing here limits it to known values.
     */
    @FormUrlEncoded
    @POST("admin/set_user_role.php")
    suspend fun setUserRole(
        @Field("admin_id") adminId: Int,
        @Field("user_id") userId: Int,
        @Field("role") role: String
    ): Response<ApiResponse<String>>

    @GET("admin/get_chat_permissions.php")
    suspend fun getChatPermissions(
        @Query("admin_id") adminId: Int
    ): Response<ApiResponse<List<ChatPermission>>>

    /**
     * Retrofit form-encodes the Boolean with toString, so can_communicate is sent as the text true
     * or false.
     */
    @FormUrlEncoded
    @POST("admin/set_chat_permission.php")
    suspend fun setChatPermission(
        @Field("admin_id") adminId: Int,
        @Field("user_id") userId: Int,
        @Field("target_user_id") targetUserId: Int,
        @Field("can_communicate") canCommunicate: Boolean
    ): Response<ApiResponse<String>>
}
