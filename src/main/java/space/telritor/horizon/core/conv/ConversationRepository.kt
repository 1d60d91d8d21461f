/*
 * Keeps each chat conversation as its own JSON file in a conversations folder under the app's
 * files directory, and creates new conversations and messages. Every method that touches that
 * folder takes the same mutex, so no method sees another's write half done. Saves also run on a
 * single-thread IO view, so they finish in the order they were called. Files that are missing or
 * fail to parse are treated as absent.
 */
package space.telritor.horizon.core.conv

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import space.telritor.horizon.core.model.Conversation
import space.telritor.horizon.core.model.ConversationSummary
import space.telritor.horizon.core.model.Message

/**
 * File-backed conversation store: one JSON file per conversation in the app's filesDir.
 *
 * Concurrency: a single Mutex serializes reads/writes. Saves go through a temp file
 * that is then renamed over the target.
 */
class ConversationRepository(context: Context, private val json: Json) {

    private val dir = File(context.filesDir, "conversations").apply { mkdirs() }
    private val mutex = Mutex()
    // One IO thread at a time, so saves land in the order they were started.
    private val saves = Dispatchers.IO.limitedParallelism(1)

    /**
     * Only builds the object in memory; nothing is written until save is called with it.
     */
    fun newConversation(model: String): Conversation {
        val now = System.currentTimeMillis()
        return Conversation(
            id = UUID.randomUUID().toString(),
            title = "New chat",
            model = model,
            createdAt = now,
            updatedAt = now,
        )
    }

    suspend fun list(): List<ConversationSummary> = withContext(Dispatchers.IO) {
        mutex.withLock {
            dir.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".json") }
                ?.mapNotNull { read(it) }
                ?.sortedByDescending { it.updatedAt }
                ?.map {
                    // The preview prefers the latest assistant reply and falls back to the latest
                    // message of any role, so a chat holding only one user message shows that
                    // message. Newlines become spaces and the text is cut to 90 characters; a chat
                    // with no messages gets an empty preview.
                    val lastMessage = it.messages.lastOrNull { message -> message.role == "assistant" }
                        ?: it.messages.lastOrNull()
                    ConversationSummary(
                        id = it.id,
                        title = it.title,
                        model = it.model,
                        updatedAt = it.updatedAt,
                        messageCount = it.messages.size,
                        preview = lastMessage?.content?.replace('\n', ' ')?.take(90).orEmpty(),
                    )
                }
                ?: emptyList()
        }
    }

    /**
     * Returns null both when no file exists for the id and when its contents cannot be decoded.
     */
    suspend fun get(id: String): Conversation? = withContext(Dispatchers.IO) {
        mutex.withLock { read(fileFor(id)) }
    }

    suspend fun save(conversation: Conversation) = withContext(saves) {
        mutex.withLock {
            val target = fileFor(conversation.id)
            // The temp file shares the id but ends in .tmp, so the .json filters in list and
            // repairInterrupted skip it.
            val tmp = File(dir, "${conversation.id}.tmp")
            tmp.writeText(json.encodeToString(Conversation.serializer(), conversation))
            // File.renameTo can fail if the destination exists, so the old file is removed first.
            // The mutex keeps list and get from seeing the moment when no .json file exists.
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) {
                // If the rename fails, copy the temp file's contents over instead.
                target.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock { fileFor(id).delete() }
        Unit
    }

    /** Marks messages still in the streaming state as failed (if empty) or interrupted. */
    suspend fun repairInterrupted() = withContext(Dispatchers.IO) {
        mutex.withLock {
            dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }?.forEach { file ->
                val conversation = read(file) ?: return@forEach
                // Conversations with no streaming message are skipped, so their files are not
                // rewritten.
                if (conversation.messages.none { it.status == "streaming" }) return@forEach
                val repaired = conversation.copy(
                    messages = conversation.messages.map { message ->
                        if (message.status != "streaming") message
                        else message.copy(
                            status = if (message.content.isBlank()) "failed"
                            else "interrupted",
                        )
                    },
                )
                file.writeText(json.encodeToString(Conversation.serializer(), repaired))
            }
        }
        Unit
    }

    private fun fileFor(id: String) = File(dir, "$id.json")

    /**
     * runCatching turns read errors and decode errors into null, which list and repairInterrupted
     * then skip.
     */
    private fun read(file: File): Conversation? {
        if (!file.exists()) return null
        return runCatching { json.decodeFromString(Conversation.serializer(), file.readText()) }.getOrNull()
    }

    companion object {
        fun userMessage(content: String) = Message(
            id = UUID.randomUUID().toString(),
            role = "user",
            content = content,
            createdAt = System.currentTimeMillis(),
            status = "done",
        )

        /**
         * Starts empty and streaming; if it is never filled, repairInterrupted marks it failed.
         */
        fun assistantPlaceholder(model: String) = Message(
            id = UUID.randomUUID().toString(),
            role = "assistant",
            content = "",
            createdAt = System.currentTimeMillis(),
            status = "streaming",
            model = model,
        )
    }
}
