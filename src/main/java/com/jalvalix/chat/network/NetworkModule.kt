/*
 * Builds the app's HTTP stack once and exposes three Retrofit service proxies. Both OkHttp clients
 * share one logging interceptor and one DNS resolver that lists IPv4 addresses first, and they
 * differ only in their read and write timeouts. Two Retrofit instances use the same base URL and
 * the same lenient Gson converter, one on each client, so chat calls and AI calls get different
 * time limits. All members are object-level vals, created on first access and shared by every
 * caller.
 */
package com.jalvalix.chat.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jalvalix.chat.data.api.AiApiService
import com.jalvalix.chat.data.api.AiChatApiService
import com.jalvalix.chat.data.api.ChatApiService
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    /**
     * A JVM system property named chat.baseUrl overrides the built-in default. Retrofit requires
     * the base URL to end with a slash.
     */
    private val BASE_URL = System.getProperty("chat.baseUrl", "https://x.chathost.example/chatmist/")

    /**
     * Lenient parsing lets the converter accept JSON that strict Gson would reject.
     */
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs only the request and response lines, with no headers or bodies.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /** Orders IPv4 addresses first, keeping the others as fallback. */
    private val ipv4PreferredDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val all = Dns.SYSTEM.lookup(hostname)
            val ipv4 = all.filterIsInstance<Inet4Address>()
            val ipv6 = all.filter { it !is Inet4Address }
            // OkHttp tries addresses in list order. For example, [v6a, v4a, v6b] becomes [v4a,
            // v6a, v6b]. A list with no IPv4 entry is returned unchanged.
            return if (ipv4.isNotEmpty()) ipv4 + ipv6 else all
        }
    }

    private val chatOkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .dns(ipv4PreferredDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Longer read and write timeouts for AI requests. */
    private val aiOkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .dns(ipv4PreferredDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val chatRetrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(chatOkHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    /**
     * Matches chatRetrofit in base URL and converter; only the client, and so the timeouts,
     * differ.
     */
    private val aiRetrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(aiOkHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val chatApiService: ChatApiService = chatRetrofit.create(ChatApiService::class.java)

    val aiApiService: AiApiService = aiRetrofit.create(AiApiService::class.java)

    /**
     * Both AI services share aiRetrofit, so each gets the 600-second read timeout.
     */
    val aiChatApiService: AiChatApiService = aiRetrofit.create(AiChatApiService::class.java)

    /**
     * These return the same single instances as the public properties above.
     */
    fun provideChatApiService(): ChatApiService = chatApiService

    fun provideAiApiService(): AiApiService = aiApiService

    fun provideAiChatApiService(): AiChatApiService = aiChatApiService
}
