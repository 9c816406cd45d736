/*
 * Runs the VPN as an Android VpnService. Start and stop intents are handled one at a time on a
 * single-thread executor, and the connection itself is built on a separate worker thread. A start
 * bumps a generation counter and tears down earlier native layers. It then establishes the TUN
 * interface, detaches its fd, and starts the local proxy (Shadowsocks or Xray) and tun2socks under
 * nativeLock. Every step rechecks the generation, so a newer start or a stop cancels older work
 * through ConnectionCanceledException. Ownership of the raw fd moves from a local holder to
 * activeTunFd. Progress and failures are reported through VpnController and a foreground
 * notification.
 */
package net.zalnevel.android.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import net.zalnevel.android.MainActivity
import net.zalnevel.android.R

class ZalneVelVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    @Volatile
    private var worker: Thread? = null
    /**
     * Incremented by every start and every stop; a worker whose captured value no longer matches
     * treats itself as canceled.
     */
    private val connectionGeneration = AtomicInteger(0)
    /**
     * Guards starting and stopping the native bridges together with the
     * activeTunFd/activeTunGeneration pair, so those change as one.
     */
    private val nativeLock = Any()
    /**
     * Raw TUN fd owned by the native layers, or -1 when none; whoever swaps it to -1 must close
     * it.
     */
    private val activeTunFd = AtomicInteger(-1)
    /**
     * Generation that installed activeTunFd, so a canceled attempt can stop the native layers only
     * if they are still its own.
     */
    private val activeTunGeneration = AtomicInteger(-1)
    /**
     * Any stopConnection call that overlaps a running one returns at once.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * One thread runs start and stop requests in arrival order; as a daemon thread it does not
     * keep the process alive.
     */
    private val lifecycleExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "zalnevel-vpn-lifecycle").apply { isDaemon = true }
    }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val name = intent.getStringExtra(EXTRA_NODE_NAME).orEmpty()
                val uri = intent.getStringExtra(EXTRA_NODE_URI).orEmpty()
                // A missing extra and an unrecognised name both end up as Full.
                val debugMode = intent.getStringExtra(EXTRA_DEBUG_MODE)?.let(VpnDebugMode::fromName) ?: VpnDebugMode.Full
                startConnectionAsync(name, uri, debugMode)
            }
            ACTION_STOP -> stopConnectionAsync()
        }
        // Intents without a known action do nothing; START_NOT_STICKY keeps the system from
        // recreating the service with a null intent.
        return START_NOT_STICKY
    }

    private fun startConnectionAsync(name: String, uri: String, debugMode: VpnDebugMode) {
        lifecycleExecutor.execute { startConnection(name, uri, debugMode) }
    }

    private fun startConnection(name: String, uri: String, debugMode: VpnDebugMode) {
        val generation = connectionGeneration.incrementAndGet()
        // Goes foreground before validating, so even the unsupported-URI path calls
        // startForeground before stopForeground and stopSelf.
        startForeground(NOTIFICATION_ID, notification("正在连接", name.ifBlank { "自动选择" }))
        if (!uri.isSupportedNodeUri()) {
            VpnController.fail("当前节点格式暂不支持")
            stopNativeLayers()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Interrupts the previous worker and stops native layers with no generation check,
        // clearing whatever an earlier attempt set up.
        worker?.interrupt()
        stopNativeLayers()
        val thread = Thread({ runConnection(generation, name, uri, debugMode) }, "zalnevel-connection-start")
        thread.start()
        worker = thread
    }

    private fun runConnection(generation: Int, name: String, uri: String, debugMode: VpnDebugMode) {
        // Holds the detached fd until ownership moves to activeTunFd; closed here if start aborts first
        var detachedTunFdForCleanup: Int? = null
        try {
            ensureCurrent(generation)
            Log.i(TAG, "Starting connection debugMode=${debugMode.name} node=$name")
            Log.i(TAG, "Establishing Android VPN interface")
            val descriptor = excludeVpnLoopbackApps(
                Builder()
                    .setSession("ZalneVel")
                    .setMtu(1500)
                    .addAddress("10.8.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
            )
                .establish() ?: throw IllegalStateException("无法建立本地网络接口")
            tun = descriptor
            // After detachFd the descriptor no longer owns the fd, so from here it can only be
            // closed through adoptFd.
            val tunFd = descriptor.detachFd()
            detachedTunFdForCleanup = tunFd
            tun = null
            // One more generation check under the lock, then the fd moves to activeTunFd and the
            // local holder is cleared, so it is never owned by both.
            synchronized(nativeLock) {
                ensureCurrent(generation)
                activeTunFd.set(tunFd)
                activeTunGeneration.set(generation)
                detachedTunFdForCleanup = null
            }
            Log.i(TAG, "Android VPN interface established fd=$tunFd")
            startNativeLayers(generation, uri, debugMode, tunFd)
            ensureCurrent(generation)
            // Only Full mode starts both the proxy and tun2socks, so only then is the health check
            // run.
            if (debugMode == VpnDebugMode.Full) {
                ConnectionHealthCheck.verifyLocalSocks()
            }
            ensureCurrent(generation)
            VpnController.markConnected(name)
            startForeground(NOTIFICATION_ID, notification("安全连接已开启", name))
        } catch (error: Throwable) {
            // Canceled: closes an fd that never reached activeTunFd, and stops native layers only
            // if they still belong to this generation, so a newer attempt's layers keep running.
            if (error is ConnectionCanceledException) {
                Log.i(TAG, "Connection start canceled")
                detachedTunFdForCleanup?.let { fd -> runCatching { ParcelFileDescriptor.adoptFd(fd).close() } }
                stopNativeLayers(generation)
            } else if (generation != connectionGeneration.get()) {
                Log.i(TAG, "Ignoring stale connection failure")
                detachedTunFdForCleanup?.let { fd -> runCatching { ParcelFileDescriptor.adoptFd(fd).close() } }
                stopNativeLayers(generation)
            } else {
                Log.e(TAG, "Connection failed", error)
                detachedTunFdForCleanup?.let { fd -> runCatching { ParcelFileDescriptor.adoptFd(fd).close() } }
                VpnController.fail(error.message ?: "连接启动失败")
                stopConnection(updateState = false)
            }
        }
    }

    /**
     * Example: start A takes generation 1, a stop bumps the counter to 2, and A's next check sees
     * 1 != 2 and throws.
     */
    private fun ensureCurrent(generation: Int) {
        if (generation != connectionGeneration.get() || Thread.currentThread().isInterrupted) {
            throw ConnectionCanceledException()
        }
    }

    private fun startNativeLayers(
        generation: Int,
        uri: String,
        debugMode: VpnDebugMode,
        tunFd: Int,
    ) {
        synchronized(nativeLock) {
            ensureCurrent(generation)
            val socksUdpMode = if (uri.startsWith("ss://", ignoreCase = true)) {
                SocksUdpMode.Tcp
            } else {
                SocksUdpMode.Udp
            }
            // HevOnly skips the proxy and XrayOnly skips tun2socks; Full starts both, the proxy
            // first.
            if (debugMode != VpnDebugMode.HevOnly) {
                if (uri.startsWith("ss://", ignoreCase = true)) {
                    ShadowsocksBridge.start(this, uri)
                } else {
                    XrayProcessBridge.start(this, uri)
                }
            } else {
                Log.w(TAG, "Debug mode HEV_ONLY: skipping local proxy start")
            }
            // Rechecked between the two starts so a cancel does not launch tun2socks after a proxy
            // that is about to be torn down.
            ensureCurrent(generation)
            if (debugMode != VpnDebugMode.XrayOnly) {
                Tun2SocksBridge.start(this, tunFd, socksUdpMode)
            } else {
                Log.w(TAG, "Debug mode XRAY_ONLY: skipping tun2socks start")
            }
            ensureCurrent(generation)
        }
    }

    /**
     * The generation is bumped before teardown so any in-flight start cancels at its next check.
     */
    private fun stopConnection(updateState: Boolean = true) {
        if (!stopping.compareAndSet(false, true)) return
        connectionGeneration.incrementAndGet()
        worker?.interrupt()
        worker = null
        try {
            stopNativeLayers()
            // tun is set only briefly between establish and detachFd, so this closes it only if a
            // stop lands inside that window.
            runCatching { tun?.close() }
            tun = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            if (updateState) VpnController.markDisconnected()
            stopSelf()
        } finally {
            stopping.set(false)
        }
    }

    private fun stopConnectionAsync(updateState: Boolean = true) {
        lifecycleExecutor.execute { stopConnection(updateState) }
    }

    /**
     * With a generation, it acts only if the active fd belongs to it; e.g. attempt 3 canceled
     * before publishing its fd sees -1 != 3 and returns. With null it always stops all three
     * bridges.
     */
    private fun stopNativeLayers(expectedGeneration: Int? = null) {
        synchronized(nativeLock) {
            if (expectedGeneration != null && activeTunGeneration.get() != expectedGeneration) {
                return
            }
            Tun2SocksBridge.stop()
            ShadowsocksBridge.stop()
            XrayProcessBridge.stop()
            // getAndSet gives the fd to exactly one caller, so repeated stops close it only once.
            val tunFdToClose = activeTunFd.getAndSet(-1)
            activeTunGeneration.set(-1)
            if (tunFdToClose >= 0) {
                runCatching { ParcelFileDescriptor.adoptFd(tunFdToClose).close() }
            }
        }
    }

    private fun excludeVpnLoopbackApps(builder: VpnService.Builder): VpnService.Builder {
        addDisallowedPackage(builder, packageName)
        return builder
    }

    /**
     * On failure it only logs, and the VPN then also routes this app's own traffic.
     */
    private fun addDisallowedPackage(builder: VpnService.Builder, packageName: String) {
        runCatching {
            builder.addDisallowedApplication(packageName)
        }.onFailure { error ->
            Log.d(TAG, "Skipping VPN exclusion for $packageName", error)
        }
    }

    /**
     * Stops directly on the calling thread, not through the executor, then shuts the executor down
     * so queued work can't restart anything.
     */
    override fun onDestroy() {
        worker?.interrupt()
        worker = null
        stopConnection(updateState = false)
        lifecycleExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Reports the failure first; updateState=false keeps that message instead of marking the
     * connection disconnected.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        VpnController.fail("安全连接授权已关闭")
        stopConnection(updateState = false)
        super.onRevoke()
    }

    private fun notification(title: String, text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and alert-once; the same NOTIFICATION_ID lets the connected notification replace
        // the connecting one silently.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun ensureNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ZalneVel 安全连接",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_START = "net.zalnevel.android.action.START"
        const val ACTION_STOP = "net.zalnevel.android.action.STOP"
        const val EXTRA_NODE_NAME = "node_name"
        const val EXTRA_NODE_URI = "node_uri"
        const val EXTRA_DEBUG_MODE = "debug_mode"

        private const val CHANNEL_ID = "zalnevel_connection"
        private const val NOTIFICATION_ID = 1001
        private const val TAG = "ZalneVelVpn"
    }
}

/**
 * Matches the scheme prefix ignoring case; only these four schemes pass startConnection's check.
 */
internal fun String.isSupportedNodeUri(): Boolean {
    return startsWith("ss://", ignoreCase = true) ||
        startsWith("vless://", ignoreCase = true) ||
        startsWith("trojan://", ignoreCase = true) ||
        startsWith("vmess://", ignoreCase = true)
}
