package net.zalnevel.android.core

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

object ShadowsocksBridge {
    private const val TAG = "ZalneVelSS"
    private const val LOCAL_HOST = "127.0.0.1"
    private const val LOCAL_PORT = 10808
    @Volatile private var process: Process? = null

    @Throws(IOException::class, InterruptedException::class)
    fun start(context: Context, serverUri: String) {
        require(serverUri.startsWith("ss://", ignoreCase = true)) { "当前测试版本仅支持 Shadowsocks 节点" }
        stop()
        val binary = File(context.applicationInfo.nativeLibraryDir, "libsslocal.so")
        require(binary.exists()) { "Shadowsocks 内核缺失，请重新安装内测完整包" }
        // Passing false as the second argument grants execute permission to every user, not only
        // the owner.
        binary.setExecutable(true, false)
        val command = listOf(
            binary.absolutePath,
            "-b", "$LOCAL_HOST:$LOCAL_PORT", "--server-url",
            serverUri,
            "--no-delay",
        )
        Log.i(TAG, "Starting sslocal at 127.0.0.1:$LOCAL_PORT")
        // Merging stderr into stdout lets one reader thread drain both streams, so the child
        // cannot stall on an unread stderr pipe.
        val started = ProcessBuilder(command).redirectErrorStream(true).start()
        process = started
        pipeLogs(started)
        // This fixed 350 ms grace period only catches a process that exits at once. A process that
        // dies later passes the check.
        Thread.sleep(350)
        if (!started.isAlive) {
            val code = runCatching { started.exitValue() }.getOrDefault(-1)
            process = null
            error("Shadowsocks 内核启动失败，退出码 $code")
        }
        VpnController.log("Shadowsocks 本地服务已启动")
    }

    fun stop() {
        val current = process ?: return
        process = null
        runCatching {
            Log.i(TAG, "Stopping sslocal")
            current.destroy()
            // Allows 800 ms for the process to exit after destroy before forcing it.
            if (!current.waitFor(800, TimeUnit.MILLISECONDS)) current.destroyForcibly()
        }.onFailure { Log.w(TAG, "Failed to stop sslocal", it) }
    }

    private fun pipeLogs(started: Process) {
        Thread({
            runCatching {
                BufferedReader(InputStreamReader(started.inputStream)).useLines { lines ->
                    lines.forEach { line ->
                        Log.i(TAG, line)
                        if (line.contains("ERROR", ignoreCase = true) || line.contains("failed", ignoreCase = true)) {
                            VpnController.log("Shadowsocks: $line")
                        }
                    }
                }
            }.onFailure {
                // If process no longer points at this process, stop or a restart closed it, so the
                // failure is logged only at debug level.
                if (process === started) Log.w(TAG, "sslocal log reader stopped", it) else Log.d(TAG, "sslocal log reader closed")
            }
        }, "zalnevel-sslocal-log").apply { isDaemon = true }.start()
    }
}
