package space.telritor.horizon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.telritor.horizon.core.net.deviceUrl
import space.telritor.horizon.ui.components.PrimaryButton
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel2
import space.telritor.horizon.ui.theme.text

/**
 * Holds the shared state handles so the welcome column can read and change pairing, busy and error
 * state.
 */
private class WelcomeScreenColumnContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: space.telritor.horizon.AppContainer,
    private val context: android.content.Context,
    private val pairing: androidx.compose.runtime.MutableState<space.telritor.horizon.core.model.PairStartResponse?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
) {
    @Composable
    fun androidx.compose.foundation.layout.ColumnScope.invoke() {
        // This header marks the step as "1", with a tinted circle behind the number.
        Row(verticalAlignment = Alignment.CenterVertically) {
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
        // The label follows the same null check as the click handler, so the text always matches
        // what a press will do.
        PrimaryButton(
            text = if (pairing.value == null) "Sign in with browser" else "Reopen approval page",
            loading = busy.value
        ) {
            // The one button both starts pairing and, once a response is held, reopens the same
            // verification URL instead of requesting a new code.
            if (pairing.value == null) {
                startPairing(scope, container, busy, error, context, pairing)
            } else {
                openBrowser(context, deviceUrl(pairing.value!!.verificationUrl))
            }
        }
        // The code panel appears only while a pairing response is held, which keeps the `!!` reads
        // below inside a non-null state.
        if (pairing.value != null) {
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
                Text(
                    pairing.value!!.code,
                    color = brand,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 6.sp,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(6.dp))
                Text("Waiting for approval…", color = mint, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The code is read from `pairing.value` when the button is clicked, not when
                    // the panel was composed.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(pairing.value!!.code)) }) { Text("Copy code") }
                    // Clearing the pairing hides this panel and turns the button back into "Sign
                    // in with browser", so the next press starts a fresh pairing.
                    TextButton(onClick = { pairing.value = null }) { Text("Cancel") }
                }
            }
        }
    }
}
