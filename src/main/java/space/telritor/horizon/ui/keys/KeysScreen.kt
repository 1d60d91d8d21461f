/*
 * Renders the key management screen: a list of keys with create, rename, rotate and revoke
 * actions, each confirmed through a dialog. KeysScreen gets a KeysViewModel, collects its state,
 * and keeps its own dialog state. Each card action sets a target, and that target opens a dialog;
 * confirming the dialog calls the model and clears the target. Create and rotate pass their
 * CreateKeyResponse back through a callback into createdKey, which keeps the secret dialog open
 * until it is dismissed. The model's busy value holds either a key's kid or "create", and the
 * buttons compare against it to disable themselves.
 */
package space.telritor.horizon.ui.keys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.CreateKeyResponse
import space.telritor.horizon.core.model.KeyDto
import space.telritor.horizon.core.model.KeyUsageDto
import space.telritor.horizon.ui.components.ConfirmDialog
import space.telritor.horizon.ui.components.ErrorBanner
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.LoadingState
import space.telritor.horizon.ui.components.PageHeader
import space.telritor.horizon.ui.components.Pill
import space.telritor.horizon.ui.components.SecretDialog
import space.telritor.horizon.ui.components.formatCompact
import space.telritor.horizon.ui.components.formatNumber
import space.telritor.horizon.ui.components.timeAgo
import space.telritor.horizon.ui.theme.bg
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel
import space.telritor.horizon.ui.theme.red
import space.telritor.horizon.ui.theme.text

@Composable
fun KeysScreen(container: AppContainer, session: SessionBundle) {
    // The factory is only used when no KeysViewModel exists yet for this owner, so a later change
    // of container or session does not rebuild the model.
    val model: KeysViewModel = viewModel(factory = KeysViewModelFactory(container, session))
    val state by model.state.collectAsStateWithLifecycle()
    // These flags use plain remember, so any open dialog, including the one-time secret dialog, is
    // dropped if the activity is recreated.
    var showCreate by remember { mutableStateOf(false) }
    // Holds the response from create or rotate, the only place the secret is available to show;
    // setting it to null ends its display.
    var createdKey by remember { mutableStateOf<CreateKeyResponse?>(null) }
    var renameTarget by remember { mutableStateOf<KeyDto?>(null) }
    var revokeTarget by remember { mutableStateOf<KeyDto?>(null) }
    var revokeDeviceTarget by remember { mutableStateOf<KeyDto?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp),
    ) {
        Spacer(Modifier.height(18.dp))
        PageHeader("Keys", "A key is a bearer token. The secret is shown once.") {
            Button(
                onClick = { showCreate = true },
                colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = bg),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) { Text("Create key") }
        }
        Spacer(Modifier.height(12.dp))

        // The error banner appears above the loading, empty or list content rather than replacing
        // it, and retry simply calls load again.
        state.error?.let {
            ErrorBanner(it, onRetry = { model.load() })
            Spacer(Modifier.height(10.dp))
        }

        // Loading is checked first, so the empty message shows only after a load finishes with no
        // keys.
        if (state.loading) {
            LoadingState("Reading your keys…")
        } else if (state.keys.isEmpty()) {
            Text("No keys yet.", style = MaterialTheme.typography.bodyMedium, color = muted, modifier = Modifier.padding(top = 30.dp))
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by kid, which keeps each card's composition tied to its key
                // across list changes. A card is busy only when the model's busy value equals that
                // card's kid. Rotate sends its result straight into createdKey, which opens the
                // secret dialog for the replacement key.
                items(state.keys, key = { it.kid }) { key ->
                    KeyCard(
                        key = key,
                        busy = state.busy == key.kid,
                        onRename = { renameTarget = key },
                        onRevoke = { revokeTarget = key },
                        onRotate = { model.rotate(key.kid) { createdKey = it } },
                        onRevokeDevice = { revokeDeviceTarget = key },
                    )
                }
            }
        }
    }

    // The create dialog shows as busy while the model's busy value is "create". On success, one
    // callback closes this dialog and opens the secret dialog, so the secret replaces the form.
    if (showCreate) {
        CreateKeyDialog(
            busy = state.busy == "create",
            onDismiss = { showCreate = false },
            onCreate = { name, daily -> model.create(name, daily) { showCreate = false; createdKey = it } },
        )
    }
    // The title follows the returned key's kind. "device" gives "New device key", and any other
    // value, including an unexpected one, gives "New API key".
    createdKey?.let { created ->
        val title = if (created.key.kind == "device") "New device key" else "New API key"
        SecretDialog(title, created.secret) { createdKey = null }
    }
    // The dialog closes in the same click that calls rename, without waiting for the model's
    // result; failures only appear through state.error.
    renameTarget?.let { target ->
        RenameKeyDialog(
            initial = target.name,
            onDismiss = { renameTarget = null },
            onRename = { name -> model.rename(target.kid, name); renameTarget = null },
        )
    }
    // Revoke uses the target's kid. The dialog closes right after the call, whatever its outcome.
    revokeTarget?.let { target ->
        ConfirmDialog(
            title = "Revoke key?",
            body = "“${target.name}” stops working immediately. This cannot be undone.",
            confirmLabel = "Revoke",
            destructive = true,
            onConfirm = { model.revoke(target.kid); revokeTarget = null },
            onDismiss = { revokeTarget = null },
        )
    }
    // Only the deviceId is sent. If the key has no deviceId, nothing is called, but the dialog
    // still closes.
    revokeDeviceTarget?.let { target ->
        ConfirmDialog(
            title = "Revoke device?",
            body = "This phone or device loses its key immediately. Pair it again to use Horizon.",
            confirmLabel = "Revoke device",
            destructive = true,
            onConfirm = { target.deviceId?.let(model::revokeDevice); revokeDeviceTarget = null },
            onDismiss = { revokeDeviceTarget = null },
        )
    }
}

/**
 * A revoked key shows a faint name, the word "revoked" in place of its display text, and no action
 * row. Kind "device" gets device styling and actions, and every other kind is treated as an API
 * key.
 */
@Composable
private fun KeyCard(
    key: KeyDto,
    busy: Boolean,
    onRename: () -> Unit,
    onRevoke: () -> Unit,
    onRotate: () -> Unit,
    onRevokeDevice: () -> Unit,
) {
    HorizonCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(key.name, style = MaterialTheme.typography.titleMedium, color = if (key.revoked) faint else text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(if (key.revoked) "revoked" else key.display, style = MaterialTheme.typography.bodyMedium, color = if (key.revoked) faint else mint, fontFamily = FontFamily.Monospace)
            }
            Column(horizontalAlignment = Alignment.End) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Pill(if (key.kind == "device") "device" else "api", if (key.kind == "device") mint else brand)
                    if (key.revoked) Pill("revoked", red)
                }
                Spacer(Modifier.height(4.dp))
                // A missing lastUsedAt is passed to timeAgo as 0L.
                Text("used ${timeAgo(key.lastUsedAt ?: 0L)}", style = MaterialTheme.typography.labelSmall, color = faint)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            key.scopes.forEach { Pill(it, muted) }
            // The daily pill appears only when a limit is set. A key created with the limit field
            // empty or under 1000 has no limit sent, so it shows no pill if the server stores
            // none.
            key.dailyTokens?.let { Pill("${formatCompact(it)}/day", faint) }
            key.today?.let { today: KeyUsageDto -> Pill("${formatNumber(today.tokens)} today", faint) }
        }
        // The action row exists only for keys that are not revoked. Every button in it is disabled
        // while this card is busy.
        if (!key.revoked) {
            Spacer(Modifier.height(4.dp))
            Row {
                TextButton(onClick = onRename, enabled = !busy) { Text("Rename") }
                // Device keys offer "Revoke device", which acts through deviceId, instead of
                // rotate and revoke, which act through kid.
                if (key.kind == "device") {
                    TextButton(onClick = onRevokeDevice, enabled = !busy) { Text("Revoke device") }
                } else {
                    TextButton(onClick = onRotate, enabled = !busy) { Text("Rotate") }
                    TextButton(onClick = onRevoke, enabled = !busy) { Text("Revoke") }
                }
                Spacer(Modifier.weight(1f))
                if (key.kind == "device") {
                    Text("paired phone", style = MaterialTheme.typography.labelSmall, color = faint)
                }
            }
        }
    }
}

@Composable
private fun CreateKeyDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onCreate: (String, Long?) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var daily by rememberSaveable { mutableStateOf("") }
    // Worked values for the limit: "" and "500" both become null (no limit), "25000" becomes
    // 25000. The name is trimmed before sending, and "Create" stays disabled while it is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                // Daily limits below 1000 tokens are sent as no limit.
                onClick = { onCreate(name.trim(), daily.toLongOrNull()?.takeIf { it >= 1000 }) },
                enabled = name.isNotBlank() && !busy,
                colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = bg),
            ) { Text(if (busy) "Creating…" else "Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Create key", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                Text("Name the client, not the secret. The secret appears once after creation.", style = MaterialTheme.typography.bodyMedium, color = muted)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, placeholder = { Text("helios laptop") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Non-digits are stripped on each change, so a paste of "1,000" becomes "1000". A
                // digit string too long for a Long makes toLongOrNull return null, so it is sent
                // as no limit.
                OutlinedTextField(
                    daily,
                    { daily = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Daily tokens") },
                    placeholder = { Text("optional") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
        },
        containerColor = panel,
    )
}

@Composable
private fun RenameKeyDialog(initial: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // The saved name is keyed on initial, so opening the dialog for a different key starts from
    // that key's name instead of reusing the last edit.
    var name by rememberSaveable(initial) { mutableStateOf(initial) }
    // Unlike the create dialog there is no busy state here. "Rename" is disabled only for a blank
    // name, and the trimmed text is what gets sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onRename(name.trim()) },
                enabled = name.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = bg),
            ) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel")} },
        title = { Text("Rename key", style = MaterialTheme.typography.titleMedium) },
        text = { OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true) },
        containerColor = panel,
    )
}
