/*
 * Checks the Welcome screen and what survives a restart: the session and a half-written reply,
 * both restored by a fresh AppContainer, and an expired session refused on load. A restart is
 * simulated by building a new AppContainer on the same application and showing its HorizonRoot in
 * the running activity.
 */
package space.telritor.horizon

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import space.telritor.horizon.core.auth.AuthState
import space.telritor.horizon.core.conv.ConversationRepository
import space.telritor.horizon.ui.HorizonRoot
import space.telritor.horizon.ui.theme.HorizonTheme

/** Job 1: the app's start. Also the README's start command, against -Dhorizon.server=URL. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnWelcome() {
        rule.waitForText("Sign in with browser")
        rule.setServer(standIn)
        rule.waitForText("Sign in with email")
    }

    @Test
    fun restartRestoresTheSessionRepairsChatsAndExpiresOldSessions() {
        rule.signInWithEmail(standIn)
        val app = rule.activity.application as HorizonApp
        val session = app.container.auth.session()!!
        val chats = app.container.conversations
        // A chat whose only message is an assistant placeholder holding partial content, as a
        // stream cut off mid-reply would leave it.
        val chat = chats.newConversation("horizon/auto").let {
            it.copy(messages = listOf(ConversationRepository.assistantPlaceholder("horizon/auto").copy(content = "half")))
        }
        runBlocking { chats.save(chat) }

        // A second container reads the same stored session and chats, as a cold start would.
        val restarted = AppContainer(app)
        rule.waitUntil(10_000) { restarted.auth.state.value is AuthState.SignedIn }
        assertEquals(session, restarted.auth.session())
        // The new container is expected to mark the partial placeholder as interrupted.
        rule.waitUntil(10_000) { runBlocking { chats.get(chat.id) }!!.messages[0].status == "interrupted" }
        rule.runOnUiThread { rule.activity.setContent { HorizonTheme { HorizonRoot(restarted) } } }
        rule.waitForText("half")

        // The session is stored with an expiry one millisecond in the past, so the next container
        // must treat it as expired.
        restarted.tokenStore.save(session.copy(expiresAt = System.currentTimeMillis() - 1))
        val expired = AppContainer(app)
        rule.runOnUiThread { rule.activity.setContent { HorizonTheme { HorizonRoot(expired) } } }
        rule.waitForText("Your session expired. Sign in again.")
    }
}
