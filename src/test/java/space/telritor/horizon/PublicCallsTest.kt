/*
 * Calls an API method and a view model that no screen uses: registering a push token for this
 * device, and a new chat taking the default model from settings.
 */
package space.telritor.horizon

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import space.telritor.horizon.ui.chat.ChatViewModel

/** Job 12: the public calls that no screen makes. */
@RunWith(AndroidJUnit4::class)
class PublicCallsTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun registerFcmStoresTheTokenAndANewChatReadsTheDefaultModel() {
        rule.signInWithEmail(standIn)
        val container = (rule.activity.application as HorizonApp).container
        val session = container.auth.session()!!
        runBlocking {
            container.api.registerFcm(session.sessionToken, session.deviceId, "fcm-123")
            // The token is checked by reading this device back from the server's device list.
            val device = container.api.devices(session.sessionToken).devices.single { it.id == session.deviceId }
            assertEquals("fcm-123", device.fcmToken)
            container.settings.setDefaultModel("horizon/fast")
        }
        // No chat is saved under this id, so the view model must take its model from settings.
        val chat = ChatViewModel(container, session, "not-saved-yet")
        rule.waitUntil(10_000) { rule.waitForIdle(); chat.model.value == "horizon/fast" }
    }
}
