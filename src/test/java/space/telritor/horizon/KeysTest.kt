/*
 * Works the Keys screen through the UI: creating, renaming, rotating and revoking an API key, and
 * revoking another device. Typing into dialog fields needs DialogLayouts registered with Espresso
 * for the whole test, so setup adds it and teardown removes it. The secret of a new or rotated key
 * is read back from the clipboard after the dialog's copy button.
 */
package space.telritor.horizon

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.espresso.IdlingRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 9: keys and devices. */
@RunWith(AndroidJUnit4::class)
class KeysTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Registered before each test so that fields typed into inside a dialog get laid out under
     * Robolectric.
     */
    @Before fun typeIntoDialogs() { IdlingRegistry.getInstance().register(DialogLayouts) }

    /**
     * Unregistering keeps the idling resource from carrying over into other test classes.
     */
    @After fun stopTypingIntoDialogs() { IdlingRegistry.getInstance().unregister(DialogLayouts) }

    /**
     * Matches only nodes inside a dialog, so a label that also appears on the screen behind the
     * dialog is not picked up.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun clipboardText() =
        (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun createRenameRotateAndRevokeAKey() {
        rule.signInWithEmail(standIn)
        rule.onNodeWithText("Keys").performClick()
        rule.waitForText("paired phone")

        rule.onNodeWithText("Create key").performClick()
        inDialog("Name").performTextInput("laptop")
        inDialog("Daily tokens").performTextInput("25000")
        inDialog("Create").performClick()
        rule.waitForText("New API key")
        inDialog("Copy and close").performClick()
        val secret = clipboardText()
        assertTrue(secret, secret.startsWith("hz_"))
        rule.waitForText("laptop")
        // The daily limit of 25000 tokens is shown in compact form as 25k.
        rule.waitForText("25k/day")

        // Index 1 takes the second Rename button, leaving the first listed key untouched.
        rule.onAllNodesWithText("Rename")[1].performClick()
        // The rename field is found by its current text, laptop, and replaced.
        inDialog("laptop").performTextReplacement("desk")
        inDialog("Rename").performClick()
        rule.waitForText("desk")

        rule.onNodeWithText("Rotate").performClick()
        rule.waitForText("New API key")
        inDialog("Copy and close").performClick()
        // Rotation must issue a secret different from the one created above.
        assertNotEquals(secret, clipboardText())

        rule.waitForText("Revoke")
        rule.onNodeWithText("Revoke").performClick()
        inDialog("Revoke").performClick()
        rule.waitForText("revoked")
        // A revoked key no longer offers Rotate.
        rule.waitForNoText("Rotate")
    }

    @Test
    fun revokeDeviceRevokesAnotherDevicesKey() {
        // Signing in as another device first gives the account two devices, hence two Revoke
        // device buttons.
        standIn.sessionFor(OWNER)
        rule.signInWithEmail(standIn)
        rule.onNodeWithText("Keys").performClick()
        rule.waitForText("Other")
        assertEquals(2, rule.onAllNodesWithText("Revoke device").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("Revoke device")[0].performClick()
        inDialog("Revoke device").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Revoke device").fetchSemanticsNodes().size == 1 }
        val devices = standIn.call("GET", "/api/mobile/devices", token = (rule.activity.application as HorizonApp).container.auth.session()!!.sessionToken).second
        // The pattern stops at the first closing brace, so the revoked flag must sit in the same
        // device object as the name Other.
        assertTrue(devices, Regex("\"name\":\"Other\"[^}]*\"revoked\":true").containsMatchIn(devices))
    }
}
