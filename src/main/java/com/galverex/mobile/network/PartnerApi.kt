/*
 * Declares the HTTP endpoints that Retrofit turns into suspend functions. They cover the signed-in
 * partner's own profile, ratings, dashboard, customers, help requests and notifications, then HR
 * partner and salary administration, then in-app chat. Every call returns its payload inside
 * ApiEnvelope. Multipart uploads send text fields as RequestBody parts and the file as a
 * MultipartBody.Part. Year and month query pairs pick a period for ratings, dashboard detail and
 * salaries, while chat routes address a thread by partner code.
 */
package com.galverex.mobile.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface PartnerApi {
    /**
     * Logout is the only auth route here; it posts a LogoutRequest body and the reply is a string
     * map.
     */
    @POST("auth/logout")
    suspend fun logout(@Body body: LogoutRequest): ApiEnvelope<Map<String, String>>

    @GET("partner/me")
    suspend fun me(): ApiEnvelope<PartnerMeDto>

    @Multipart
    @POST("partner/me/photo")
    suspend fun uploadOwnPhoto(@Part file: MultipartBody.Part): ApiEnvelope<PartnerMeDto>

    @POST("partner/me/password")
    suspend fun changeOwnPassword(@Body body: ChangeOwnPasswordRequest): ApiEnvelope<Map<String, String>>

    @GET("partner/timer")
    suspend fun timer(): ApiEnvelope<PartnerTimerDto>

    @GET("partner/ratings")
    suspend fun ratings(
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): ApiEnvelope<List<RatingTargetDto>>

    @POST("partner/ratings")
    suspend fun submitRating(@Body body: SubmitRatingRequest): ApiEnvelope<Map<String, String>>

    @GET("partner/dashboard")
    suspend fun dashboard(): ApiEnvelope<List<PartnerDashboardRowDto>>

    /**
     * Retrofit URL-encodes id into the path and appends year and month as query parameters.
     */
    @GET("partner/dashboard/{id}")
    suspend fun dashboardDetail(
        @Path("id") id: String,
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): ApiEnvelope<PartnerDashboardDetailDto>

    @GET("partner/customers")
    suspend fun customers(): ApiEnvelope<List<PartnerCustomerDto>>

    @POST("partner/customers/{id}/assume")
    suspend fun assumeCustomer(@Path("id") id: String): ApiEnvelope<AssumeCustomerResponse>

    @PUT("partner/customers/{id}/password")
    suspend fun setCustomerPassword(
        @Path("id") id: String,
        @Body body: SetCustomerPasswordRequest,
    ): ApiEnvelope<Map<String, String>>

    /**
     * Retrofit drops a null query value, so the default call requests partner/help with no status
     * parameter.
     */
    @GET("partner/help")
    suspend fun help(@Query("status") status: String? = null): ApiEnvelope<List<PartnerHelpRequestDto>>

    /**
     * None of these parts is nullable, so the caller must build every text field and a file part,
     * even for a field it does not use.
     */
    @Multipart
    @POST("partner/help")
    suspend fun createHelp(
        @Part("type") type: RequestBody,
        @Part("details") details: RequestBody,
        @Part("ticketKind") ticketKind: RequestBody,
        @Part("leaveFrom") leaveFrom: RequestBody,
        @Part("leaveTo") leaveTo: RequestBody,
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<PartnerHelpRequestDto>

    @PUT("partner/help/{id}/review")
    suspend fun reviewHelp(
        @Path("id") id: String,
        @Body body: ReviewHelpRequest,
    ): ApiEnvelope<PartnerHelpRequestDto>

    @GET("partner/notifications")
    suspend fun notifications(): ApiEnvelope<List<PartnerNotificationDto>>

    @PUT("partner/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: String): ApiEnvelope<Map<String, String>>

    // --- HR ---
    @GET("hr/partners")
    suspend fun hrPartners(): ApiEnvelope<List<HrPartnerDto>>

    @POST("hr/partners")
    suspend fun hrCreatePartner(@Body body: CreateWorkingPartnerRequest): ApiEnvelope<HrPartnerDto>

    /**
     * Update reuses the create request type, so both calls send the same set of fields.
     */
    @PUT("hr/partners/{id}")
    suspend fun hrUpdatePartner(
        @Path("id") id: String,
        @Body body: CreateWorkingPartnerRequest,
    ): ApiEnvelope<HrPartnerDto>

    @GET("hr/partners/next-code")
    suspend fun hrNextCode(): ApiEnvelope<Map<String, String>>

    @POST("hr/partners/{id}/reset-password")
    suspend fun hrResetPassword(@Path("id") id: String): ApiEnvelope<Map<String, String>>

    @GET("hr/salaries")
    suspend fun hrSalaries(@Query("year") year: Int, @Query("month") month: Int): ApiEnvelope<List<HrSalaryRowDto>>

    @POST("hr/salaries/calculate")
    suspend fun hrCalculate(@Body body: Map<String, Int>): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    @POST("hr/salaries/approve")
    suspend fun hrApproveSalaries(@Body body: Map<String, @JvmSuppressWildcards List<String>>): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    @POST("hr/payroll/run")
    suspend fun hrPayroll(@Body body: Map<String, Int>): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    @POST("hr/notifications")
    suspend fun hrSendNotification(@Body body: SendPartnerNotificationRequest): ApiEnvelope<SendNotificationResultDto>

    // --- IN-APP CHAT ---
    @GET("partner/chat/unread")
    suspend fun chatUnread(): ApiEnvelope<ChatUnreadDto>

    @GET("partner/chat/inbox")
    suspend fun chatInbox(): ApiEnvelope<List<ChatInboxRowDto>>

    /**
     * q is non-null, so every directory lookup sends the q parameter.
     */
    @GET("partner/chat/directory")
    suspend fun chatDirectory(@Query("q") query: String): ApiEnvelope<List<ChatDirectoryRowDto>>

    /**
     * Chat threads are keyed by partner code, which Retrofit encodes into the path.
     */
    @GET("partner/chat/thread/{code}")
    suspend fun chatThread(@Path("code") code: String): ApiEnvelope<ChatThreadDto>

    @POST("partner/chat/thread/{code}/read")
    suspend fun chatMarkRead(@Path("code") code: String): ApiEnvelope<Map<String, String>>

    @POST("partner/chat/thread/{code}/clear")
    suspend fun chatClear(@Path("code") code: String): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Send uses multipart, so a file part goes along with the recipient code and message text
     * parts.
     */
    @Multipart
    @POST("partner/chat/send")
    suspend fun chatSend(
        @Part("toPartnerCode") toPartnerCode: RequestBody,
        @Part("body") body: RequestBody,
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<ChatMessageDto>
}
