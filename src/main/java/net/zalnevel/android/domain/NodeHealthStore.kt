/*
 * Persists, per node id, the wall-clock time of its last successful use in app-private preferences
 * under "success:<id>". lastSuccessAt returns 0 for nodes never recorded, and writes go out
 * asynchronously through apply.
 */
package net.zalnevel.android.domain

import android.content.Context
import android.content.SharedPreferences
import net.zalnevel.android.data.model.NodeOption

class NodeHealthStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun recordSuccess(node: NodeOption) {
        preferences.edit().putLong(successKey(node.id), System.currentTimeMillis()).apply()
    }

    fun lastSuccessAt(node: NodeOption): Long {
        return preferences.getLong(successKey(node.id), 0L)
    }

    private fun successKey(id: String): String = "success:$id"

    companion object {
        private const val PREFS_NAME = "zalnevel_node_health"
    }
}
