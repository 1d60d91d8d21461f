package space.telritor.horizon

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.test.espresso.IdlingResource
import org.junit.rules.ExternalResource

const val OWNER = "owner@example.com"

private val http = OkHttpClient()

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
        val type = (if (form) "application/x-www-form-urlencoded" else "application/json").toMediaType()
        val request = Request.Builder().url(url + path).method(method, body?.toRequestBody(type))
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { it.code to it.body!!.string() }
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
fun AppRule.setServer(standIn: StandIn, address: String = standIn.url) {
    waitForText("Server address")
    onNodeWithText("Server address").performScrollTo().performTextReplacement(address)
}

/** Signs in from the Welcome screen with an email, then waits for the signed-in shell. */
fun AppRule.signInWithEmail(standIn: StandIn, email: String = OWNER, address: String = standIn.url) {
    setServer(standIn, address)
    onNodeWithText("Email").performScrollTo().performTextInput(email)
    onNodeWithText("Sign in with email").performScrollTo().performClick()
    waitForText("New")
}

/**
 * Robolectric lays out dialog windows but never draws them, and a text field in a dialog leaves
 * Compose a layout that it finishes at draw time; this finishes it whenever Espresso checks for
 * idle, so tests can type into dialogs.
 */
object DialogLayouts : IdlingResource {
    override fun getName() = "dialog layouts"

    override fun isIdleNow(): Boolean {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        views.filterIsInstance<ViewGroup>().flatMap { composeRoots(it) }
            .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
        return true
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
}
