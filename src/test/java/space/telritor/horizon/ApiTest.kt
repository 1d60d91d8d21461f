/*
 * Calls HorizonApi directly, with no screen, against a StandIn server. It checks that failures
 * come back as ApiException with a status and a code, and that a streamed chat yields ChatEvent
 * values in order. Each test signs in through devSignIn and then uses the session token for
 * account calls or the device key for the chat stream.
 */
package space.telritor.horizon

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import space.telritor.horizon.core.model.ChatMessage
import space.telritor.horizon.core.model.ChatRequest
import space.telritor.horizon.core.model.DevicePayload
import space.telritor.horizon.core.net.ApiException
import space.telritor.horizon.core.net.ChatEvent
import space.telritor.horizon.core.net.HorizonApi
import space.telritor.horizon.core.net.streamChat

/** The API client's answers and errors against the stand-in. */
class ApiTest {
    @get:Rule val standIn = StandIn()

    /**
     * This is lazy so the client is built only after the rule has started the server and set url.
     * A plain initializer runs at construction and would read url while it is still unset.
     */
    private val api by lazy { HorizonApi(Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }).apply { platformUrl = standIn.url } }

    private fun signIn(email: String) = runBlocking {
        // The device id is built from the email, so each address signs in as its own device.
        api.devSignIn(email, null, DevicePayload("dev_$email", "Phone", "Pixel", "15", "1.0.0"))
    }

    private fun stream(key: String, text: String) = runBlocking {
        api.streamChat(standIn.url, key, ChatRequest("horizon/auto", listOf(ChatMessage("user", text)))).toList()
    }

    @Test
    fun errorsCarryStatusCodeAndMessage() {
        val owner = signIn(OWNER)
        val missing = runCatching { runBlocking { api.renameKey(owner.sessionToken, "k_missing", "x") } }.exceptionOrNull() as ApiException
        assertEquals(404, missing.status)

        // The owner opens signup so the member address can sign in at all.
        runBlocking { api.adminPatchConfig(owner.sessionToken, space.telritor.horizon.core.model.AdminConfigPatch(signupOpen = true)) }
        val member = signIn("member@example.com")
        val forbidden = runCatching { runBlocking { api.adminOverview(member.sessionToken) } }.exceptionOrNull() as ApiException
        assertTrue(forbidden.isForbidden)
        assertEquals("owner_only", forbidden.code)

        // Once the device is logged out, the same token must be refused, so me fails as
        // unauthorized.
        val ended = runCatching { runBlocking { api.logout(member.sessionToken, member.device.id); api.me(member.sessionToken) } }
        assertTrue((ended.exceptionOrNull() as ApiException).isUnauthorized)
    }

    @Test
    fun streamSendsHeadersDeltasUsageAndDoneOrFailsWithItsStatus() {
        val owner = signIn(OWNER)
        val events = stream(owner.deviceKey, "hi there")
        // The third value equals the later usage's 2 in plus twice its 9 out: 2 + 18 = 20.
        assertEquals(ChatEvent.Connected("echo", "echo-1", 2L + 2 * 9), events.first())
        assertEquals("You said: hi there (1 message in this chat)", events.filterIsInstance<ChatEvent.Delta>().joinToString("") { it.text })
        assertEquals(listOf(ChatEvent.Usage(2, 9), ChatEvent.Done), events.takeLast(2))

        assertEquals(401, (stream("hz_wrong", "hi").single() as ChatEvent.Failed).status)

        // The key gets a 10-token daily limit. The first chat uses 2 in and 9 out, which is 11
        // tokens, so the second request is refused with 429, quota_exceeded and a retry delay.
        val key = runBlocking { api.createKey(owner.sessionToken, "small", 10) }
        stream(key.secret, "hi there")
        val limited = stream(key.secret, "again").single() as ChatEvent.Failed
        assertEquals(429, limited.status)
        assertEquals("quota_exceeded", limited.code)
        assertTrue((limited.retryAfterSeconds ?: 0) > 0)
    }
}
