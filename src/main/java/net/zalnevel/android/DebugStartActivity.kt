/*
 * Activity with no UI that reads a node name and URI from its intent, gets VPN consent if the
 * system requires it, passes both to VpnController and finishes. When consent is already held,
 * VpnService.prepare returns null and the VPN starts at once. Otherwise the user's answer arrives
 * in onActivityResult.
 */
package net.zalnevel.android

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import net.zalnevel.android.core.VpnController

class DebugStartActivity : Activity() {
    private var nodeName: String = "Debug Node"
    private var nodeUri: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nodeName = intent.getStringExtra(EXTRA_NODE_NAME) ?: nodeName
        nodeUri = intent.getStringExtra(EXTRA_NODE_URI) ?: ""

        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            @Suppress("DEPRECATION")
            startActivityForResult(prepareIntent, REQUEST_VPN)
        } else {
            startVpn()
        }
    }

    @Deprecated("Deprecated in Android API, acceptable for this debug-only bridge.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A different request code or a refused dialog is reported to VpnController as a failure,
        // and the activity still closes.
        if (requestCode == REQUEST_VPN && resultCode == Activity.RESULT_OK) {
            startVpn()
        } else {
            VpnController.fail("VPN permission was not granted")
            finish()
        }
    }

    private fun startVpn() {
        VpnController.start(this, nodeName, nodeUri)
        finish()
    }

    companion object {
        const val EXTRA_NODE_NAME = "node_name"
        const val EXTRA_NODE_URI = "node_uri"
        private const val REQUEST_VPN = 8001
    }
}
