/*
 * Checks two things. The first is the Xray config that XrayProcessBridge.start writes: start runs
 * until it fails for lack of a core binary, and then config.json is read from the runtime folder.
 * The second is how ConnectionHealthCheck reads replies from a scripted SOCKS5 server on port
 * 10808. Every stream() call overwrites the same config file, so each result has to be read before
 * the next call.
 */
package net.zalnevel.android

import android.util.Base64
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import net.zalnevel.android.core.ConnectionHealthCheck
import net.zalnevel.android.core.XrayProcessBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Xray config written for each scheme, and the health check's reading of SOCKS5 replies. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The stream settings of the config that start() writes; the core is missing, so it stops there. */
    private fun stream(uri: String): JSONObject {
        // The cache folder holds no core binary. Start therefore throws after writing the config,
        // and the checked message shows it stopped there and not on a URI error.
        app.applicationInfo.nativeLibraryDir = app.cacheDir.absolutePath
        val error = assertThrows(IllegalArgumentException::class.java) { XrayProcessBridge.start(app, uri) }
        assertEquals("Xray 内核缺失，请重新安装内测完整包", error.message)
        val config = JSONObject(File(app.filesDir, "xray-runtime/config.json").readText())
        // Only the first outbound is read; the test treats it as the node's own outbound.
        return config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
    }

    @Test
    fun streamSettingsFollowTheNodeUri() {
        // The ws path is percent-decoded, host becomes the Host header, and sni and fp go into
        // tlsSettings.
        val ws = stream("vless://id@hk.test:443?type=ws&path=%2Fws&host=cdn.test&security=tls&sni=s.test&fp=chrome")
        assertEquals("/ws", ws.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.test", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("s.test", ws.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("chrome", ws.getJSONObject("tlsSettings").getString("fingerprint"))

        // This trojan URI has no security parameter, yet it gets tls, and its serverName falls
        // back to the URI's host.
        val grpc = stream("trojan://pw@jp.test:443?type=grpc&serviceName=svc")
        assertEquals("tls", grpc.getString("security"))
        assertEquals("svc", grpc.getJSONObject("grpcSettings").getString("serviceName"))
        assertEquals("jp.test", grpc.getJSONObject("tlsSettings").getString("serverName"))

        // No type parameter gives network tcp, and peer supplies the Reality serverName.
        val reality = stream("vless://id@de.test:443?security=reality&pbk=KEY&sid=ab&peer=p.test")
        assertEquals("KEY", reality.getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("p.test", reality.getJSONObject("realitySettings").getString("serverName"))
        assertEquals("tcp", reality.getString("network"))

        // This VMess JSON is URL-safe Base64. Its tls field turns TLS on, and serverName comes
        // from add.
        val vmessJson = """{"add":"sg.test","port":"8443","id":"id","net":"ws","tls":"tls","path":"/v"}"""
        val vmess = stream("vmess://" + Base64.encodeToString(vmessJson.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
        assertEquals("/v", vmess.getJSONObject("wsSettings").getString("path"))
        assertEquals("sg.test", vmess.getJSONObject("tlsSettings").getString("serverName"))
        // Standard Base64 must be accepted too, and the ws path keeps its query part unchanged.
        val standardJson = """{"add":"sg.test","port":"8443","id":"id","net":"ws","path":"/v?ed=2048"}"""
        val standard = stream("vmess://" + Base64.encodeToString(standardJson.toByteArray(), Base64.NO_WRAP))
        assertEquals("/v?ed=2048", standard.getJSONObject("wsSettings").getString("path"))
    }

    @Test
    fun nodesWithoutTheirKeyOrAddressAreRefused() {
        // The file is deleted first, so its absence after the refusal shows that a refused node
        // writes no config.
        File(app.filesDir, "xray-runtime/config.json").delete()
        val noKey = assertThrows(IllegalArgumentException::class.java) {
            XrayProcessBridge.start(app, "vless://id@de.test:443?security=reality")
        }
        assertEquals("Reality 节点缺少 public key", noKey.message)
        assertFalse(File(app.filesDir, "xray-runtime/config.json").exists())
        // A URI with no port is refused with the port message.
        val noPort = assertThrows(IllegalArgumentException::class.java) { XrayProcessBridge.start(app, "trojan://pw@jp.test") }
        assertEquals("节点端口不正确", noPort.message)
    }

    /** A local SOCKS5 server on the core's port that answers the greeting and the CONNECT as given. */
    private fun healthCheckAgainst(greeting: ByteArray, reply: ByteArray): Throwable? = ServerSocket(10808).use { server ->
        thread {
            server.accept().use { socket ->
                socket.getInputStream().readNBytes(3)
                socket.getOutputStream().write(greeting)
                if (socket.getInputStream().readNBytes(10).size == 10) socket.getOutputStream().write(reply)
            }
        }
        // The result is the exception the check threw, or null if it passed.
        runCatching { ConnectionHealthCheck.verifyLocalSocks() }.exceptionOrNull()
    }

    @Test
    fun healthCheckReadsTheSocksReplies() {
        // A SOCKS5 success reply: version 5, REP 0, a reserved byte, ATYP 1, then a zero IPv4
        // address and port.
        val ok = byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        assertEquals(null, healthCheckAgainst(byteArrayOf(5, 0), ok))
        // Method 0xFF means no acceptable method. The check must fail with the local-channel
        // message without using the CONNECT reply.
        assertEquals("本地安全通道不可用", healthCheckAgainst(byteArrayOf(5, 0xFF.toByte()), ok)?.message)
        // REP 5 is connection refused, which must map to the line-unavailable message.
        assertEquals("线路暂时不可用", healthCheckAgainst(byteArrayOf(5, 0), byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))?.message)
    }
}
