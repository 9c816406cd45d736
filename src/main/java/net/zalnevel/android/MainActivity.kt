package net.zalnevel.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import net.zalnevel.android.data.LocalAppContainer

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ZalneVelApplication
        setContent {
            CompositionLocalProvider(LocalAppContainer provides app.container) {
                MainActivityContent()
            }
        }
    }
}
