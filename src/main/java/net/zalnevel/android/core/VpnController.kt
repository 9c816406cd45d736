/*
 * Holds the process-wide VPN status and a short activity log as state flows for observers, and
 * drives the VPN service through intents. start checks the node, publishes Connecting and asks the
 * service to start in the foreground. markConnected, markDisconnected and fail set the later
 * states. stop publishes Disconnecting first, then either sends a stop intent or, with no context,
 * stops both bridges in place and marks the state disconnected at once. Every state change also
 * adds a log entry.
 */
package net.zalnevel.android.core

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object VpnController {
    private const val TAG = "VpnController"

    private val snapshotFlow = MutableStateFlow(ConnectionSnapshot())
    val snapshot: StateFlow<ConnectionSnapshot> = snapshotFlow

    private val logsFlow = MutableStateFlow<List<ConnectionLog>>(emptyList())
    val logs: StateFlow<List<ConnectionLog>> = logsFlow

    fun start(context: Context, nodeName: String, nodeUri: String) {
        // A blank URI goes straight to Error and no intent is sent, so the snapshot never shows
        // Connecting for it.
        if (nodeUri.isBlank()) {
            fail("\u8282\u70b9\u914d\u7f6e\u4e0d\u53ef\u7528")
            return
        }
        snapshotFlow.value = ConnectionSnapshot(ConnectionState.Connecting, nodeName, "\u6b63\u5728\u51c6\u5907\u5b89\u5168\u8fde\u63a5")
        log("\u6b63\u5728\u8fde\u63a5 $nodeName")

        val intent = Intent(context, ZalneVelVpnService::class.java)
            .setAction(ZalneVelVpnService.ACTION_START)
            .putExtra(ZalneVelVpnService.EXTRA_NODE_NAME, nodeName)
            .putExtra(ZalneVelVpnService.EXTRA_NODE_URI, nodeUri)

        try {
            // If the platform refuses to start the service, the exception is caught and passed to
            // fail, so the snapshot moves from Connecting to Error with the exception message or a
            // fixed fallback text.
            context.startForegroundService(intent)
        } catch (throwable: Throwable) {
            Log.e(TAG, "Failed to start VPN service", throwable)
            fail(throwable.message ?: "\u5b89\u5168\u8fde\u63a5\u670d\u52a1\u542f\u52a8\u5931\u8d25")
        }
    }

    fun markConnected(nodeName: String) {
        snapshotFlow.value = ConnectionSnapshot(ConnectionState.Connected, nodeName, "\u5b89\u5168\u8fde\u63a5\u5df2\u5f00\u542f")
        log("\u5b89\u5168\u8fde\u63a5\u5df2\u5f00\u542f")
    }

    fun stop(context: Context? = null) {
        // Using copy keeps the current node name while only state and message change.
        snapshotFlow.update { it.copy(state = ConnectionState.Disconnecting, message = "\u6b63\u5728\u65ad\u5f00") }
        log("\u6b63\u5728\u65ad\u5f00")

        // With no context no intent can be sent, so the bridges are stopped here and Disconnected
        // is set at once; with a context the snapshot stays Disconnecting until markDisconnected
        // is called.
        if (context == null) {
            ShadowsocksBridge.stop()
            XrayProcessBridge.stop()
            markDisconnected()
            return
        }

        val intent = Intent(context, ZalneVelVpnService::class.java)
            .setAction(ZalneVelVpnService.ACTION_STOP)
        context.startService(intent)
    }

    fun markDisconnected() {
        // The node name is left at the snapshot default, which clears the previous node.
        snapshotFlow.value = ConnectionSnapshot(ConnectionState.Disconnected, message = "\u5df2\u65ad\u5f00")
        log("\u5df2\u65ad\u5f00")
    }

    fun fail(message: String) {
        // Unlike start and markConnected, fail keeps the current node name.
        snapshotFlow.update { it.copy(state = ConnectionState.Error, message = message) }
        log(message)
    }

    fun log(message: String) {
        // 最新的日志在前，最多保留 30 条
        logsFlow.update { current ->
            (listOf(ConnectionLog(System.currentTimeMillis(), message)) + current).take(30)
        }
    }
}
