/*
 * Turns a chat message's raw text into Compose UI. splitFences cuts the text into prose and
 * fenced-code parts, and MessageContent renders them in order: prose goes through InlineMarkdown
 * for bold and inline-code spans, and code goes into CodeBlock with a label and a copy button.
 * MessageBubble wraps MessageContent with alignment and corner shape chosen by role. It shows a
 * placeholder while a streaming message is still empty, and once streaming ends it adds a footer
 * to non-user messages. Role and status are compared as plain strings.
 */
package space.telritor.horizon.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.telritor.horizon.core.model.Message
import space.telritor.horizon.ui.components.formatCost
import space.telritor.horizon.ui.components.timeAgo
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.line
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel
import space.telritor.horizon.ui.theme.panel2
import space.telritor.horizon.ui.theme.red
import space.telritor.horizon.ui.theme.text

/** A piece of message content: prose or a fenced code block. */
private sealed interface Part {
    data class Prose(val text: String) : Part
    data class Code(val language: String, val code: String) : Part
}

/**
 * Walks the fence matches left to right. The gap before each match becomes prose, and each match
 * becomes a code part, so the parts keep the order of the text.
 */
private fun splitFences(text: String): List<Part> {
    val parts = mutableListOf<Part>()
    // Group 1 is the rest of the opening fence line, used as the language; a fence opened and
    // closed on one line has none. The body ends at the closing fence or at the end of the text,
    // so a block still open while streaming already renders as code. For example, "a ```kt\nx"
    // gives Prose("a ") and Code("kt", "x").
    val fence = Regex("```(?:([^\\n`]*)\\n)?([\\s\\S]*?)(```|$)")
    // Index just past the previous match. Text from here to the next match start is prose.
    var last = 0
    for (m in fence.findAll(text)) {
        if (m.range.first > last) parts.add(Part.Prose(text.substring(last, m.range.first)))
        // trimEnd drops the newline before the closing fence. The language is trimmed, so "``` kt
        // " yields "kt".
        parts.add(Part.Code(m.groupValues[1].trim(), m.groupValues[2].trimEnd()))
        // range.last is inclusive, hence the +1.
        last = m.range.last + 1
    }
    if (last < text.length) parts.add(Part.Prose(text.substring(last)))
    // Only reached when nothing was added, which means empty text. The caller therefore always
    // gets at least one part.
    if (parts.isEmpty()) return listOf(Part.Prose(text))
    return parts
}

/** Renders message content: prose (bold + inline code highlighted) and code blocks with a
 *  language label and copy button. */
@Composable
fun MessageContent(text: String, streaming: Boolean, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // The text is re-split on every recomposition, so streamed text that grows is re-parsed
        // from the start each time.
        val parts = splitFences(text)
        parts.forEach { part ->
            when (part) {
                is Part.Prose -> if (part.text.isNotBlank()) InlineMarkdown(part.text)
                is Part.Code -> {
                    // Spacing above and below each code block, separating it from the surrounding
                    // prose.
                    Spacer(Modifier.height(6.dp))
                    CodeBlock(part.language, part.code)
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
        // While streaming, a cursor glyph follows the last part.
        if (streaming) {
            Text("▍", color = brand, fontSize = 15.sp, lineHeight = 20.sp)
        }
    }
}

/** Prose with `**bold**` and `` `code` `` rendered inline; line breaks preserved. */
@Composable
private fun InlineMarkdown(markdown: String) {
    // Bold needs at least one non-asterisk character between the pairs, and inline code needs at
    // least one non-backtick, so "****" and "``" stay literal. For example, "use `x` and **y**"
    // yields "use ", code "x", " and ", bold "y".
    val pattern = Regex("(\\*\\*[^*]+\\*\\*|`[^`]+`)")
    val annotated = buildAnnotatedString {
        var last = 0
        for (m in pattern.findAll(markdown)) {
            if (m.range.first > last) append(markdown.substring(last, m.range.first))
            val token = m.value
            if (token.startsWith("**")) {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = text)) {
                    // Strips exactly one "**" from each end, leaving the inner text.
                    append(token.removeSurrounding("**"))
                }
            } else {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = panel2, color = mint)) {
                    // The pattern allows no inner backticks, so trimming only removes the two
                    // delimiters.
                    append(token.trim('`'))
                }
            }
            last = m.range.last + 1
        }
        // Appends any plain text after the last match.
        if (last < markdown.length) append(markdown.substring(last))
    }
    // Base color for unstyled text; the bold and code spans set their own.
    Text(annotated, style = MaterialTheme.typography.bodyLarge, color = text)
}

/**
 * Header row with the language label and copy button, then the code body.
 */
@Composable
private fun CodeBlock(language: String, code: String) {
    // Read during composition so the click lambda can use it later.
    val clipboard = LocalClipboardManager.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = panel2,
        border = BorderStroke(1.dp, line),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the remaining width, which pushes the copy button to the end. A
                // blank language shows "code".
                Text(
                    language.ifBlank { "code" },
                    style = MaterialTheme.typography.labelSmall,
                    color = faint,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                // Copies only the code body, without fences or the label.
                IconButton(onClick = { clipboard.setText(AnnotatedString(code)) }, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy code", modifier = Modifier.size(14.dp), tint = muted)
                }
            }
            // Horizontal scroll keeps long lines unwrapped. Each block remembers its own scroll
            // position.
            Text(
                code,
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                color = text,
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            )
        }
    }
}

/** A chat bubble: user = brand tint, assistant = panel. */
@Composable
fun MessageBubble(message: Message) {
    // Any role other than "user" renders as the assistant style.
    val isUser = message.role == "user"
    // User bubbles sit at the end at 86% width, while others take the full width. The corner
    // toward the speaker's side is 4dp.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier
                .fillMaxWidth(if (isUser) 0.86f else 1f)
                .background(
                    color = if (isUser) brand.copy(alpha = 0.13f) else panel,
                    shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = if (isUser) 14.dp else 4.dp, bottomEnd = if (isUser) 4.dp else 14.dp),
                )
                .padding(horizontal = 13.dp, vertical = 10.dp),
        ) {
            // The placeholder shows until the first non-blank content arrives. After that the
            // content renders with the streaming cursor.
            if (message.content.isBlank() && message.status == "streaming") {
                Text("Thinking…", color = muted, style = MaterialTheme.typography.bodyMedium)
            } else {
                MessageContent(text = message.content, streaming = message.status == "streaming")
            }
            // The footer only appears for non-user messages that have finished streaming.
            if (!isUser && message.status != "streaming") {
                Spacer(Modifier.height(7.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Status takes precedence: "failed", then "interrupted". Token counts appear
                    // only when tokensOut is above zero.
                    if (message.status == "failed") {
                        Text("failed", style = MaterialTheme.typography.labelSmall, color = red)
                    } else if (message.status == "interrupted") {
                        Text("stopped", style = MaterialTheme.typography.labelSmall, color = muted)
                    } else if (message.tokensOut > 0) {
                        Text("${message.tokensIn} in · ${message.tokensOut} out", style = MaterialTheme.typography.labelSmall, color = faint, fontFamily = FontFamily.Monospace)
                        // Cost is omitted when costMicro is zero or less.
                        if (message.costMicro > 0) Text(formatCost(message.costMicro), style = MaterialTheme.typography.labelSmall, color = faint, fontFamily = FontFamily.Monospace)
                    }
                    // replace removes every "horizon/" occurrence, not just a prefix. A null model
                    // shows nothing.
                    message.model?.let { Text(it.replace("horizon/", ""), style = MaterialTheme.typography.labelSmall, color = faint) }
                    // The relative age always ends the footer, whatever the status.
                    Text(timeAgo(message.createdAt), style = MaterialTheme.typography.labelSmall, color = faint)
                }
            }
        }
    }
}
