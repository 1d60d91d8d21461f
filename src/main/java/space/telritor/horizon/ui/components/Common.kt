/*
 * Shared Compose building blocks for the screens, all coloured from the theme palette: a bordered
 * card, a pill tag, headers and labels, key-value rows, stat tiles, loading, empty, error and
 * notice states, confirm and secret dialogs, and two buttons. None holds state; each draws from
 * its arguments and reports presses through callbacks. StatTile is built from HorizonCard and
 * SectionLabel, and the banner and dialogs take their button labels from ButtonLabels.
 */
package space.telritor.horizon.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.telritor.horizon.ui.theme.amber
import space.telritor.horizon.ui.theme.bg
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.line
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel
import space.telritor.horizon.ui.theme.red
import space.telritor.horizon.ui.theme.text

/** A bordered panel whose content is laid out in a column. */
@Composable
fun HorizonCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // One shape serves both background and border, so the stroke follows the same corners as the
    // fill.
    val shape = RoundedCornerShape(14.dp)
    // Padding is applied last, so it insets the content inside the filled, bordered area; placed
    // before background it would leave the padded band unpainted.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(panel, shape)
            .border(1.dp, line, shape)
            .padding(14.dp),
        content = content,
    )
}

/** A small rounded tag; solid fills it with the colour, mono sets it in a monospace font. */
@Composable
fun Pill(text: String, color: Color, solid: Boolean = false, mono: Boolean = false) {
    // Solid draws bg text on the full colour; otherwise the text takes the colour over a 12% tint
    // of it. RoundedCornerShape(50) rounds each end by half the height, and maxLines keeps the tag
    // to one line.
    Text(
        text,
        color = if (solid) bg else color,
        style = MaterialTheme.typography.labelSmall,
        fontFamily = if (mono) FontFamily.Monospace else null,
        maxLines = 1,
        modifier = Modifier
            .background(if (solid) color else color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A screen title with its subtitle and optional actions at the end. */
@Composable
fun PageHeader(title: String, subtitle: String, trailing: (@Composable RowScope.() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes all width left over after trailing, which pushes the actions
        // to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = text, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
        // Trailing runs in this RowScope, so its content can use Row modifiers; when null nothing
        // is drawn.
        trailing?.invoke(this)
    }
}

@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() is locale-invariant, so the label reads the same on every device
    // language.
    Text(text.uppercase(), color = faint, style = MaterialTheme.typography.labelSmall, letterSpacing = 1.5.sp)
}

@Composable
fun Eyebrow(text: String) {
    Text(text.uppercase(), color = brand, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
}

@Composable
fun KeyValueRow(label: String, value: String, valueColor: Color = text) {
    // Top alignment keeps the first lines level when the value wraps onto several lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // The label has a fixed 120 dp column; the value takes the rest of the row and is
        // right-aligned within it.
        Text(label, color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(120.dp))
        Text(value, color = valueColor, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

@Composable
fun StatTile(label: String, value: String, caption: String, color: Color = text, modifier: Modifier = Modifier) {
    HorizonCard(modifier) {
        SectionLabel(label)
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, style = MaterialTheme.typography.headlineMedium)
        Text(caption, color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun LoadingState(label: String) {
    // Spinner and label are centred together with vertical padding so the state fills some space
    // in a list.
    Row(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = brand, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp, horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = text, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(body, color = muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
fun ErrorBanner(message: String, onRetry: () -> Unit) {
    // Only the start is padded; the Retry button's own padding spaces the end.
    Row(
        Modifier.fillMaxWidth().background(red.copy(alpha = 0.10f), RoundedCornerShape(12.dp)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets a long message wrap while Retry stays at the end of the row.
        Text(message, color = red, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry, content = ButtonLabels.retry)
    }
}

@Composable
fun NoticeBanner(text: String) {
    Text(
        text,
        color = amber,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().background(amber.copy(alpha = 0.10f), RoundedCornerShape(12.dp)).padding(12.dp),
    )
}

@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm calls only onConfirm; hiding the dialog is left to the caller, while Cancel and an
    // outside tap call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, colors = ButtonDefaults.textButtonColors(contentColor = if (destructive) red else brand)) {
                ConfirmLabel(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ButtonLabels.cancel) },
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = { Text(body, color = muted, style = MaterialTheme.typography.bodyMedium) },
        containerColor = panel,
    )
}

/** Shows a secret once; "Copy and close" puts it on the clipboard. */
@Composable
fun SecretDialog(title: String, secret: String, onDismiss: () -> Unit) {
    // Read during composition, since a CompositionLocal can't be read inside the click lambda.
    val clipboard = LocalClipboardManager.current
    // Copy and close sets the clipboard before calling onDismiss; Close and an outside tap dismiss
    // without copying.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { clipboard.setText(AnnotatedString(secret)); onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = bg),
                content = ButtonLabels.copyAndClose,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ButtonLabels.close) },
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                Text("Copy it now. It is not shown again.", color = muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // The secret is set in monospace so each character stays distinct when read or
                // checked by eye.
                Text(secret, color = mint, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            }
        },
        containerColor = panel,
    )
}

@Composable
fun PrimaryButton(text: String, loading: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // While loading the button is disabled, so repeated presses can't fire onClick again.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = !loading,
        colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = bg),
    ) {
        // The spinner is placed before the text, so the label stays visible during loading.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = bg, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    // This button always spans the full width, unlike PrimaryButton, which takes its size from
    // modifier.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text, color = brand) }
}
