/*
 * Hosts the Compose UI. The activity takes the container that the application built and provides
 * it through LocalAppContainer, so composables below read it without it being passed as a
 * parameter.
 */
package net.zalnevel.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import net.zalnevel.android.data.LocalAppContainer
import net.zalnevel.android.ui.ZalneVelApp
import net.zalnevel.android.ui.theme.ZalneVelTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast only succeeds while ZalneVelApplication is the app's declared application
        // class. Otherwise it throws ClassCastException.
        val app = application as ZalneVelApplication
        setContent {
            CompositionLocalProvider(LocalAppContainer provides app.container) {
                MainActivityContent()
            }
        }
    }
}

/** The activity's whole content: the app in its theme. */
@Composable
fun MainActivityContent() {
    ZalneVelTheme {
        ZalneVelApp()
    }
}
