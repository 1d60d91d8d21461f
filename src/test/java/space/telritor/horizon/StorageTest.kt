/*
 * Checks what the app keeps on the device, with no UI: chat files in ConversationRepository, the
 * session in TokenStore and values in SettingsStore. Each test builds its store directly on the
 * test application context and reads back what it wrote. The cases cover list order and previews,
 * skipping unreadable files, repairing cut-off replies, save order under concurrency, and
 * fallbacks for bad stored values.
 */
package space.telritor.horizon

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import space.telritor.horizon.core.auth.TokenStore
import space.telritor.horizon.core.conv.ConversationRepository
import space.telritor.horizon.core.model.Message
import space.telritor.horizon.core.settings.SettingsStore

/** The rules of what the app keeps on the device: chats, the session and the settings. */
@RunWith(AndroidJUnit4::class)
class StorageTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The id joins role, content hash and status, so the messages in one test get different ids.
     */
    private fun message(role: String, content: String, status: String = "done") =
        Message(id = role + content.hashCode() + status, role = role, content = content, createdAt = 1, status = status)

    @Test
    fun chatListIsNewestFirstWithAPreviewAndSkipsUnreadableFiles() = runBlocking {
        val repo = ConversationRepository(context, json)
        val old = repo.newConversation("horizon/auto").copy(updatedAt = 1, messages = listOf(message("user", "only the user")))
        val new = repo.newConversation("horizon/fast").copy(
            updatedAt = 2,
            messages = listOf(message("assistant", "line one\n" + "x".repeat(200)), message("user", "later question")),
        )
        repo.save(old)
        repo.save(new)
        // Written straight into the conversations folder so that list and get meet a file that is
        // not valid JSON.
        File(context.filesDir, "conversations/broken.json").writeText("{not json")

        val list = repo.list()
        // The chat with the higher updatedAt comes first.
        assertEquals(listOf(new.id, old.id), list.map { it.id })
        // The preview comes from the first message, with the newline turned into a space and the
        // text cut to 90 characters. The later user message is not used.
        assertEquals(("line one " + "x".repeat(200)).take(90), list[0].preview)
        assertEquals("only the user", list[1].preview)
        assertNull(repo.get("broken"))
        // Deleting an unknown id is expected to return without an error.
        repo.delete("missing")
    }

    @Test
    fun repairMarksEmptyStreamingRepliesFailedAndPartialOnesInterrupted() = runBlocking {
        val repo = ConversationRepository(context, json)
        val chat = repo.newConversation("horizon/auto").copy(
            messages = listOf(message("assistant", "", "streaming"), message("assistant", "half", "streaming"), message("user", "q")),
        )
        repo.save(chat)
        repo.repairInterrupted()
        // The empty streaming reply becomes failed, the partial one becomes interrupted, and the
        // user message keeps done.
        assertEquals(listOf("failed", "interrupted", "done"), repo.get(chat.id)!!.messages.map { it.status })
    }

    @Test
    fun savesStartedInOrderLandInOrder() = runBlocking {
        // A chat reply's last save must win over the ones started before it.
        val repo = ConversationRepository(context, json)
        val chat = repo.newConversation("horizon/auto")
        (1..20).map { launch { repo.save(chat.copy(title = "save $it")) } }.joinAll()
        assertEquals("save 20", repo.get(chat.id)!!.title)
    }

    @Test
    fun unreadableSessionLoadsAsNoneAndSettingsFallBack() = runBlocking {
        context.getSharedPreferences("horizon_session", Context.MODE_PRIVATE).edit().putString("bundle", "{broken").commit()
        assertNull(TokenStore(context, json).load())

        val settings = SettingsStore(context)
        // A blank address must fall back to the default.
        settings.setPlatformUrl("   ")
        assertEquals("https://platform.example", settings.platformUrl.first())
        val id = settings.deviceId()
        // The device id is created once and is the same on every later call.
        assertEquals(id, settings.deviceId())
    }
}
