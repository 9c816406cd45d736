/*
 * Extracts a host and port from vmess, shadowsocks, vless and trojan share links and measures
 * reachability by timing a TCP connect. nodeEndpoint picks a parser by scheme prefix, and each
 * parser returns null on any malformed piece. probeNodeLatency reports Unavailable both for links
 * it cannot parse and for connects that fail.
 */
@file:JvmName("NodeEndpointKt")

package net.zalnevel.android.domain

import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zalnevel.android.data.model.NodeOption
import org.json.JSONObject

suspend fun probeNodeLatency(node: NodeOption, timeoutMillis: Int = 1800): NodeLatency {
    val endpoint = node.rawUri.nodeEndpoint() ?: return NodeLatency.Unavailable
    return withContext(Dispatchers.IO) {
        val started = System.nanoTime()
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(endpoint.host, endpoint.port), timeoutMillis)
            }
            // Elapsed time covers only socket creation and connect; it is floored at 1 ms so a
            // Ready result never shows zero.
            val millis = ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L).toInt()
            NodeLatency.Ready(millis)
        }.getOrElse {
            NodeLatency.Unavailable
        }
    }
}

fun String.nodeEndpoint(): NodeEndpoint? {
    return when {
        startsWith("vmess://", ignoreCase = true) -> vmessEndpoint(this)
        startsWith("ss://", ignoreCase = true) -> shadowsocksEndpoint(this)
        startsWith("vless://", ignoreCase = true) || startsWith("trojan://", ignoreCase = true) -> uriEndpoint(this)
        else -> null
    }
}

private fun uriEndpoint(value: String): NodeEndpoint? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
    // URI reports -1 when the link carries no port, which this range check rejects.
    val port = uri.port.takeIf { it in 1..65535 } ?: return null
    return NodeEndpoint(host, port)
}

private fun vmessEndpoint(value: String): NodeEndpoint? {
    val payload = value.substringAfter("://").substringBefore('#')
    val decoded = decodeBase64Text(payload) ?: return null
    val json = runCatching { JSONObject(decoded) }.getOrNull() ?: return null
    val host = json.optString("add").takeIf { it.isNotBlank() } ?: return null
    // The port may appear in the JSON as a string or a number; both forms are accepted.
    val port = (json.optString("port").toIntOrNull() ?: json.optInt("port", -1)).takeIf { it in 1..65535 } ?: return null
    return NodeEndpoint(host, port)
}

private fun shadowsocksEndpoint(value: String): NodeEndpoint? {
    val body = value.substringAfter("ss://").substringBefore('#').substringBefore('?')
    val decoded = decodeBase64Text(body)
    // Prefers the body as written when it already contains '@'; otherwise the whole body must
    // decode from Base64 to a "userinfo@host:port" string.
    val raw = when {
        body.contains("@") -> body
        decoded?.contains("@") == true -> decoded
        else -> null
    } ?: return null
    // Splitting on the last '@' and the last ':' keeps credentials containing those characters out
    // of the host, and "[::1]:8388" yields host "::1" with port 8388.
    val authority = raw.substringAfterLast('@')
    val host = authority.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
    val port = authority.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
    if (host.isBlank()) return null
    return NodeEndpoint(URLDecoder.decode(host, StandardCharsets.UTF_8.name()), port)
}

// Accepts URL-safe and unpadded Base64; returns null when decoding fails or yields blank text.
private fun decodeBase64Text(value: String): String? {
    val normalized = value.replace('-', '+').replace('_', '/')
    // Pads to a multiple of four, so a six-character input gets two '=' and an eight-character one
    // gets none.
    val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
    return runCatching {
        String(Base64.decode(padded, Base64.DEFAULT), StandardCharsets.UTF_8)
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
