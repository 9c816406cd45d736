/*
 * Base class for the Robolectric app tests. One API server process is started per JVM before the
 * first class runs. Before each test the host's services are ended and the server's data is reset.
 * launch then starts MainActivity from the launcher intent, and the empty Compose rule attaches to
 * whatever activity it shows. Helpers find and click nodes by text, call repositories directly
 * through the app's container, and read the server's own /stub endpoints.
 */
package net.zalnevel.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import net.zalnevel.stubs.AndroidHost
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * signIn always sends PASSWORD, so every account a test signs in with this helper must use it.
 */
const val DEMO = "demo@zalnevel.test"
const val PASSWORD = "demo-pass-1"

/** Starts the app as Android does, against the stand-in server, with a fresh server state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    val app get() = RuntimeEnvironment.getApplication() as ZalneVelApplication
    /**
     * Set by launch and closed after each test; tests that relaunch close it themselves first.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun freshStart() {
        // Host state is cleared before the server reset, so no service from an earlier test talks
        // to the fresh data.
        AndroidHost.prepare()
        stub("/stub/reset", "{}")
    }

    @After
    fun close() {
        scenario?.close()
        AndroidHost.stopServices()
    }

    /**
     * runBlocking makes the repository call synchronous, and getOrThrow turns a failed Result into
     * a test failure. The tokens land in the store without using the UI.
     */
    fun signIn(email: String = DEMO) = runBlocking { app.container.authRepository.login(email, PASSWORD) }.getOrThrow()

    /** The signed-in user's node list, as the app loads it. */
    fun node(name: String) = app.container.subscriptionRepository.let { repository ->
        runBlocking { repository.connectableNodes(repository.currentSubscription().getOrThrow()) }.getOrThrow().single { it.name == name }
    }

    /** Launches from the launcher intent; the broadcast notice that pops up is dismissed. */
    fun launch(dismissNotice: Boolean = true) {
        // The manifest's launcher entry is used instead of naming MainActivity; the !! fails the
        // test if there is no launcher intent.
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        if (dismissNotice) {
            // This wait needs the notice to appear. Once a dismissal has been remembered, callers
            // must pass false or it times out.
            waitFor("服务维护通知")
            rule.onNodeWithText("知道了").performClick()
        }
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun mailbox(email: String) = JSONArray(stub("/stub/mailbox?email=$email"))

    companion object {
        private val http = OkHttpClient()

        @JvmStatic
        @BeforeClass
        fun server() {
            // A 4-second access token life lets SessionTest see expiry after a short sleep.
            // startServer starts the process only once, so this TTL applies to every test class in
            // the JVM.
            AndroidHost.startServer(accessTtlSeconds = 4)
        }

        /** A call to the stand-in server's own endpoints; returns the envelope's data. */
        fun stub(path: String, body: String? = null): String {
            // Without a body the request is a GET; with one it is a POST. The response envelope's
            // data field comes back as JSON text, which mailbox parses as an array.
            val request = Request.Builder().url(AndroidHost.serverUrl + path)
                .apply { if (body != null) post(body.toRequestBody()) }.build()
            return http.newCall(request).execute().use { org.json.JSONObject(it.body.string()).get("data").toString() }
        }
    }
}
