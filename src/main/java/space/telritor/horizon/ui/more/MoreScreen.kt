/*
 * Builds a scrolling account and settings page from the signed-in session, an optional server
 * config and the app container. Session fields fill read-only cards for the account, this device
 * and reference links. The container's settings store supplies the server address and saves edits
 * to it. An owner-only card hands off to the control plane through onAdmin, and sign-out passes
 * through a confirmation dialog before onSignOut runs. The dialog flag, edit mode and draft
 * address live in remember slots, so they reset each time the screen enters composition.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.ConfigResponse
import space.telritor.horizon.ui.components.ConfirmDialog
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.KeyValueRow
import space.telritor.horizon.ui.components.PageHeader
import space.telritor.horizon.ui.components.Pill
import space.telritor.horizon.ui.components.PrimaryButton
import space.telritor.horizon.ui.components.SecondaryButton
import space.telritor.horizon.ui.components.SectionLabel
import space.telritor.horizon.ui.components.formatDateTime
import space.telritor.horizon.ui.components.openInBrowser
import space.telritor.horizon.ui.components.roleLabel
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.text

/**
 * Does no navigation or sign-out work of its own: onAdmin and onSignOut carry those actions, and
 * config may be null, in which case the docs link falls back to the gateway URL.
 */
@Composable
fun MoreScreen(
    container: AppContainer,
    session: SessionBundle,
    config: ConfigResponse?,
    onAdmin: () -> Unit,
    onSignOut: () -> Unit,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var confirmSignOut by remember { mutableStateOf(false) }
    // Starts from the API's current platform URL so the first frame has an address to show. The
    // LaunchedEffect below then replaces it with the stored value, and it also serves as the text
    // field's draft while editing.
    var currentUrl by remember { mutableStateOf(container.api.platformUrl) }
    var editingUrl by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition and reads only the first value of
    // the settings flow. Later changes to the stored address made elsewhere are not picked up
    // while this screen stays composed.
    LaunchedEffect(Unit) { currentUrl = container.settings.platformUrl.first() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 18.dp),
    ) {
        PageHeader("More", "Account, device and the way out.")

        Spacer(Modifier.height(16.dp))

        // Account
        HorizonCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val name = session.user.name
                Box(
                    Modifier
                        .size(46.dp)
                        .background(brand.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the first two characters of the name, or of the email when
                    // the name is blank, in upper case. For example, "mira" gives "MI", and a
                    // blank name with email "j@x" gives "J@". A one-character source yields a
                    // single letter.
                    Text(
                        (name.ifBlank { session.user.email }).take(2).uppercase(),
                        color = brand,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(name.ifBlank { session.user.email }, color = text, style = MaterialTheme.typography.titleLarge)
                    Text(session.user.email, color = muted, style = MaterialTheme.typography.bodyMedium)
                }
                // The pill is mint only when the role is exactly "owner". Every other role string
                // uses brand, and roleLabel supplies the visible text.
                Pill(roleLabel(session.user.role), if (session.user.role == "owner") mint else brand)
            }
        }

        Spacer(Modifier.height(12.dp))

        // Device
        HorizonCard {
            SectionLabel("This device")
            Spacer(Modifier.height(8.dp))
            KeyValueRow("Name", session.deviceName)
            KeyValueRow("Device id", session.deviceId, valueColor = muted)
            // Both expiry timestamps pass through formatDateTime, so how they read depends
            // entirely on that helper.
            KeyValueRow("Key expires", formatDateTime(session.deviceKeyExpiresAt))
            KeyValueRow("Session expires", formatDateTime(session.expiresAt))
            KeyValueRow("Gateway", session.gatewayUrl, valueColor = muted)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Revoke this device from Keys if it is lost.",
                    color = faint,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Copies the raw device id, the same value shown in the row above, to the
                // clipboard. Nothing here gives feedback that the copy happened.
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(session.deviceId)) },
                ) { Icon(Icons.Outlined.ContentCopy, null, tint = muted, modifier = Modifier.size(16.dp)) }
            }
        }

        // Uses the same exact "owner" comparison as the role pill. This check only hides the card;
        // onAdmin itself is not guarded here.
        if (session.user.role == "owner") {
            Spacer(Modifier.height(12.dp))
            HorizonCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Control plane", color = text, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Kill switch, provider probes, users and audit.",
                            color = muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Pill("owner", mint)
                }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Open control plane", onClick = onAdmin)
            }
        }

        Spacer(Modifier.height(12.dp))

        // Links
        HorizonCard {
            SectionLabel("Reference")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("API docs", color = text, modifier = Modifier.weight(1f))
                // The docs link uses config.platformUrl when config is present and the gateway URL
                // otherwise, with "/docs" appended as plain text. A base of "host/api" therefore
                // opens "host/api/docs".
                IconButton(
                    onClick = {
                        val base = config?.platformUrl ?: session.gatewayUrl
                        openInBrowser(ctx, "$base/docs")
                    },
                ) { Icon(Icons.Outlined.OpenInNew, null, tint = muted, modifier = Modifier.size(16.dp)) }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Gateway URL", color = text, modifier = Modifier.weight(1f))
                Text(session.gatewayUrl, color = muted, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
                // Copies session.gatewayUrl, the value in the Text beside it, not the editable
                // server address below.
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(session.gatewayUrl)) },
                ) { Icon(Icons.Outlined.ContentCopy, null, tint = muted, modifier = Modifier.size(16.dp)) }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Server address: the platform every request goes to.
        HorizonCard {
            SectionLabel("Server address")
            Spacer(Modifier.height(8.dp))
            if (editingUrl) {
                // Each keystroke writes straight into currentUrl, so the draft and the displayed
                // address are the same state. The text is saved as typed, without any check here.
                OutlinedTextField(currentUrl, { currentUrl = it }, Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                SecondaryButton("Save address") {
                    // The save runs in the remembered coroutine scope, not on the click thread.
                    // Edit mode closes only after setPlatformUrl returns, so the field stays on
                    // screen until then.
                    scope.launch {
                        container.settings.setPlatformUrl(currentUrl)
                        editingUrl = false
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Outside edit mode this shows currentUrl. After a save that is the text just
                    // passed to setPlatformUrl.
                    Text(currentUrl, color = muted, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                    TextButton(onClick = { editingUrl = true }) { Text("Change", color = brand) }
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // This button only raises the confirmation flag; signing out happens in the dialog's
        // onConfirm.
        PrimaryButton("Sign out", onClick = { confirmSignOut = true }, modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(24.dp))
    }

    // The dialog is declared after the Column, so it sits outside the scrolling content and
    // appears whenever the flag is true.
    if (confirmSignOut) {
        ConfirmDialog(
            title = "Sign out?",
            body = "The local session and device key are cleared. The key is also revoked on the server.",
            confirmLabel = "Sign out",
            destructive = true,
            onConfirm = { confirmSignOut = false; onSignOut() },
            onDismiss = { confirmSignOut = false },
        )
    }
}
