/*
 * Builds the single AppContainer in onCreate. Reading container before that point throws
 * UninitializedPropertyAccessException.
 */
package net.zalnevel.android

import android.app.Application
import net.zalnevel.android.data.AppContainer

class ZalneVelApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
