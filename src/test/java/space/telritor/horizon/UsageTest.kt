/*
 * Checks the Usage screen after one streamed chat, its switch between the 7 and 30 day ranges, and
 * its error state with Retry. The first test creates usage by sending the sample prompt. The
 * second disables a member account through the owner's session so that the screen's request is
 * refused, then re-enables it.
 */
package space.telritor.horizon

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import space.telritor.horizon.ui.AppViewModel

/** Job 8: usage after a streamed chat, the range chips, and the error with Retry. */
@RunWith(AndroidJUnit4::class)
class UsageTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun usageShowsTodayTotalsChartAndKeysAndSwitchesRange() {
        rule.signInWithEmail(standIn)
        rule.onNodeWithText("New").performClick()
        rule.waitForText("Ask anything")
        rule.onNodeWithText("Explain this error and the likely fix").performClick()
        // The sample prompt's seven words in and fourteen out, which Usage must then show for
        // today.
        rule.waitForText("7 in · 14 out")
        rule.onNodeWithText("<").performClick()

        rule.onNodeWithText("Usage").performClick()
        rule.waitForText("/ 500k tokens")
        rule.waitForText("7 in · 14 out")
        rule.waitForText("1 requests")
        rule.waitForText("last 7 days")
        rule.waitForText("robolectric")
        // The per-key section is expected to list this single request.
        rule.waitForText("1 req")

        rule.onNodeWithText("Last 30 days").performClick()
        rule.waitForText("last 30 days")
        rule.waitForText("30 days")
    }

    @Test
    fun refusedUsageShowsTheErrorAndRetryReloads() {
        val owner = standIn.sessionFor(OWNER)
        // Opening signup lets a second address sign in as a member.
        standIn.call("PATCH", "/api/mobile/admin/config", """{"signupOpen":true}""", owner)
        rule.signInWithEmail(standIn, "member@example.com")
        val uid = (rule.activity.application as HorizonApp).container.auth.session()!!.user.uid
        // The shell loads its config once after sign-in; disabling before that shows its banner too.
        val shell = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        rule.waitUntil(10_000) { rule.waitForIdle(); shell.config.value != null }
        // Disabling the account makes the next Usage request fail with this message.
        standIn.call("POST", "/api/mobile/admin/users/$uid/status", """{"status":"disabled"}""", owner)

        rule.onNodeWithText("Usage").performClick()
        rule.waitForText("This account is disabled.")
        // Reactivating the account before Retry lets the reload succeed and brings the daily total
        // back.
        standIn.call("POST", "/api/mobile/admin/users/$uid/status", """{"status":"active"}""", owner)
        rule.onNodeWithText("Retry").performClick()
        rule.waitForNoText("This account is disabled.")
        rule.waitForText("/ 500k tokens")
    }
}
