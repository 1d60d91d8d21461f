/*
 * Renders the first step of the welcome card: a header row, one primary button whose label and
 * action depend on whether a pairing response is held, and, while one is held, a panel showing its
 * code. The composable keeps no state of its own. It reads the nullable response and the busy flag
 * it is given and reports clicks back through the callbacks. Recomposing with or without a
 * response is what switches it between the start layout and the waiting layout. Copying hands the
 * code text to the caller instead of handling it here.
 */
package space.telritor.horizon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.telritor.horizon.core.model.PairStartResponse
import space.telritor.horizon.core.net.deviceUrl
import space.telritor.horizon.ui.components.PrimaryButton
import space.telritor.horizon.ui.components.openInBrowser
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel2
import space.telritor.horizon.ui.theme.text

/**
 * The pairing card: starts a pairing, reopens its approval page, and shows the code with Copy code
 * and Cancel while a pairing is held. State lives in [WelcomeScreen]; this acts through its
 * callbacks.
 */
@Composable
fun ColumnScope.WelcomeCardBody(
    pairingCode: PairStartResponse?,
    busy: Boolean,
    onStartPairing: () -> Unit,
    onCancelPairing: () -> Unit,
    onNewCode: () -> Unit,
    onCopyCode: (String) -> Unit,
) {
    // The context is read during composition because the click lambda below runs outside
    // composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 34 dp circle tinted with brand at 14% alpha holds the step number in full brand
        // colour.
        Box(
            Modifier
                .size(34.dp)
                .background(brand.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("1", color = brand, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Link this device", color = text, style = MaterialTheme.typography.titleMedium)
            Text(
                "A code opens the web console. Approve it there.",
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // The busy flag is passed straight through as loading; this composable attaches no other
    // condition to it.
    PrimaryButton(
        text = if (pairingCode == null) "Sign in with browser" else "Reopen approval page",
        loading = busy
    ) {
        // With no response held, a click asks the caller to start pairing. Once a response is
        // held, the same button opens the response's verificationUrl, passed through deviceUrl, in
        // the browser, so this button cannot start a second pairing while one is pending.
        if (pairingCode == null) {
            onStartPairing()
        } else {
            openInBrowser(context, deviceUrl(pairingCode.verificationUrl))
        }
    }
    // The code panel appears only while a pairing response is held.
    if (pairingCode != null) {
        Spacer(Modifier.height(14.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(panel2, RoundedCornerShape(12.dp))
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "PAIRING CODE",
                color = faint,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(6.dp))
            // The parameter is a val, so it is smart-cast to non-null inside this branch and code
            // needs no null check.
            Text(
                pairingCode.code,
                color = brand,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 6.sp,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(6.dp))
            // This text never changes; nothing here checks approval, so the panel changes only
            // when the caller passes a different response.
            Text("Waiting for approval…", color = mint, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The lambda captures this composition's response, so Copy sends exactly the code
                // shown above it.
                TextButton(onClick = { onCopyCode(pairingCode.code) }) { Text("Copy code") }
                // Cancel only notifies the caller; the panel goes away once the caller passes null
                // for the response.
                TextButton(onClick = onCancelPairing) { Text("Cancel") }
            }
        }
    }
}
