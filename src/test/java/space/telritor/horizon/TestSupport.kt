package space.telritor.horizon

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URI
import org.junit.rules.ExternalResource

const val OWNER = "owner@example.com"

/**
 * The server stand-in (stubs/HorizonStandIn.java) as a child process on a free port, or the one
 * already running at -Dhorizon.server=URL.
 */
class StandIn(private vararg val args: String) : ExternalResource() {
    lateinit var url: String
    private var process: Process? = null

    override fun before() {
        System.getProperty("horizon.server")?.let { url = it; return }
        val java = System.getProperty("java.home") + "/bin/java"
        val p = ProcessBuilder(java, "stubs/HorizonStandIn.java", "0", OWNER, "--chunk-ms", "10", *args)
            .redirectErrorStream(true).start()
        process = p
        val reader = p.inputStream.bufferedReader()
        url = reader.readLine().substringAfter("listening on ").trim()
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    override fun after() {
        process?.destroy()
    }

    /** A plain HTTP call to the stand-in; returns the status and body. */
    fun call(method: String, path: String, body: String? = null, token: String? = null, form: Boolean = false): Pair<Int, String> {
        val c = URI(url + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    /** Signs in [email] without the app, as another device would; returns its session token. */
    fun sessionFor(email: String): String {
        val device = """{"id":"dev_other_${email.hashCode()}","name":"Other","model":"X","android":"15","appVersion":"1.0.0"}"""
        val (_, body) = call("POST", "/api/mobile/auth/session", """{"email":"$email","device":$device}""")
        return Regex("\"sessionToken\":\"([^\"]+)\"").find(body)!!.groupValues[1]
    }
}

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

fun AppRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForNoText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Points the app at the stand-in on the Welcome screen. */
fun AppRule.setServer(standIn: StandIn) {
    waitForText("Server address")
    onNodeWithText("Server address").performScrollTo().performTextReplacement(standIn.url)
}

/** Signs in from the Welcome screen with an email, then waits for the signed-in shell. */
fun AppRule.signInWithEmail(standIn: StandIn, email: String = OWNER) {
    setServer(standIn)
    onNodeWithText("Email").performScrollTo().performTextInput(email)
    onNodeWithText("Sign in with email").performScrollTo().performClick()
    waitForText("New")
}
