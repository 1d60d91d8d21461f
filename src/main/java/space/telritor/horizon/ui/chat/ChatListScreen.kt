/*
 * Shows the user's chats as a list and lets them start, open or delete a conversation. A view
 * model built by a factory from the container exposes item and loading flows, which the screen
 * collects in a lifecycle-aware way, and the screen asks it to refresh once on entering
 * composition. Creating a chat passes a model id and the onOpen callback to the view model.
 * Deletion first goes through a confirmation dialog driven by local state. A private row
 * composable draws each conversation and only reports clicks back up to the list.
 */
package space.telritor.horizon.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.ConfigResponse
import space.telritor.horizon.core.model.ConversationSummary
import space.telritor.horizon.ui.components.ConfirmDialog
import space.telritor.horizon.ui.components.EmptyState
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.LoadingState
import space.telritor.horizon.ui.components.PageHeader
import space.telritor.horizon.ui.components.Pill
import space.telritor.horizon.ui.components.timeAgo
import space.telritor.horizon.ui.theme.bg
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.text

@Composable
fun ChatListScreen(
    container: AppContainer,
    session: SessionBundle,
    config: ConfigResponse?,
    onOpen: (String) -> Unit,
) {
    // viewModel() returns the instance already stored for the current owner, so the factory is
    // used only the first time and the same view model survives recomposition and configuration
    // changes.
    val vm: ChatListViewModel = viewModel(factory = ChatListViewModelFactory(container))
    val conversations by vm.items.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // A non-null value means the delete dialog is showing for that conversation; it lives in
    // remember, so it persists across recompositions but not past leaving composition.
    var pendingDelete by remember { mutableStateOf<ConversationSummary?>(null) }

    // With a Unit key this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.refresh()
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(modifier = Modifier.height(18.dp))
        PageHeader(
            title = "Chats",
            subtitle = "Each answer is billed to this phone's key.",
        ) {
            Button(
                onClick = {
                    val id = config?.aliases?.firstOrNull()?.id ?: "horizon/auto"
                    vm.create(id, onOpen)
                },
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = brand,
                        contentColor = bg,
                    ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(text = "New")
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Loading is checked first, so an empty list during a refresh shows the spinner rather
        // than the empty-state message.
        when {
            loading -> LoadingState(label = "Opening your chats…")
            conversations.isEmpty() -> {
                EmptyState(
                    title = "No chats yet",
                    body = "Ask anything. Streaming answers, model choice and honest quota errors are all here.",
                )
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each row's identity stable as items are added or removed;
                    // ids must be unique, as lazy list keys must be.
                    items(conversations, key = { it.id }) { summary ->
                        ConversationRow(
                            summary = summary,
                            onOpen = { onOpen(summary.id) },
                            onDelete = { pendingDelete = summary },
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen; confirm deletes by id
    // and then clears the state, while dismiss only clears it.
    pendingDelete?.let { summary ->
        ConfirmDialog(
            title = "Delete chat?",
            body = "“${summary.title}” stays only on this phone. This cannot be undone.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                vm.delete(summary.id)
                pendingDelete = null
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

@Composable
private fun ConversationRow(
    summary: ConversationSummary,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole card opens the chat; the delete IconButton handles its own tap, so pressing it
    // does not also trigger onOpen.
    HorizonCard(
        modifier = Modifier.clickable(onClick = onOpen),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text column all remaining width, so the time and delete column
            // keeps its natural size and long titles ellipsize instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = summary.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The preview and its spacer are skipped when the preview is empty or only
                // whitespace, which keeps rows without a preview compact.
                if (summary.preview.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = summary.preview,
                        style = MaterialTheme.typography.bodyMedium,
                        color = muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.height(9.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Strips the prefix for display, e.g. "horizon/auto" becomes "auto"; replace
                    // removes every occurrence of the text, not only a leading one.
                    Pill(summary.model.replace("horizon/", ""), color = brand, solid = true)
                    Pill("${summary.messageCount} msg", color = faint)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = timeAgo(summary.updatedAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = faint,
                )
                IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete", tint = faint, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
