package space.telritor.horizon

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3 and 4: the server address, pairing and email sign-in on the Welcome screen. */
@RunWith(AndroidJUnit4::class)
class WelcomeTest {
    @get:Rule val standIn = StandIn("--pair-ttl", "5")
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun startPairing(): String {
        rule.setServer(standIn)
        rule.onNodeWithText("Sign in with browser").performScrollTo().performClick()
        rule.waitForText("PAIRING CODE")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val url = intent.dataString!!
        assertTrue(url, url.startsWith(standIn.url + "/pair?code="))
        return url.substringAfter("code=")
    }

    @Test
    fun pairingApprovedOnTheStandInsPageSignsIn() {
        val code = startPairing()
        rule.onNodeWithText(code).performScrollTo()
        rule.onNodeWithText("Copy code").performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())

        val (status, _) = standIn.call("POST", "/pair", "code=$code&email=$OWNER", form = true)
        assertEquals(200, status)
        rule.waitForText("New")
        assertEquals(OWNER, (rule.activity.application as HorizonApp).container.auth.session()!!.user.email)
    }

    @Test
    fun cancelReturnsToStartAndAnExpiredCodeShowsItsError() {
        startPairing()
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        rule.waitForNoText("PAIRING CODE")
        rule.onNodeWithText("Sign in with browser").assertExists()
        rule.waitForIdle()
        rule.onNodeWithText("The coroutine scope left the composition").assertDoesNotExist()

        rule.onNodeWithText("Sign in with browser").performScrollTo().performClick()
        rule.waitForText("PAIRING CODE")
        rule.waitForText("The pairing code expired. Start again.", 20_000)
        rule.onNodeWithText("Sign in with browser").assertExists()
    }

    @Test
    fun emailSignInNeedsAnEmailAndAnInvite() {
        rule.setServer(standIn)
        rule.onNodeWithText("Sign in with email").performScrollTo().performClick()
        rule.waitForText("Enter an email first.")

        rule.onNodeWithText("Email").performScrollTo().performTextInput("stranger@example.com")
        rule.onNodeWithText("Sign in with email").performScrollTo().performClick()
        rule.waitForNoText("Enter an email first.")
        rule.waitForText("This email is not invited. Ask the owner for an invite.")
    }

    @Test
    fun emailSignInAtAnAddressEndingInASlashSignsIn() {
        rule.signInWithEmail(standIn, address = standIn.url + "/")
        assertEquals(standIn.url, (rule.activity.application as HorizonApp).container.api.platformUrl)
    }
}
