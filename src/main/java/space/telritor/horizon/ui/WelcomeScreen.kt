/*
 * Draws the splash screen and the welcome screen, where a user signs in either by pairing this
 * device through a browser consent page or directly with an email address. WelcomeScreen owns the
 * screen state (busy flag, error text, current pairing, server address) and hands setter lambdas
 * to startPairing and devSignIn, which run the auth calls in the screen's coroutine scope and
 * report back through those setters. Each sign-in button first saves the typed server address to
 * settings and only then starts its request. A pairing stored by startPairing becomes the key of a
 * LaunchedEffect that polls for the issued key, and clearing the pairing cancels that poll.
 */
package space.telritor.horizon.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.model.PairStartResponse
import space.telritor.horizon.core.net.deviceUrl
import space.telritor.horizon.ui.components.Eyebrow
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.PrimaryButton
import space.telritor.horizon.ui.components.openInBrowser
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.red
import space.telritor.horizon.ui.theme.text

/** Branded loading screen. */
@Composable
fun SplashScreen() {
    // Fills the whole screen and centres the brand mark above a small spinner drawn in the brand
    // colour.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark()
            Spacer(Modifier.height(18.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = brand,
                strokeWidth = 2.dp,
            )
        }
    }
}

/** The Horizon wordmark above a thin gradient bar. */
@Composable
private fun BrandMark() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "HORIZON",
            color = brand,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 6.sp,
        )
        Spacer(Modifier.height(4.dp))
        // The gradient spans the bar's own width, so it runs from brand at the left edge to mint
        // at the right.
        Box(
            modifier = Modifier
                .width(110.dp)
                .height(2.dp)
                .background(Brush.horizontalGradient(listOf(brand, mint))),
        )
    }
}

/**
 * Welcome screen — starts a device pairing, opens the consent page in the
 * browser, then polls for the issued key.
 */
@Composable
fun WelcomeScreen(container: AppContainer, initialError: String?) {
    // Kept for startPairing, which needs a Context to open the consent page in the browser.
    val context = LocalContext.current
    // Main keeps each sign-in on the main thread wherever a settings write resumes.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val clipboard = LocalClipboardManager.current
    // Email and name use rememberSaveable, so typed text survives activity recreation such as
    // rotation; the remember-held values below (busy, error, pairing, address) start over when the
    // activity is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // initialError is read only on first composition; a later change to the parameter does not
    // replace the error already shown.
    var error by remember { mutableStateOf<String?>(initialError) }
    var notice by remember { mutableStateOf<String?>(null) }
    var pairing by remember { mutableStateOf<PairStartResponse?>(null) }
    // Starts from the api's current address so the field is filled at once, then the first
    // LaunchedEffect replaces it with the first value stored in settings.
    var platformUrl by remember { mutableStateOf(container.api.platformUrl) }

    // Load the saved server URL once.
    LaunchedEffect(Unit) { platformUrl = container.settings.platformUrl.first() }
    // Poll for the issued key while a pairing is in flight; restarts whenever
    // the pairing code changes.
    LaunchedEffect(pairing?.code) {
        // With no pairing the key is null and the effect ends here, so nothing polls.
        val flight = pairing ?: return@LaunchedEffect
        // Only failure is handled here, and a cancelled poll shows nothing. Clearing pairing returns
        // the card to its start state, and the key change ends this effect.
        container.auth.awaitPairing(flight.code, flight.pollToken).onFailure {
            // Rethrowing lets the cancellation end the coroutine instead of being turned into an
            // error message.
            if (it is CancellationException) throw it
            // Falls back to fixed text when the exception carries no message.
            error = it.message ?: "Pairing failed"
            pairing = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        BrandMark()
        Spacer(Modifier.height(34.dp))

        Eyebrow("Personal AI gateway")
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Your models.\nYour keys.\nYour pocket.",
            color = text,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge,
        )

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Sign in once. Horizon gives this phone its own revocable key, " +
                "streamed answers and live usage.",
            color = muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 8.dp),
        )

        Spacer(Modifier.height(28.dp))
        // The card's callbacks only change pairing: cancelling and asking for a new code both set
        // it to null, which cancels the running poll through the effect key, so a new code needs
        // another start.
        HorizonCard {
            WelcomeCardBody(
                pairingCode = pairing,
                busy = busy,
                onStartPairing = {
                    scope.launch {
                        // The save is awaited inside this coroutine, so it has finished before
                        // startPairing launches its own coroutine.
                        container.settings.setPlatformUrl(platformUrl)
                        // The setters write straight into this screen's state, so busy, error and
                        // pairing changes made by startPairing recompose the screen.
                        startPairing(scope, container, { busy = it }, { error = it }, context, { pairing = it })
                    }
                },
                onCancelPairing = { pairing = null },
                onNewCode = { pairing = null },
                onCopyCode = { code -> clipboard.setText(AnnotatedString(code)) },
            )
        }

        Spacer(Modifier.height(14.dp))
        HorizonCard {
            Text("Or sign in with email", color = text, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name (optional)") }, singleLine = true)
            Spacer(Modifier.height(10.dp))
            // busy is the same flag the pairing card receives, so a running email sign-in and a
            // starting pairing share one loading state.
            PrimaryButton("Sign in with email", loading = busy) {
                scope.launch {
                    container.settings.setPlatformUrl(platformUrl)
                    devSignIn(scope, email, { error = it }, container, { busy = it }, name)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Saved before each sign-in, so pairing and email sign-in go to this server.
        OutlinedTextField(platformUrl, { platformUrl = it }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true)

        // Shown only while error is non-null; both sign-in helpers clear it when a request starts.
        error?.let {
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(red.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
            ) {
                Text(it, color = red, style = MaterialTheme.typography.bodyMedium)
            }
        }

        notice?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = mint, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(30.dp))
        Text("Invite-only · 1.0.0", color = faint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Start a device pairing, then open the consent page in the browser. The
 * awaiting poll is run by a LaunchedEffect on the pairing code (see caller).
 */
private fun startPairing(
    scope: CoroutineScope,
    container: AppContainer,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    setPairing: (PairStartResponse?) -> Unit,
) {
    // Busy is set and any old error cleared before the request, and busy is reset on both
    // outcomes. On success the pairing is stored before the browser opens, which changes the
    // effect key in WelcomeScreen and starts the poll.
    scope.launch {
        setBusy(true)
        setError(null)
        container.auth.startPairing().onSuccess { pair ->
            setPairing(pair)
            setBusy(false)
            openInBrowser(context, deviceUrl(pair.verificationUrl))
        }.onFailure {
            setError(it.message ?: "Pairing failed")
            setBusy(false)
        }
    }
}

/** Sign in directly with an email address and name. */
private fun devSignIn(scope: CoroutineScope, email: String, setError: (String?) -> Unit, container: AppContainer, setBusy: (Boolean) -> Unit, name: String) {
    // Checked before launching, so an empty or whitespace-only email such as "  " shows the
    // message at once and never touches busy.
    if (email.isBlank()) {
        setError("Enter an email first.")
        return
    }
    scope.launch {
        setBusy(true)
        setError(null)
        // Only failure is handled here: it resets busy and shows the exception message, or the
        // fallback text when there is none.
        container.auth.signInWithEmail(email, name).onFailure {
            setError(it.message ?: "Sign-in failed")
            setBusy(false)
        }
    }
}

private fun openBrowser(context: Context, url: String) {
    // runCatching swallows any exception from startActivity, such as when no app can handle the
    // VIEW intent, so the call returns without opening anything.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
