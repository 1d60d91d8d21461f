/*
 * Wraps Horizon's mobile HTTP endpoints as suspend functions that return decoded model objects.
 * Each public call picks a method helper (get, post, patch or delete), and each helper passes to
 * request. That function moves to the IO dispatcher and calls execute, which builds and runs a
 * blocking OkHttp call. It then either throws an ApiException built by errorFrom or decodes the
 * JSON body. Base URLs are read on every request, so a new platformUrl applies to the next call.
 */
package space.telritor.horizon.core.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSources
import space.telritor.horizon.core.model.AdminConfigDto
import space.telritor.horizon.core.model.AdminConfigPatch
import space.telritor.horizon.core.model.AdminOverview
import space.telritor.horizon.core.model.ApiErrorEnvelope
import space.telritor.horizon.core.model.ConfigResponse
import space.telritor.horizon.core.model.CreateKeyRequest
import space.telritor.horizon.core.model.CreateKeyResponse
import space.telritor.horizon.core.model.DevSignInRequest
import space.telritor.horizon.core.model.DevicePayload
import space.telritor.horizon.core.model.DevicesResponse
import space.telritor.horizon.core.model.FcmRequest
import space.telritor.horizon.core.model.KeysResponse
import space.telritor.horizon.core.model.LogoutRequest
import space.telritor.horizon.core.model.MeResponse
import space.telritor.horizon.core.model.PairPollRequest
import space.telritor.horizon.core.model.PairPollResponse
import space.telritor.horizon.core.model.PairStartRequest
import space.telritor.horizon.core.model.PairStartResponse
import space.telritor.horizon.core.model.ProbeResponse
import space.telritor.horizon.core.model.RenameKeyRequest
import space.telritor.horizon.core.model.RenameKeyResponse
import space.telritor.horizon.core.model.SessionResponse
import space.telritor.horizon.core.model.SimpleOk
import space.telritor.horizon.core.model.UsageResponse
import space.telritor.horizon.core.model.UserStatusRequest
import space.telritor.horizon.core.model.UserStatusResponse

/**
 * REST client for Horizon's mobile protocol. Requests run on the IO
 * dispatcher; [streamChat] emits [ChatEvent]s over a [Flow].
 *
 * The streaming chat uses its own client without a read timeout; all other
 * calls use the normal client.
 */
class HorizonApi(internal val json: Json) {

    /**
     * Used for every non-streaming call: 20 s to connect and 60 s for each read or write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Only connect and read timeouts are set, so writes keep OkHttp's default write timeout.
     */
    private val sseClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // long-lived SSE streams
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Event sources opened through this factory inherit sseClient's settings, including the
     * absence of a read timeout.
     */
    internal val sseFactory = EventSources.createFactory(sseClient)

    /**
     * Every request body uses this type, including the zero-length bodies that execute
     * substitutes.
     */
    internal val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Base URLs. Requests built by [execute] go to `deviceUrl(platformUrl)`.
     */
    @Volatile var platformUrl: String = "https://platform.example"

    @Volatile var gatewayUrl: String = "https://api.example"

    // --- Low-level helpers -------------------------------------------------

    private suspend inline fun <reified T> get(path: String, token: String?): T =
        request("GET", path, token, null)

    /**
     * These helpers only fix the HTTP method. They are inline with a reified T because
     * decodeFromString<T> in request needs the concrete type at the call site.
     */
    private suspend inline fun <reified T> post(path: String, token: String?, body: String?): T =
        request("POST", path, token, body)

    private suspend inline fun <reified T> patch(path: String, token: String?, body: String?): T =
        request("PATCH", path, token, body)

    private suspend inline fun <reified T> delete(path: String, token: String?): T =
        request("DELETE", path, token, null)

    /**
     * Execute a request on the IO dispatcher and decode the body into [T].
     * Non-2xx responses are converted to [ApiException] carrying the server's
     * structured error code and Retry-After hint.
     */
    private suspend inline fun <reified T> request(
        method: String,
        path: String,
        token: String?,
        body: String?,
    ): T = withContext(Dispatchers.IO) {
        // execute blocks the calling thread, which is why it runs inside
        // withContext(Dispatchers.IO).
        val resp = execute(method, path, token, body)
        // string() reads the whole body and closes it; a null body becomes an empty string.
        val text = resp.body?.string().orEmpty()
        // The status is checked before the blank check, so an error with an empty body still goes
        // through errorFrom and gets its fallback message.
        if (!resp.isSuccessful) throw errorFrom(resp, text)
        // A successful but blank reply, such as a 204, becomes ApiException(204, null, "Empty
        // response"), because the caller expects a decoded T.
        if (text.isBlank()) throw ApiException(resp.code, null, "Empty response")
        json.decodeFromString<T>(text)
    }

    /**
     * The URL is deviceUrl(platformUrl) plus path, and path may carry a query, as in
     * "/api/mobile/usage?days=7".
     */
    private fun execute(method: String, path: String, token: String?, body: String?): Response {
        val builder = Request.Builder()
            .url(deviceUrl(platformUrl) + path)
            .header("X-Horizon-Client", "android/1.0.0")
        // A null token sends no Authorization header; devSignIn, startPairing and pollPairing rely
        // on this.
        if (token != null) builder.header("Authorization", "Bearer $token")
        val reqBody = body?.toRequestBody(mediaType)
        // Any method other than GET, PATCH or DELETE is sent as POST. OkHttp requires a body for
        // POST and PATCH, so a null body becomes an empty JSON-typed one.
        when (method) {
            "GET" -> builder.get()
            "PATCH" -> builder.patch(reqBody ?: ByteArray(0).toRequestBody(mediaType))
            "DELETE" -> builder.delete()
            else -> builder.post(reqBody ?: ByteArray(0).toRequestBody(mediaType))
        }
        // This is a synchronous call, and an IOException propagates out of request as is, without
        // being wrapped in ApiException.
        return client.newCall(builder.build()).execute()
    }

    private fun errorFrom(resp: Response, text: String): ApiException {
        // A body that is not an error envelope, such as an HTML 502 page, decodes to null. The
        // result is then code null and message "Request failed (502)".
        val env = runCatching { json.decodeFromString<ApiErrorEnvelope>(text) }.getOrNull()
        // Retry-After is read only as whole seconds: "30" gives 30, while the HTTP-date form gives
        // null.
        return ApiException(
            status = resp.code,
            code = env?.error?.code,
            message = env?.error?.message ?: "Request failed (${resp.code})",
            retryAfterSeconds = resp.header("retry-after")?.toIntOrNull(),
        )
    }

    // --- Auth / device pairing ---------------------------------------------

    suspend fun devSignIn(email: String, name: String?, device: DevicePayload): SessionResponse =
        post("/api/mobile/auth/session", null, json.encodeToString(DevSignInRequest(email, name, device)))

    /**
     * Starting a pairing is unauthenticated and needs only the device description.
     */
    suspend fun startPairing(device: DevicePayload): PairStartResponse =
        post("/api/mobile/pair/start", null, json.encodeToString(PairStartRequest(device)))

    /**
     * Polling is also unauthenticated; the code and pollToken together identify the pairing
     * attempt.
     */
    suspend fun pollPairing(code: String, pollToken: String): PairPollResponse =
        post("/api/mobile/pair/poll", null, json.encodeToString(PairPollRequest(code, pollToken)))

    /**
     * The device id goes in the JSON body, and the token goes in the header.
     */
    suspend fun logout(token: String, deviceId: String): SimpleOk =
        post("/api/mobile/auth/logout", token, json.encodeToString(LogoutRequest(deviceId)))

    // --- Config + identity -------------------------------------------------

    suspend fun config(token: String): ConfigResponse = get("/api/mobile/config", token)

    suspend fun me(token: String): MeResponse = get("/api/mobile/me", token)

    // --- Keys / usage ------------------------------------------------------

    suspend fun usage(token: String, days: Int): UsageResponse = get("/api/mobile/usage?days=$days", token)

    suspend fun keys(token: String): KeysResponse = get("/api/mobile/keys", token)

    /**
     * A null dailyTokens is serialized as given in CreateKeyRequest.
     */
    suspend fun createKey(token: String, name: String, dailyTokens: Long?): CreateKeyResponse =
        post("/api/mobile/keys", token, json.encodeToString(CreateKeyRequest(name, dailyTokens)))

    /**
     * The key id forms part of the path; only the new name is sent as the body.
     */
    suspend fun renameKey(token: String, kid: String, name: String): RenameKeyResponse =
        patch("/api/mobile/keys/$kid", token, json.encodeToString(RenameKeyRequest(name)))

    /**
     * The DELETE sends no body, but the reply must still be non-empty JSON to decode as SimpleOk.
     */
    suspend fun revokeKey(token: String, kid: String): SimpleOk =
        delete("/api/mobile/keys/$kid", token)

    /**
     * Rotation sends a POST with an empty body and decodes the reply with the same shape as key
     * creation.
     */
    suspend fun rotateKey(token: String, kid: String): CreateKeyResponse =
        post("/api/mobile/keys/$kid/rotate", token, null)

    // --- Devices / FCM -----------------------------------------------------

    suspend fun devices(token: String): DevicesResponse = get("/api/mobile/devices", token)

    /**
     * The FCM token is registered by POSTing to the same collection path that devices() reads.
     */
    suspend fun registerFcm(token: String, deviceId: String, fcmToken: String): SimpleOk =
        post("/api/mobile/devices", token, json.encodeToString(FcmRequest(deviceId, fcmToken)))

    /**
     * The device id forms part of the path, and no body is sent.
     */
    suspend fun revokeDevice(token: String, deviceId: String): SimpleOk =
        delete("/api/mobile/devices/$deviceId", token)

    // --- Admin -------------------------------------------------------------

    suspend fun adminOverview(token: String): AdminOverview = get("/api/mobile/admin/overview", token)

    suspend fun adminConfig(token: String): AdminConfigDto = get("/api/mobile/admin/config", token)

    /**
     * The patch object is serialized as is and sent as the PATCH body.
     */
    suspend fun adminPatchConfig(token: String, patch: AdminConfigPatch): AdminConfigDto =
        patch("/api/mobile/admin/config", token, json.encodeToString(patch))

    /**
     * The user id forms part of the path, and the new status is wrapped in UserStatusRequest.
     */
    suspend fun adminSetUserStatus(token: String, uid: String, status: String): UserStatusResponse =
        post(
            "/api/mobile/admin/users/$uid/status",
            token,
            json.encodeToString(UserStatusRequest(status)),
        )

    /**
     * The health probe is a POST with an empty body, not a GET.
     */
    suspend fun adminProbe(token: String): ProbeResponse =
        post("/api/mobile/admin/health", token, null)
}
