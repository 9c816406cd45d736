package net.zalnevel.android.core

import android.content.Context
import android.util.Log
import hev.htproxy.TProxyService
import java.io.File

object Tun2SocksBridge {
    private const val TAG = "XXLinkTun2Socks"
    private const val SOCKS_PORT = 10808
    private const val SOCKS_HOST = "127.0.0.1"

    /**
     * Created on first use; start, stop and stats all go through this same instance.
     */
    private val service: TProxyService by lazy { TProxyService() }

    fun start(context: Context, tunFd: Int, udpMode: SocksUdpMode = SocksUdpMode.Tcp) {
        require(tunFd >= 0) { "TUN fd is invalid" }
        val config = writeConfig(context, udpMode)
        Log.i(TAG, "Starting tun2socks fd=$tunFd config=${config.absolutePath}")
        service.TProxyStartService(config.absolutePath, tunFd)
    }

    fun stop() {
        runCatching {
            Log.i(TAG, "Stopping tun2socks")
            service.TProxyStopService()
        }.onFailure { error ->
            Log.w(TAG, "tun2socks stop failed", error)
        }
    }

    fun stats(): LongArray {
        return runCatching { service.TProxyGetStats() }.getOrNull() ?: longArrayOf(0, 0, 0, 0)
    }

    private fun writeConfig(context: Context, udpMode: SocksUdpMode): File {
        // Overwritten on every start, so the UDP mode of the latest call always wins.
        val file = File(context.filesDir, "hev-socks5-tunnel.yml")
        file.writeText(
            """
            tunnel:
              mtu: 1500
              ipv4: 10.8.0.2

            socks5:
              port: $SOCKS_PORT
              address: $SOCKS_HOST
              udp: '${udpMode.configValue}'

            misc:
              task-stack-size: 1048576
              tcp-buffer-size: 65536
              udp-recv-buffer-size: 524288
              udp-copy-buffer-nums: 10
              connect-timeout: 10000
              tcp-read-write-timeout: 300000
              udp-read-write-timeout: 60000
              log-level: warn
            """.trimIndent()
        )
        return file
    }
}
