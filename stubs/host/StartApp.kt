/*
 * Stand-in (host): the start command. Starts the stand-in server, launches MainActivity from the
 * app's launcher intent under Robolectric with the settings pointing at that server, and prints
 * what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
package net.zalnevel.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import net.zalnevel.android.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        /** Before the app's Application is created, so that the settings reach AppContainer. */
        @JvmStatic
        @BeforeClass
        fun server() = println("stand-in server: " + AndroidHost.startServer())
    }

    @Test
    fun start() {
        AndroidHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            rule.waitForIdle()
            Thread.sleep(1500)
            rule.waitForIdle()
            val roots = rule.onAllNodes(isRoot())
            roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
        }
    }
}
