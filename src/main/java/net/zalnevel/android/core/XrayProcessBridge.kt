/*
 * Runs an Xray core as a child process that serves a SOCKS inbound on a loopback port, configured
 * from one vless, trojan or vmess node link. start checks the scheme, stops any earlier process,
 * copies the geo data files into a runtime directory, writes config.json from the parsed link and
 * launches the bundled binary with that config. The running process is kept in one AtomicReference
 * shared by start, stop and the log thread. stop clears that reference first, so the log thread
 * can tell an expected shutdown from a failure. Link parsing branches by scheme into per-protocol
 * outbound builders, which share streamSettings for transport and TLS or Reality options.
 */
package net.zalnevel.android.core

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

object XrayProcessBridge {
    private const val TAG = "ZalneVelXrayProcess"
    private const val LOCAL_HOST = "127.0.0.1"
    private const val LOCAL_PORT = 10808
    /**
     * Holds the one live core process, or null. getAndSet and compareAndSet ensure that only one
     * caller clears a given process.
     */
    private val processRef = AtomicReference<Process?>()

    fun start(context: Context, nodeUri: String) {
        require(isXrayUri(nodeUri)) { "当前节点格式暂不支持" }
        // Stopping first means a repeated start replaces the old process rather than running two
        // cores configured for the same local port.
        stop()
        val runtimeDir = ensureRuntime(context)
        val configFile = writeConfig(runtimeDir, nodeUri)
        // The core is looked up as a library file in the app's native library directory, not in
        // assets.
        val coreFile = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
        require(coreFile.exists()) { "Xray 内核缺失，请重新安装内测完整包" }
        Log.i(TAG, "Starting Xray process config=${configFile.absolutePath}")
        // Stderr is merged into stdout, so pumpLogs reads a single stream. The working directory
        // is the runtime dir, where the geo files sit.
        val process = ProcessBuilder(coreFile.absolutePath, "run", "-config", configFile.absolutePath)
            .directory(runtimeDir)
            .redirectErrorStream(true)
            .start()
        // The process is stored before the log thread starts, so the identity check in pumpLogs
        // compares against this process.
        processRef.set(process)
        pumpLogs(process)
        // A core that exits within 900 ms is reported as failed here. One that dies later is not
        // detected by start.
        Thread.sleep(900)
        if (!process.isAlive) {
            val code = runCatching { process.exitValue() }.getOrDefault(-1)
            // compareAndSet clears the reference only if no other start or stop has replaced it in
            // the meantime.
            processRef.compareAndSet(process, null)
            error("Xray 内核启动失败，退出码 $code")
        }
        VpnController.log("Xray 本地服务已启动")
    }

    /**
     * Returns at once when no process is stored. Otherwise it asks the process to end and waits up
     * to 900 ms, then kills it and waits up to 300 ms more. Any exception is logged, not thrown.
     */
    fun stop() {
        // The reference is cleared before destroying, so the log thread, whose stream closes now,
        // logs at debug level instead of warning.
        val process = processRef.getAndSet(null) ?: return
        runCatching {
            Log.i(TAG, "Stopping Xray process")
            process.destroy()
            if (!process.waitFor(900, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                process.waitFor(300, TimeUnit.MILLISECONDS)
            }
        }.onFailure { Log.w(TAG, "Xray stop failed", it) }
    }

    private fun ensureRuntime(context: Context): File {
        // The result of mkdirs is ignored. If the directory cannot be made, the asset copy below
        // throws.
        val dir = File(context.filesDir, "xray-runtime").apply { mkdirs() }
        // Both geo files are copied on every start, overwriting any earlier copies.
        copyAsset(context, "xray/geoip.dat", File(dir, "geoip.dat"))
        copyAsset(context, "xray/geosite.dat", File(dir, "geosite.dat"))
        return dir
    }

    private fun copyAsset(context: Context, assetPath: String, target: File) {
        context.assets.open(assetPath).use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
    }

    /**
     * Builds one SOCKS inbound without auth but with UDP, three DNS servers, and the proxy
     * outbound plus a dns outbound. A routing rule sends port-53 traffic from the SOCKS inbound to
     * dns-out. All other traffic goes to the first outbound, tagged proxy.
     */
    private fun writeConfig(runtimeDir: File, nodeUri: String): File {
        val root = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("tag", "socks-in")
                        .put("listen", LOCAL_HOST)
                        .put("port", LOCAL_PORT)
                        .put("protocol", "socks")
                        .put("settings", JSONObject().put("auth", "noauth").put("udp", true)),
                ),
            )
            .put(
                "dns",
                JSONObject().put(
                    "servers",
                    JSONArray().put("1.1.1.1").put("8.8.8.8").put("223.5.5.5"),
                ),
            )
            .put(
                "outbounds",
                JSONArray()
                    .put(outboundFromUri(nodeUri))
                    .put(JSONObject().put("tag", "dns-out").put("protocol", "dns")),
            )
            .put(
                "routing",
                JSONObject()
                    .put("domainStrategy", "IPIfNonMatch")
                    .put(
                        "rules",
                        JSONArray().put(
                            JSONObject()
                                .put("type", "field")
                                .put("inboundTag", JSONArray().put("socks-in"))
                                .put("network", "tcp,udp")
                                .put("port", "53")
                                .put("outboundTag", "dns-out"),
                        ),
                    ),
            )
        return File(runtimeDir, "config.json").apply { writeText(root.toString(), Charsets.UTF_8) }
    }

    /**
     * The scheme comparison is case-insensitive, matching isXrayUri. Any other scheme throws.
     */
    private fun outboundFromUri(nodeUri: String): JSONObject = when (nodeUri.substringBefore("://").lowercase(Locale.ROOT)) {
        "vless" -> vlessOutbound(nodeUri)
        "trojan" -> trojanOutbound(nodeUri)
        "vmess" -> vmessOutbound(nodeUri)
        else -> error("当前节点格式暂不支持")
    }

    private fun vlessOutbound(nodeUri: String): JSONObject {
        val uri = URI(nodeUri)
        val query = parseQuery(uri.rawQuery)
        // URI.port is -1 when the link has no port, so such links are rejected here.
        validateEndpoint(uri.host, uri.port)
        require(!uri.userInfo.isNullOrBlank()) { "节点参数不完整" }
        // This passes unless security is reality and pbk is missing or blank. A link with no
        // security key compares null and passes.
        require(
            !query["security"].equals("reality", ignoreCase = true) || !query["pbk"].isNullOrBlank(),
        ) { "Reality 节点缺少 public key" }
        val user = JSONObject()
            .put("id", uri.userInfo.orEmpty())
            .put("encryption", query["encryption"].orEmpty().ifBlank { "none" })
        // flow is written only when it is present and not blank.
        query["flow"]?.takeIf { it.isNotBlank() }?.let { user.put("flow", it) }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject()
                            .put("address", uri.host)
                            .put("port", uri.port)
                            .put("users", JSONArray().put(user)),
                    ),
                ),
            )
            .put("streamSettings", streamSettings(query, uri.host!!))
    }

    /**
     * Runs the same checks as vlessOutbound. The userInfo part becomes the trojan password, and
     * security defaults to tls when the link gives none.
     */
    private fun trojanOutbound(nodeUri: String): JSONObject {
        val uri = URI(nodeUri)
        val query = parseQuery(uri.rawQuery)
        validateEndpoint(uri.host, uri.port)
        require(!uri.userInfo.isNullOrBlank()) { "节点参数不完整" }
        require(
            !query["security"].equals("reality", ignoreCase = true) || !query["pbk"].isNullOrBlank(),
        ) { "Reality 节点缺少 public key" }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "trojan")
            .put(
                "settings",
                JSONObject().put(
                    "servers",
                    JSONArray().put(JSONObject().put("address", uri.host).put("port", uri.port).put("password", uri.userInfo.orEmpty())),
                ),
            )
            .put("streamSettings", streamSettings(query, uri.host!!, "tls"))
    }

    /**
     * vmess links carry a Base64 JSON object instead of URL fields. Its keys are mapped onto the
     * query names that streamSettings reads.
     */
    private fun vmessOutbound(nodeUri: String): JSONObject {
        val payload = nodeUri.substringAfter("://")
        val vmess = JSONObject(decodeBase64Payload(payload))
        // A missing or non-numeric port becomes -1 and fails validateEndpoint.
        validateEndpoint(vmess.optString("add"), vmess.optString("port").toIntOrNull() ?: -1)
        require(vmess.optString("id").isNotBlank()) { "节点参数不完整" }
        val query = mapOf(
            "type" to vmess.optString("net", "tcp"),
            "security" to vmess.optString("tls", "").ifBlank { "none" },
            "host" to vmess.optString("host", ""),
            "path" to vmess.optString("path", ""),
            "sni" to vmess.optString("sni", ""),
        )
        val user = JSONObject()
            .put("id", vmess.getString("id"))
            .put("alterId", vmess.optString("aid", "0").toIntOrNull() ?: 0)
            .put("security", vmess.optString("scy", "auto").ifBlank { "auto" })
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vmess")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject()
                            .put("address", vmess.getString("add"))
                            .put("port", vmess.optString("port").toInt())
                            .put("users", JSONArray().put(user)),
                    ),
                ),
            )
            .put("streamSettings", streamSettings(query, vmess.optString("add")))
    }

    /**
     * Both checks throw IllegalArgumentException. The port must lie in 1..65535.
     */
    private fun validateEndpoint(host: String?, port: Int) {
        require(!host.isNullOrBlank()) { "节点地址缺失" }
        require(port in 1..65535) { "节点端口不正确" }
    }

    /**
     * Only ws, grpc and httpupgrade get a transport block, and only tls and reality get a security
     * block. Other network or security values pass through with no extra settings.
     */
    private fun streamSettings(query: Map<String, String>, fallbackServerName: String, defaultSecurity: String = "none"): JSONObject {
        val network = query["type"].orEmpty().ifBlank { "tcp" }
        val security = query["security"].orEmpty().ifBlank { defaultSecurity }
        val stream = JSONObject()
            .put("network", network)
            .put("security", security)
        when (network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject()
                    .put("path", query["path"].orEmpty())
                    .put("headers", JSONObject().put("Host", query["host"].orEmpty())),
            )
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
            "httpupgrade" -> stream.put(
                "httpupgradeSettings",
                JSONObject().put("path", query["path"].orEmpty()).put("host", query["host"].orEmpty()),
            )
        }
        // The server name tries sni first, then peer, then the node host. For example, blank sni
        // and peer p gives p.
        val serverName = query["sni"].orEmpty().ifBlank { query["peer"].orEmpty() }.ifBlank { fallbackServerName }
        when (security) {
            "tls" -> stream.put(
                "tlsSettings",
                JSONObject()
                    .put("serverName", serverName)
                    .put("allowInsecure", false)
                    .also { json -> query["fp"]?.takeIf { it.isNotBlank() }?.let { fp -> json.put("fingerprint", fp) } },
            )
            "reality" -> stream.put(
                "realitySettings",
                JSONObject()
                    .put("serverName", serverName)
                    .also { json -> query["fp"]?.takeIf { it.isNotBlank() }?.let { fp -> json.put("fingerprint", fp) } }
                    .also { json -> query["pbk"]?.takeIf { it.isNotBlank() }?.let { pbk -> json.put("publicKey", pbk) } }
                    .also { json -> query["sid"]?.takeIf { it.isNotBlank() }?.let { sid -> json.put("shortId", sid) } }
                    .also { json -> query["spx"]?.takeIf { it.isNotBlank() }?.let { spx -> json.put("spiderX", spx) } },
            )
        }
        return stream
    }

    /**
     * Splits on '&' and URL-decodes each key and value. A part without '=' gets an empty value,
     * blank keys are dropped, and for a repeated key the last value wins.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        return rawQuery.split('&')
            .mapNotNull { part ->
                val key = decodeUrl(part.substringBefore('='))
                val value = decodeUrl(part.substringAfter('=', ""))
                if (key.isBlank()) null else key to value
            }
            .toMap()
    }

    private fun decodeBase64Payload(payload: String): String {
        // Anything after '#' is dropped before decoding, since it is not part of the encoded JSON.
        // URL-safe characters are mapped to standard Base64, so both alphabets decode.
        val compact = payload.substringBefore('#').trim().replace('-', '+').replace('_', '/')
        // Restores the stripped padding. Length 10 gives (4-2)%4 = 2 '=' signs, and length 8 gives
        // 0.
        val padded = compact + "=".repeat((4 - compact.length % 4) % 4)
        // The decoded bytes become a String using the platform default charset.
        return String(Base64.decode(padded, Base64.DEFAULT))
    }

    private fun decodeUrl(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())

    /**
     * Reads the merged output on a daemon thread until the stream ends. Every line goes to logcat.
     * Lines containing failed or error, cut to 120 characters, also go to VpnController.log.
     */
    private fun pumpLogs(process: Process) {
        Thread(
            {
                runCatching {
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            Log.i(TAG, line)
                            if (line.contains("failed", ignoreCase = true) || line.contains("error", ignoreCase = true)) {
                                VpnController.log("Xray: ${line.take(120)}")
                            }
                        }
                    }
                }.onFailure { error ->
                    if (processRef.get() === process) {
                        Log.w(TAG, "Xray log reader stopped", error)
                    } else {
                        Log.d(TAG, "Xray log reader closed")
                    }
                }
            },
            "zalnevel-xray-log",
        ).apply { isDaemon = true }.start()
    }

    /**
     * This case-insensitive prefix check gates start before any file or process work is done.
     */
    private fun isXrayUri(nodeUri: String): Boolean =
        nodeUri.startsWith("vless://", ignoreCase = true) ||
            nodeUri.startsWith("trojan://", ignoreCase = true) ||
            nodeUri.startsWith("vmess://", ignoreCase = true)
}
