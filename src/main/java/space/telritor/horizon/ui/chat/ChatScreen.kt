/*
 * Renders one conversation as a chat screen backed by a ChatViewModel that is created per
 * conversation id. The view model's flows supply the conversation, the loading flag, the streaming
 * flag, the error and the current model, and each new value recomposes the header, the message
 * area, the composer and the model sheet. User actions go back through send, stop, retry and
 * setModel. The draft text and the sheet's visibility are the only state the screen owns.
 */
package space.telritor.horizon.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.AliasDto
import space.telritor.horizon.core.model.ConfigResponse
import space.telritor.horizon.ui.components.ErrorBanner
import space.telritor.horizon.ui.components.LoadingState
import space.telritor.horizon.ui.components.NoticeBanner
import space.telritor.horizon.ui.components.Pill
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.bg
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel
import space.telritor.horizon.ui.theme.panel2
import space.telritor.horizon.ui.theme.text

/**
 * Shows a spinner while loading, suggestion buttons when there are no messages, and a scrolling
 * list otherwise. Below that sit the optional kill-switch and error banners and a composer whose
 * single button sends a message or stops streaming. The model picker draws its choices from
 * response, which may be null, in which case the sheet lists nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    container: AppContainer,
    session: SessionBundle,
    response: ConfigResponse?,
    conversationId: String,
    onBack: () -> Unit,
) {
    // Keying by conversationId gives each conversation its own ViewModel instance under the same
    // owner, so opening another chat does not reuse this one's state.
    val vm: ChatViewModel = viewModel(key = conversationId, factory = ChatViewModelFactory(container, session, conversationId))
    val conversation by vm.conversation.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val streaming by vm.streaming.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val model by vm.model.collectAsStateWithLifecycle()
    // rememberSaveable keeps the unsent draft across configuration changes, while plain remember
    // lets showModels reset to false when the activity is recreated.
    var draft by rememberSaveable { mutableStateOf("") }
    var showModels by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val messages = conversation?.messages.orEmpty()
    // Holds the last message's text length, which grows as streamed text is appended, so the
    // effect below re-runs on every chunk and not only when a message is added; it is null for an
    // empty list.
    val lastGrowth = messages.lastOrNull()?.content?.length
    // Follow new or growing messages only while the list is already scrolled to the bottom.
    LaunchedEffect(messages.size, lastGrowth) { if (messages.isNotEmpty() && !listState.canScrollForward) listState.animateScrollToItem(messages.lastIndex) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("<") }
            Column(Modifier.weight(1f)) {
                Text(conversation?.title ?: "Chat", style = MaterialTheme.typography.titleMedium, color = text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${messages.size} messages · this phone's key", style = MaterialTheme.typography.labelSmall, color = faint)
            }
            // Strips every "horizon/" occurrence for display only, so "horizon/fast" shows as
            // "fast"; the stored model keeps the prefix.
            TextButton(onClick = { showModels = true }) { Pill(model.replace("horizon/", ""), brand, true) }
        }
        Box(Modifier.weight(1f)) {
            // Branch order matters: loading hides everything else, and EmptyChat appears only once
            // loading has finished with no messages.
            when {
                loading -> LoadingState("Opening chat…")
                // A suggestion is sent as is and the draft is cleared, so any text the user had
                // typed is discarded.
                messages.isEmpty() -> EmptyChat { prompt -> draft = ""; vm.send(prompt) }
                else -> LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Stable id keys keep each bubble tied to its message as the list changes.
                    // LazyColumn rejects duplicate keys, so message ids must be unique.
                    items(messages, key = { it.id }) { MessageBubble(it) }
                }
            }
        }
        // imePadding lifts the composer and its banners above the software keyboard.
        Column(Modifier.fillMaxWidth().imePadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The notice appears only when response is present and killSwitch is true; a null
            // response shows no notice.
            if (response?.killSwitch == true) { NoticeBanner("Inference is paused by the owner. New answers will fail with 503."); Spacer(Modifier.height(8.dp)) }
            error?.let { ErrorBanner(it, { vm.retry() }); Spacer(Modifier.height(8.dp)) }
            Row(verticalAlignment = Alignment.Bottom) {
                // The IME action is Default and no keyboard action is handled, so the keyboard
                // never sends a message; only the button beside the field does.
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), textStyle = MaterialTheme.typography.bodyLarge, placeholder = { Text("Message") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default), maxLines = 6, shape = RoundedCornerShape(16.dp))
                Spacer(Modifier.width(8.dp))
                // While streaming, the button calls stop. Otherwise it copies the draft, clears
                // the field and sends the copy. The button is disabled when nothing is streaming
                // and the draft is blank, so blank messages cannot be sent. The local text value
                // shadows the theme colour only inside this lambda.
                FilledIconButton(onClick = { if (streaming) vm.stop() else { val text = draft; draft = ""; vm.send(text) } }, Modifier.size(48.dp), enabled = streaming || draft.isNotBlank(), colors = IconButtonDefaults.filledIconButtonColors(containerColor = if (streaming) panel2 else brand, contentColor = if (streaming) text else bg)) {
                    Icon(if (streaming) Icons.Outlined.Stop else Icons.Outlined.ArrowUpward, if (streaming) "Stop" else "Send")
                }
            }
        }
    }
    if (showModels) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showModels = false }, sheetState = sheetState, containerColor = panel) {
            // The list shows every alias first, then plain model names. Names starting with
            // "horizon/" are filtered out before take(12), so with 20 models of which 5 are
            // prefixed, 15 remain and the first 12 are shown, each wrapped as an AliasDto marked
            // "Passthrough model".
            Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                Text("Choose a model", style = MaterialTheme.typography.titleLarge, color = text); Text("Aliases stay stable while the router changes providers behind them.", style = MaterialTheme.typography.bodyMedium, color = muted); Spacer(Modifier.height(10.dp))
                (response?.aliases.orEmpty() + response?.models.orEmpty().filterNot { it.startsWith("horizon/") }.take(12).map { AliasDto(it, it, "Passthrough model") }).forEach { alias ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A blank hint falls back to showing the id, so every row has a second
                        // line.
                        Column(Modifier.weight(1f)) { Text(alias.label, style = MaterialTheme.typography.titleMedium, color = text); Text(alias.hint.ifBlank { alias.id }, style = MaterialTheme.typography.bodyMedium, color = muted) }
                        // The active model, matched by exact id, shows a check mark instead of a
                        // button. Choosing another row sets the model and closes the sheet in the
                        // same click.
                        if (model == alias.id) Icon(Icons.Outlined.Check, null, tint = brand) else TextButton(onClick = { vm.setModel(alias.id); showModels = false }) { Text("Use") }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Shows three fixed starter prompts as full-width buttons, and tapping one passes its exact text
 * to onPrompt.
 */
@Composable
private fun EmptyChat(onPrompt: (String) -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Ask anything", style = MaterialTheme.typography.headlineMedium, color = text); Spacer(Modifier.height(8.dp)); Text("Answers stream from the healthiest provider in budget. Everything stays on this phone.", style = MaterialTheme.typography.bodyMedium, color = muted); Spacer(Modifier.height(22.dp))
        listOf("Explain this error and the likely fix", "Summarise the trade-offs in three bullets", "Write a short Android snippet for a share sheet").forEach { Button(onClick = { onPrompt(it) }, Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = panel2, contentColor = text)) { Text(it, Modifier.fillMaxWidth(), fontWeight = FontWeight.Normal, style = MaterialTheme.typography.bodyMedium) } }
    }
}
