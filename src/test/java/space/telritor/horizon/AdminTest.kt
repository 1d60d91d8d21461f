/*
 * Runs MainActivity under a StandIn rule and drives the owner's control plane through the UI,
 * checking each effect with direct calls. The owner test pauses and resumes inference and compares
 * chat status codes, opens signup and saves invites checked against the admin config body, runs a
 * probe, disables and re-enables a member while that member's session request fails with 403, and
 * finds the audit entries. The member test finds no control plane entry under More and sees "Owner
 * only" when AdminScreen is shown directly.
 */
package space.telritor.horizon

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import space.telritor.horizon.ui.more.AdminScreen
import space.telritor.horizon.ui.theme.HorizonTheme

/** Job 11: the owner's control plane. */
@RunWith(AndroidJUnit4::class)
class AdminTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the container is read from the activity at each use rather than at
     * construction.
     */
    private val container get() = (rule.activity.application as HorizonApp).container

    /** The switches, in order: kill switch, open signup. */
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /**
     * Sends a chat request with the session's deviceKey and keeps only the first element of the
     * result, the status code.
     */
    private fun chat(): Int = standIn.call(
        "POST", "/v1/chat/completions", """{"model":"horizon/auto","messages":[{"role":"user","content":"hi"}]}""",
        container.auth.session()!!.deviceKey,
    ).first

    /**
     * Uses the sessionToken and keeps the second element, the body text, which the owner test
     * searches for config values.
     */
    private fun adminConfig() = standIn.call("GET", "/api/mobile/admin/config", token = container.auth.session()!!.sessionToken).second

    /** Scrolls the control plane to [text], waiting until a refresh brings it. */
    private fun scrollTo(text: String) = rule.waitUntil(10_000) {
        // runCatching turns a failed scroll into false, so waitUntil keeps retrying until a
        // refresh brings the text or 10 s pass.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun ownerPausesInferenceOpensSignupInvitesProbesDisablesAMemberAndSeesTheAudit() {
        rule.signInWithEmail(standIn)
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Open control plane").performScrollTo().performClick()
        rule.waitForText("ever issued")
        rule.waitForText("Live")

        toggle(0)
        // Requiring a dialog ancestor picks the dialog's confirm button rather than any other node
        // with the same text.
        rule.onNode(hasText("Pause inference") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Paused")
        // While paused a chat returns 503; after the switch is turned back it returns 200.
        assertEquals(503, chat())
        toggle(0)
        rule.waitForText("Live")
        assertEquals(200, chat())

        toggle(1)
        // Waits on the config body from the server rather than the UI, so the test checks that the
        // toggle actually reached it.
        rule.waitUntil(10_000) { adminConfig().contains("\"signupOpen\":true") }
        rule.onNodeWithText("Emails, comma-separated").performScrollTo().performTextInput("member@example.com")
        rule.onNodeWithText("Save invites").performClick()
        rule.waitUntil(10_000) { adminConfig().contains("\"invites\":\"member@example.com\"") }

        rule.onNodeWithText("Probe").performScrollTo().performClick()
        rule.waitForText("Probed 2 providers, 2 up.")

        standIn.sessionFor("member@example.com")
        rule.onNodeWithText("Refresh").performClick()
        rule.waitForText("Disable")
        // Once the member appears after Refresh, pressing Disable swaps the button to Enable.
        rule.onNodeWithText("Disable").performScrollTo().performClick()
        rule.waitForText("Enable")
        scrollTo("Account disabled.")
        // A session request for the disabled member's email must be refused with 403.
        assertEquals(403, standIn.call("POST", "/api/mobile/auth/session", """{"email":"member@example.com","device":{"id":"d2","name":"n","model":"m","android":"15","appVersion":"1"}}""").first)
        rule.onNodeWithText("Enable").performScrollTo().performClick()
        rule.waitForText("Disable")
        scrollTo("Account re-enabled.")

        // After a refresh each audit entry is found by scrolling: user.status, config.update, then
        // admin.probe.
        rule.onNodeWithText("Refresh").performScrollTo().performClick()
        scrollTo("user.status")
        scrollTo("config.update")
        scrollTo("admin.probe")
    }

    @Test
    fun memberSeesOwnerOnly() {
        // Signup is turned on through the admin config endpoint with a session for OWNER before
        // the member signs in.
        standIn.call("PATCH", "/api/mobile/admin/config", """{"signupOpen":true}""", standIn.sessionFor(OWNER))
        rule.signInWithEmail(standIn, "member@example.com")
        rule.onNodeWithText("More").performClick()
        rule.waitForText("Member")
        // An empty node list proves the entry is not drawn at all for a member.
        assertTrue(rule.onAllNodesWithText("Open control plane").fetchSemanticsNodes().isEmpty())
        val session = container.auth.session()!!
        // Replacing the content on the UI thread shows AdminScreen with the member's session,
        // bypassing the More screen's check.
        rule.runOnUiThread { rule.activity.setContent { HorizonTheme { AdminScreen(container, session) {} } } }
        rule.waitForText("Owner only")
    }
}
