/*
 * Checks the More tab: account and device details, the copy and docs icon buttons, changing the
 * server address, and signing out. The icon buttons carry no text, so clickIcon finds clickable
 * nodes without text and picks one by its screen order. What each icon did is read back from the
 * clipboard or from the intent Robolectric records. Signing out is checked on the server as well
 * as on screen.
 */
package space.telritor.horizon

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 10 (and job 2's later change of the server address): the More tab. */
@RunWith(AndroidJUnit4::class)
class MoreTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = (rule.activity.application as HorizonApp).container

    /** The icon buttons without text, in order: copy device id, API docs, copy gateway URL. */
    private fun clickIcon(index: Int) =
        rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[index].performScrollTo().performClick()

    private fun clipboardText() =
        (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun moreShowsAccountAndDeviceCopiesOpensDocsAndChangesTheServer() {
        rule.signInWithEmail(standIn)
        // Read now so the device name and id can be compared with what the screen shows and
        // copies.
        val session = container.auth.session()!!
        rule.onNodeWithText("More").performClick()
        rule.waitForText(OWNER)
        rule.waitForText("Owner")
        rule.waitForText(session.deviceName)

        clickIcon(0)
        assertEquals(session.deviceId, clipboardText())
        clickIcon(2)
        assertEquals(standIn.url, clipboardText())
        clickIcon(1)
        // Robolectric records the started activity instead of opening it, so the intent's data
        // holds the docs link. The docs path is then fetched directly to confirm the server
        // answers it.
        assertEquals(standIn.url + "/docs", shadowOf(rule.activity).nextStartedActivity.dataString)
        assertEquals(200, standIn.call("GET", "/docs").first)

        rule.onNodeWithText("Change").performScrollTo().performClick()
        // This succeeds only if the address field is the one editable node on screen at this
        // point.
        rule.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1:9")
        rule.onNodeWithText("Save address").performClick()
        // Only the live client's platformUrl is checked, so the new address needs no server behind
        // it.
        rule.waitUntil(10_000) { rule.waitForIdle(); container.api.platformUrl == "http://127.0.0.1:9" }
        rule.waitForText("http://127.0.0.1:9")
    }

    @Test
    fun signOutAsksThenEndsTheSessionOnTheServer() {
        rule.signInWithEmail(standIn)
        val token = container.auth.session()!!.sessionToken
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Sign in with browser")
        // The old token is refused by the server, so signing out ended the session there and not
        // only on the phone.
        assertEquals(401, standIn.call("GET", "/api/mobile/me", token = token).first)
    }
}
