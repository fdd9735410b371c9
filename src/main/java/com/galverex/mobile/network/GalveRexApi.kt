/*
 * Declares the app's HTTP API as a Retrofit service whose suspend methods are called from
 * coroutines. Paths have no leading slash, so Retrofit resolves them against the configured base
 * URL, which must end in "/". Every method except downloadProfileAvatar returns an ApiEnvelope
 * whose payload type the converter parses from the response body. Per-display calls put the
 * caller's id into mobile/tvs/{deviceId}, while group, schedule, shared-playlist and storage calls
 * address their resources by their own ids.
 */
package com.galverex.mobile.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

interface GalveRexApi {
    /**
     * Takes no arguments, so it can check that the server is reachable before login.
     */
    @GET("health")
    suspend fun health(): ApiEnvelope<HealthResponse>

    @POST("auth/forgot-password")
    suspend fun forgotPasswordByEmail(@Body body: ForgotPasswordRequest): ApiEnvelope<Map<String, String>>

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<AuthLoginResponse>

    /**
     * Trades the RefreshTokenRequest for a new token pair without the user entering credentials
     * again.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshTokenRequest): ApiEnvelope<TokenRefreshResponse>

    /**
     * Uses the same ChangePasswordRequest as changePassword below, but posts it to the auth path
     * rather than doing a PUT on mobile/password.
     */
    @POST("auth/change-password")
    suspend fun setPasswordAfterReset(@Body body: ChangePasswordRequest): ApiEnvelope<Map<String, String>>

    @GET("mobile/profile")
    suspend fun mobileProfile(): ApiEnvelope<MobileProfileDto>

    @GET("mobile/profile/avatar")
    @Streaming
    suspend fun downloadProfileAvatar(): Response<ResponseBody>

    @Multipart
    @POST("mobile/profile/avatar")
    suspend fun uploadProfileAvatar(
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<Map<String, Any?>>

    @GET("mobile/devices")
    suspend fun devices(): ApiEnvelope<List<DeviceDto>>

    @POST("mobile/devices/claim")
    suspend fun claimDevice(@Body body: ClaimDeviceRequest): ApiEnvelope<ClaimDeviceResponse>

    /**
     * Updates go to mobile/tvs while the list and claim calls use mobile/devices. The deviceId is
     * URL-encoded into the path.
     */
    @PUT("mobile/tvs/{deviceId}")
    suspend fun updateDevice(
        @Path("deviceId") deviceId: String,
        @Body body: UpdateDeviceRequest,
    ): ApiEnvelope<DeviceDto>

    @GET("mobile/tvs/{deviceId}/status")
    suspend fun tvStatus(@Path("deviceId") deviceId: String): ApiEnvelope<TvStatusDto>

    /** What the display shows on top of its content: messages, widgets, ads, source, power. */
    @GET("mobile/tvs/{deviceId}/screen")
    suspend fun displayScreen(@Path("deviceId") deviceId: String): ApiEnvelope<DisplayScreenDto>

    /**
     * Carries no body; the deviceId in the path is the only input.
     */
    @POST("mobile/tvs/{deviceId}/power-off")
    suspend fun powerOffDevice(@Path("deviceId") deviceId: String): ApiEnvelope<Map<String, Any?>>

    @POST("mobile/tvs/{deviceId}/source-input")
    suspend fun switchSourceInput(
        @Path("deviceId") deviceId: String,
        @Body body: SwitchSourceInputRequest,
    ): ApiEnvelope<Map<String, Any?>>

    @GET("mobile/tvs/{deviceId}/source-schedule")
    suspend fun listSourceSchedules(@Path("deviceId") deviceId: String): ApiEnvelope<List<SourceScheduleDto>>

    @POST("mobile/tvs/{deviceId}/source-schedule")
    suspend fun createSourceSchedule(
        @Path("deviceId") deviceId: String,
        @Body body: CreateSourceScheduleRequest,
    ): ApiEnvelope<SourceScheduleDto>

    /** Activates a display that was claimed but is not activated yet. */
    @POST("mobile/tvs/{deviceId}/activate")
    suspend fun activateDevice(@Path("deviceId") deviceId: String): ApiEnvelope<DeviceDto>

    /**
     * The payload type is nullable, so callers must handle an envelope that holds no schedule.
     */
    @GET("mobile/tvs/{deviceId}/power-schedule")
    suspend fun powerSchedule(@Path("deviceId") deviceId: String): ApiEnvelope<PowerScheduleDto?>

    /**
     * The body has the same type that powerSchedule returns, so a fetched schedule can be edited
     * and sent back.
     */
    @PUT("mobile/tvs/{deviceId}/power-schedule")
    suspend fun setPowerSchedule(
        @Path("deviceId") deviceId: String,
        @Body body: PowerScheduleDto,
    ): ApiEnvelope<PowerScheduleDto>

    @GET("mobile/tvs/{deviceId}/widgets")
    suspend fun listWidgets(@Path("deviceId") deviceId: String): ApiEnvelope<List<DisplayWidgetDto>>

    @POST("mobile/tvs/{deviceId}/widgets")
    suspend fun addWidget(
        @Path("deviceId") deviceId: String,
        @Body body: AddWidgetRequest,
    ): ApiEnvelope<DisplayWidgetDto>

    /**
     * Needs both the display id and the widget id; the widget id comes from listWidgets or
     * addWidget.
     */
    @DELETE("mobile/tvs/{deviceId}/widgets/{widgetId}")
    suspend fun removeWidget(
        @Path("deviceId") deviceId: String,
        @Path("widgetId") widgetId: String,
    ): ApiEnvelope<Map<String, String>>

    /** One message for several displays; each display gets its own copy. */
    @POST("mobile/screen/messages")
    suspend fun sendScreenMessage(@Body body: SendScreenMessageRequest): ApiEnvelope<Map<String, Any?>>

    /**
     * These playlist calls are scoped to one display; the mobile/playlists calls further down
     * mirror them without a deviceId.
     */
    @GET("mobile/tvs/{deviceId}/playlists")
    suspend fun listPlaylists(@Path("deviceId") deviceId: String): ApiEnvelope<List<PlaylistSummaryDto>>

    @GET("mobile/tvs/{deviceId}/playlists/{playlistId}")
    suspend fun getPlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
    ): ApiEnvelope<PlaylistDetailDto>

    @PUT("mobile/tvs/{deviceId}/playlists/{playlistId}")
    suspend fun renamePlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: RenamePlaylistRequest,
    ): ApiEnvelope<PlaylistSummaryDto>

    @POST("mobile/tvs/{deviceId}/playlists")
    suspend fun createPlaylist(
        @Path("deviceId") deviceId: String,
        @Body body: CreatePlaylistRequest,
    ): ApiEnvelope<PlaylistSummaryDto>

    @Multipart
    @POST("mobile/tvs/{deviceId}/playlists/{playlistId}/media/upload")
    suspend fun uploadPlaylistMedia(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Part file: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("type") type: RequestBody,
        @Part("addSource") addSource: RequestBody? = null,
        @Part("folderLabel") folderLabel: RequestBody? = null,
        @Part("uploadId") uploadId: RequestBody? = null,
    ): ApiEnvelope<MediaDto>

    /**
     * Changes only the transition setting; the items are set separately through setPlaylistItems.
     */
    @PUT("mobile/tvs/{deviceId}/playlists/{playlistId}/transition")
    suspend fun setPlaylistTransition(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: UpdatePlaylistTransitionRequest,
    ): ApiEnvelope<Map<String, Any?>>

    @PUT("mobile/tvs/{deviceId}/playlists/{playlistId}/items")
    suspend fun setPlaylistItems(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: SetPlaylistItemsRequest,
    ): ApiEnvelope<PlaylistSummaryDto>

    /**
     * Removes one media entry from the given playlist on the given display.
     */
    @DELETE("mobile/tvs/{deviceId}/playlists/{playlistId}/media/{mediaId}")
    suspend fun deletePlaylistMedia(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Path("mediaId") mediaId: String,
    ): ApiEnvelope<Map<String, String>>

    @DELETE("mobile/tvs/{deviceId}/playlists/{playlistId}")
    suspend fun deletePlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
    ): ApiEnvelope<Map<String, String>>

    /**
     * The response type differs from the group send below, which returns
     * SendGroupPlaylistResponse.
     */
    @POST("mobile/tvs/{deviceId}/playlists/{playlistId}/send")
    suspend fun sendPlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: SendPlaylistRequest,
    ): ApiEnvelope<SendPlaylistResponse>

    @GET("mobile/groups")
    suspend fun listGroups(): ApiEnvelope<List<DeviceGroupSummaryDto>>

    @POST("mobile/groups")
    suspend fun createGroup(@Body body: CreateGroupRequest): ApiEnvelope<DeviceGroupSummaryDto>

    @GET("mobile/groups/{groupId}")
    suspend fun getGroup(@Path("groupId") groupId: String): ApiEnvelope<DeviceGroupDetailDto>

    @PUT("mobile/groups/{groupId}")
    suspend fun updateGroup(
        @Path("groupId") groupId: String,
        @Body body: UpdateGroupRequest,
    ): ApiEnvelope<DeviceGroupDetailDto>

    @DELETE("mobile/groups/{groupId}")
    suspend fun deleteGroup(@Path("groupId") groupId: String): ApiEnvelope<Map<String, String>>

    /**
     * Returns GroupPlaylistOptionDto entries rather than full playlists.
     */
    @GET("mobile/groups/{groupId}/playlists")
    suspend fun listGroupPlaylists(
        @Path("groupId") groupId: String,
    ): ApiEnvelope<List<GroupPlaylistOptionDto>>

    /**
     * Sends to a whole group in one call instead of repeating sendPlaylist for each display.
     */
    @POST("mobile/groups/{groupId}/send")
    suspend fun sendGroupPlaylist(
        @Path("groupId") groupId: String,
        @Body body: SendGroupPlaylistRequest,
    ): ApiEnvelope<SendGroupPlaylistResponse>

    @GET("mobile/notifications")
    suspend fun listNotifications(): ApiEnvelope<NotificationListDto>

    /**
     * Marks one notification by the id found in listNotifications.
     */
    @PUT("mobile/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: String): ApiEnvelope<Map<String, String>>

    @GET("mobile/schedules")
    suspend fun listSpecialSchedules(): ApiEnvelope<List<SpecialScheduleDto>>

    /**
     * Create and update take the same CreateSpecialScheduleRequest; the update only adds the
     * scheduleId in the path.
     */
    @POST("mobile/schedules")
    suspend fun createSpecialSchedule(
        @Body body: CreateSpecialScheduleRequest,
    ): ApiEnvelope<SpecialScheduleDto>

    @PUT("mobile/schedules/{scheduleId}")
    suspend fun updateSpecialSchedule(
        @Path("scheduleId") scheduleId: String,
        @Body body: CreateSpecialScheduleRequest,
    ): ApiEnvelope<SpecialScheduleDto>

    @DELETE("mobile/schedules/{scheduleId}")
    suspend fun deleteSpecialSchedule(
        @Path("scheduleId") scheduleId: String,
    ): ApiEnvelope<Map<String, String>>

    /**
     * Unlike setPasswordAfterReset, this is a PUT under mobile/.
     */
    @PUT("mobile/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ApiEnvelope<Map<String, String>>

    /** Sets a customer organization's password without the current one. */
    @POST("mobile/admin/reset-password")
    suspend fun adminResetPassword(@Body body: AdminResetPasswordRequest): ApiEnvelope<Map<String, String>>

    @GET("mobile/organization")
    suspend fun organization(): ApiEnvelope<OrganizationOverviewDto>

    @GET("mobile/subscription")
    suspend fun mobileSubscription(): ApiEnvelope<MobileSubscriptionOverviewDto>

    @GET("mobile/storage")
    suspend fun storage(): ApiEnvelope<StorageInfoDto>

    @GET("mobile/media/offline")
    suspend fun offlineMedia(): ApiEnvelope<OfflineMediaDto>

    /**
     * Shared playlists have no display in their path, and they reuse the summary, detail and
     * request types of the per-display calls.
     */
    @GET("mobile/playlists")
    suspend fun listSharedPlaylists(): ApiEnvelope<List<PlaylistSummaryDto>>

    @POST("mobile/playlists")
    suspend fun createSharedPlaylist(@Body body: CreatePlaylistRequest): ApiEnvelope<PlaylistSummaryDto>

    @GET("mobile/playlists/{playlistId}")
    suspend fun getSharedPlaylist(@Path("playlistId") playlistId: String): ApiEnvelope<PlaylistDetailDto>

    @PUT("mobile/playlists/{playlistId}")
    suspend fun renameSharedPlaylist(
        @Path("playlistId") playlistId: String,
        @Body body: RenamePlaylistRequest,
    ): ApiEnvelope<PlaylistSummaryDto>

    @DELETE("mobile/playlists/{playlistId}")
    suspend fun deleteSharedPlaylist(@Path("playlistId") playlistId: String): ApiEnvelope<Map<String, String>>

    @PUT("mobile/playlists/{playlistId}/items")
    suspend fun setSharedPlaylistItems(
        @Path("playlistId") playlistId: String,
        @Body body: SetPlaylistItemsRequest,
    ): ApiEnvelope<PlaylistSummaryDto>

    /**
     * Takes the same parts as uploadPlaylistMedia, except that only the playlistId is in the path.
     */
    @Multipart
    @POST("mobile/playlists/{playlistId}/media/upload")
    suspend fun uploadSharedPlaylistMedia(
        @Path("playlistId") playlistId: String,
        @Part file: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("type") type: RequestBody,
        @Part("addSource") addSource: RequestBody? = null,
        @Part("folderLabel") folderLabel: RequestBody? = null,
        @Part("uploadId") uploadId: RequestBody? = null,
    ): ApiEnvelope<MediaDto>

    /**
     * Gets an UploadIntentDto from the server through a plain JSON POST, separate from the
     * multipart uploads.
     */
    @POST("mobile/storage/upload-intents")
    suspend fun createUploadIntent(
        @Body body: UploadIntentRequest,
    ): ApiEnvelope<UploadIntentDto>

    /**
     * Creates a StorageRequestDto whose id the confirm and cancel calls below take in their paths.
     */
    @POST("mobile/storage/requests")
    suspend fun createStorageRequest(
        @Body body: CreateStorageRequestBody,
    ): ApiEnvelope<StorageRequestDto>

    /** Tells GalveRex the request was paid; it stays pending_payment until the payment arrives. */
    @POST("mobile/storage/requests/{id}/confirm")
    suspend fun confirmStoragePayment(
        @Path("id") id: String,
    ): ApiEnvelope<StorageRequestDto>

    /**
     * Returns the updated StorageRequestDto, so the caller can show the new state without fetching
     * it again.
     */
    @POST("mobile/storage/requests/{id}/cancel")
    suspend fun cancelStorageRequest(
        @Path("id") id: String,
    ): ApiEnvelope<StorageRequestDto>
}
