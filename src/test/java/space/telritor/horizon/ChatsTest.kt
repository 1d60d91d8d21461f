/*
 * Drives the chat list and chat screen through the UI, signed in by email against a StandIn server
 * that echoes the prompt back. The UI steps assert on screen text. lastReply and storedReply read
 * the ConversationRepository directly, because saving can lag behind the screen. The cases are a
 * sample prompt with its token counts, a model switch, stopping and leaving mid-stream, a kill
 * switch followed by Retry, and copying code from a reply.
 */
package space.telritor.horizon

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import space.telritor.horizon.core.model.Message

/** Jobs 6 and 7: the chat list and a streamed chat against the stand-in's gateway. */
@RunWith(AndroidJUnit4::class)
class ChatsTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so the container is read from the activity's application only when a test
     * uses it, after the rule has launched the activity.
     */
    private val container get() = (rule.activity.application as HorizonApp).container

    private fun newChat() {
        rule.onNodeWithText("New").performClick()
        rule.waitForText("Ask anything")
    }

    private fun send(text: String) {
        rule.onNodeWithText("Message").performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Takes the first chat in the list, which is expected to be the newest, and returns its last
     * message, the assistant reply.
     */
    private fun lastReply() = runBlocking { container.conversations.list() }.first().let { summary ->
        runBlocking { container.conversations.get(summary.id) }!!.messages.last()
    }

    /** Waits until the stored reply has [status]: the chat saves it after the screen shows it. */
    private fun storedReply(status: String): Message {
        // Calling waitForIdle inside the condition lets pending UI work and saves run before each
        // repository read.
        rule.waitUntil(10_000) { rule.waitForIdle(); lastReply().status == status }
        return lastReply()
    }

    @Test
    fun newChatStreamsASamplePromptAndIsListedUntilDeleted() {
        rule.signInWithEmail(standIn)
        rule.waitForText("No chats yet")
        newChat()
        rule.onNodeWithText("Explain this error and the likely fix").performClick()
        rule.waitForText("You said: Explain this error and the likely fix (1 message in this chat)")
        // The " in · " fragment is part of the token line under a finished reply, so this waits
        // for usage to arrive.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(" in · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val reply = storedReply("done")
        // The expected counts match the word counts: seven words in the prompt and fourteen in the
        // echoed reply.
        assertEquals(7, reply.tokensIn)
        assertEquals(14, reply.tokensOut)
        assertEquals("echo", reply.provider)

        rule.onNodeWithText("<").performClick()
        rule.waitForText("Explain this error and the likely fix")
        rule.waitForText("You said: Explain this error and the likely fix (1 message in this chat)")
        rule.onNodeWithContentDescription("Delete").performClick()
        // Confirms inside the dialog; requiring a dialog ancestor tells its Delete button apart
        // from anything else labelled Delete.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("No chats yet")
    }

    @Test
    fun modelSheetSwitchesTheModelOfTheNextRequest() {
        rule.signInWithEmail(standIn)
        newChat()
        rule.onNodeWithText("auto").performClick()
        rule.waitForText("Choose a model")
        // The first Use button picks the first model in the sheet, which the following waits
        // expect to be the fast one.
        rule.onAllNodesWithText("Use")[0].performClick()
        rule.waitForText("fast")
        send("one two three")
        // With this model the reply is the prompt's words reversed, so three words go in and three
        // come out, from reverse-1.
        rule.waitForText("three two one")
        rule.waitForText("3 in · 3 out")
        rule.waitForText("reverse-1")
        rule.waitUntil(10_000) { runBlocking { container.conversations.list() }.first().model == "horizon/fast" }
    }

    @Test
    fun stopLeavesTheReplyStopped() {
        rule.signInWithEmail(standIn)
        newChat()
        // Four hundred words make a long reply, so Stop can be pressed while the reply is still
        // streaming.
        send((1..400).joinToString(" ") { "word$it" })
        rule.waitUntil(10_000) { rule.onAllNodesWithText("You said:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Stop").performClick()
        rule.waitForText("stopped")
        storedReply("interrupted")

        // Leaving the chat mid-stream still saves the reply as interrupted.
        send((1..400).joinToString(" ") { "again$it" })
        rule.waitUntil(10_000) { rule.onAllNodesWithText("You said: again1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("<").performClick()
        storedReply("interrupted")
    }

    @Test
    fun killSwitchFailsWith503AndRetryStreamsOnceItIsOff() {
        // The owner session comes from a separate sign-in, so the config change is made from
        // another device before the app signs in.
        val owner = standIn.sessionFor(OWNER)
        standIn.call("PATCH", "/api/mobile/admin/config", """{"killSwitch":true}""", owner)
        rule.signInWithEmail(standIn)
        newChat()
        rule.waitForText("Inference is paused by the owner. New answers will fail with 503.")
        send("hello")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
        storedReply("failed")

        standIn.call("PATCH", "/api/mobile/admin/config", """{"killSwitch":false}""", owner)
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("You said: hello (1 message in this chat)")
    }

    @Test
    fun codeBlockInAReplyCopiesItsCode() {
        rule.signInWithEmail(standIn)
        newChat()
        send("```kt\nval x = 1\n```")
        // One Copy code button belongs to the block in the sent message and one to the echoed
        // reply. The second wait makes sure the reply has finished before index 1 is clicked.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Copy code").fetchSemanticsNodes().size == 2 }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("(1 message in this chat)", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Copy code")[1].performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("val x = 1", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
