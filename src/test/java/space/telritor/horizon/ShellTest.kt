/*
 * Walks the bottom bar of the signed-in shell, checking each tab by a line of its own text. It
 * also checks that a logout done on the server makes the app's next call sign it out.
 */
package space.telritor.horizon

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 5: the signed-in shell, its bottom bar and a 401 signing out. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachTabOpensItsScreen() {
        rule.signInWithEmail(standIn)
        rule.onNodeWithText("Usage").performClick()
        rule.waitForText("Today, the last week, and what each key spent.")
        rule.onNodeWithText("Keys").performClick()
        rule.waitForText("A key is a bearer token. The secret is shown once.")
        rule.onNodeWithText("More").performClick()
        rule.waitForText("Account, device and the way out.")
        // The control plane screen is opened from More and left with Back, which must lead back to
        // More.
        rule.onNodeWithText("Open control plane").performScrollTo().performClick()
        rule.waitForText("ever issued")
        rule.onNodeWithText("Back").performClick()
        rule.waitForText("Account, device and the way out.")
        rule.onNodeWithText("Chats").performClick()
        rule.waitForText("Each answer is billed to this phone's key.")
    }

    @Test
    fun unauthorizedAnswerSignsOut() {
        rule.signInWithEmail(standIn)
        val session = (rule.activity.application as HorizonApp).container.auth.session()!!
        // Logs the device out on the server without the app knowing, so the token the app still
        // holds is refused on its next call.
        standIn.call("POST", "/api/mobile/auth/logout", """{"deviceId":"${session.deviceId}"}""", session.sessionToken)
        // Opening Usage makes an API call, and its 401 is expected to sign the app out with this
        // message.
        rule.onNodeWithText("Usage").performClick()
        rule.waitForText("Session expired. Sign in again.")
    }
}
