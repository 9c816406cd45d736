/*
 * Wraps the account, traffic and promo API calls in Result values, and turns a subscription into a
 * list of connectable nodes. Each repository call fails with ZalneVelApiException when the
 * response is unsuccessful, carrying the server's message when there is one. connectableNodes
 * fetches the v2ray body, the Clash body and the ping targets, then hands them to
 * parseConnectableNodes. That function decodes the node URIs and names each one from a matching
 * Clash entry, from the URI itself, or from an inferred city and tier. It then sorts the nodes,
 * numbers placeholder names and drops duplicate names.
 */
package net.zalnevel.android.data.repository

import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import net.zalnevel.android.data.api.ZalneVelApi
import net.zalnevel.android.data.model.NodeOption
import net.zalnevel.android.data.model.PingTarget
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.TrafficRedeemResult
import net.zalnevel.android.data.model.TrafficReportRequest
import net.zalnevel.android.data.model.TrafficReportResult
import net.zalnevel.android.data.model.UsageData
import net.zalnevel.android.domain.nodeEndpoint
import net.zalnevel.android.domain.normalizeNodeName
import org.json.JSONObject

class SubscriptionRepository(
    private val api: ZalneVelApi,
) {
    /**
     * Unlike the other calls, a successful response with null data is returned as a successful
     * null subscription.
     */
    suspend fun currentSubscription(): Result<Subscription?> = runCatching {
        val response = api.currentSubscription()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法获取订阅", response.error?.code)
        response.data
    }

    /**
     * Unlike currentSubscription, a null payload here is a failure even when success is true.
     */
    suspend fun usage(): Result<UsageData> = runCatching {
        val response = api.usage()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法获取流量信息", response.error?.code)
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "无法获取流量信息", response.error?.code)
    }

    suspend fun publicBenefit(): Result<PublicBenefitStatus> = runCatching {
        val response = api.publicBenefit()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法获取公益流量状态", response.error?.code)
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "无法获取公益流量状态", response.error?.code)
    }

    suspend fun claimPublicBenefit(): Result<PublicBenefitStatus> = runCatching {
        val response = api.claimPublicBenefit()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "公益流量领取失败", response.error?.code)
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "公益流量领取失败", response.error?.code)
    }

    suspend fun reportTraffic(
        nodeId: String?,
        bytesUp: Long,
        bytesDown: Long,
    ): Result<TrafficReportResult> = runCatching {
        // Negative byte counts are clamped to 0 before sending, and the timestamp comes from the
        // device's wall clock.
        val response = api.reportTraffic(
            TrafficReportRequest(
                nodeId,
                bytesUp.coerceAtLeast(0L),
                bytesDown.coerceAtLeast(0L),
                System.currentTimeMillis(),
            ),
        )
        // Failures are checked in two steps: first the success flag, then a null payload. Either
        // one surfaces as ZalneVelApiException with the server's message when present.
        if (!response.success) {
            throw ZalneVelApiException(response.error?.message ?: "流量状态检查失败", response.error?.code)
        }
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "流量状态检查失败", response.error?.code)
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("流量状态检查失败")
    }

    suspend fun redeemTrafficPromo(code: String): Result<TrafficRedeemResult> = runCatching {
        // The code is trimmed and uppercased before the blank check, so " abc " is sent as "ABC"
        // and an all-space code fails without calling the API.
        val normalized = code.trim().uppercase()
        if (normalized.isBlank()) {
            throw ZalneVelApiException("请输入优惠码")
        }
        val response = api.redeemTrafficPromo(mapOf("code" to normalized))
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "优惠码兑换失败", response.error?.code)
        // On a null payload this uses the fixed message and ignores any server message.
        response.data ?: throw ZalneVelApiException("优惠码兑换失败", response.error?.code)
    }

    suspend fun connectableNodes(subscription: Subscription?): Result<List<NodeOption>> = runCatching {
        // extractToken always returns a string, so only a null subscription fails here.
        val token = subscription?.extractToken() ?: throw ZalneVelApiException("无法读取节点列表")
        // A failure of this v2ray fetch is not caught locally, so it fails the whole call; the
        // Clash and ping fetches below are optional.
        val v2ray = api.subscriptionConfig(token, "v2ray")
        // Clash names and ping targets are optional; failures fall back to empty lists.
        val clashNames = runCatching {
            parseClashNodeNames(api.subscriptionConfig(token, "clash"))
        }.getOrDefault(emptyList())
        val pingTargets = runCatching {
            val response = api.pingTargets()
            if (response.success) response.data.orEmpty() else emptyList()
        }.getOrDefault(emptyList())

        parseConnectableNodes(v2ray, clashNames, pingTargets)
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("无法读取节点列表")
    }
}

fun Subscription.extractToken(): String {
    val raw = subUrl.trim()
    val path = runCatching { URI(raw).path }.getOrNull() ?: ""
    val tail = path.ifBlank { raw }.substringAfterLast('/').substringBefore('?')
    return tail.ifBlank { raw }
}

/**
 * Order matters here. Lines whose conversion throws are dropped. Sorting by protocol priority and
 * then name comes before numbering, so placeholder numbers follow the sorted order. distinctBy
 * runs after numbering and keeps the first node for each final name.
 */
fun parseConnectableNodes(
    body: String,
    nameSources: List<ClashNodeName>,
    pingTargets: List<PingTarget>,
): List<NodeOption> {
    val decoded = decodeSubscriptionText(body)
    return decoded.lineSequence()
        .map { it.trim() }
        .filter { isSupportedNodeLine(it) }
        .mapNotNull { runCatching { toNodeOption(it, nameSources, pingTargets) }.getOrNull() }
        .sortedWith(compareBy<NodeOption> { protocolPriority(it.protocol) }.thenBy { it.name })
        .toList()
        .let { numberFallbackNodes(it) }
        .distinctBy { it.name }
}

/**
 * This is a line-based reader for the "proxies:" section, not a full YAML parser. It only
 * recognises a line that is exactly "proxies:" after trimming its end, and it keeps only entries
 * that have name, server, port and type.
 */
fun parseClashNodeNames(body: String): List<ClashNodeName> {
    val result = mutableListOf<ClashNodeName>()
    var inProxies = false
    var current = mutableMapOf<String, String>()

    // flush records the pending entry only when name, server and type are non-blank and port is in
    // 1..65535, with the type normalised. It always resets current, so an incomplete entry is
    // discarded.
    fun flush() {
        val name = current["name"]?.trimYamlScalar().orEmpty()
        val host = current["server"]?.trimYamlScalar().orEmpty()
        val port = current["port"]?.trimYamlScalar()?.toIntOrNull()
        val protocol = current["type"]?.trimYamlScalar().orEmpty()
        if (name.isNotBlank() && host.isNotBlank() && port in 1..65535 && protocol.isNotBlank()) {
            result += ClashNodeName(name, host, port!!, normalizeProtocol(protocol))
        }
        current = mutableMapOf()
    }

    body.lineSequence().forEach { rawLine ->
        val line = rawLine.trimEnd()
        if (line == "proxies:") {
            inProxies = true
            return@forEach
        }
        // A line that is not indented by two spaces and ends with ':' is treated as the next
        // top-level key, so it closes the section.
        if (inProxies && !rawLine.startsWith("  ") && line.endsWith(":")) {
            flush()
            inProxies = false
            return@forEach
        }
        if (!inProxies) return@forEach
        // A "- " line starts a new item, so the previous item is flushed first.
        if (line.trimStart().startsWith("- ")) {
            flush()
            val body = line.trimStart().removePrefix("- ").trim()
            // An inline item such as "- {name: A, server: h, port: 443, type: vless}" is complete
            // on its own line, so it is flushed at once.
            parseClashInlineMap(body)?.let {
                current.putAll(it)
                flush()
                return@forEach
            }
            // For a block item like "- name: HK 01", the key on the dash line is stored whatever
            // it is. The following indented lines fill in the rest.
            body.substringBefore(':', "").trim().takeIf { it.isNotBlank() }?.let { key ->
                current[key] = body.substringAfter(':', "").trim()
            }
            return@forEach
        }
        if (!line.trimStart().contains(":")) return@forEach
        val keyValue = line.trim()
        val key = keyValue.substringBefore(':').trim()
        // Only these four keys are kept from continuation lines; everything else is ignored.
        if (key in setOf("name", "server", "port", "type")) {
            current[key] = keyValue.substringAfter(':').trim()
        }
    }
    // The last item has no following "- " line to trigger its flush, so it is flushed here.
    if (inProxies) flush()
    return result
}

/**
 * Returns null for anything not wrapped in braces, which tells the caller to treat the item as a
 * block entry.
 */
private fun parseClashInlineMap(item: String): MutableMap<String, String>? {
    val trimmed = item.trim()
    if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null
    val body = trimmed.removePrefix("{").removeSuffix("}")
    val result = mutableMapOf<String, String>()
    body.splitYamlInlineMap().forEach { pair ->
        val key = pair.substringBefore(':', "").trim().trimYamlScalar()
        val value = pair.substringAfter(':', "").trim().trimYamlScalar()
        if (key in setOf("name", "server", "port", "type")) {
            result[key] = value
        }
    }
    return result
}

/**
 * Splits on commas outside quotes, so `name: "a, b", port: 443` gives two parts. Quote characters
 * are kept and are stripped later by trimYamlScalar.
 */
private fun String.splitYamlInlineMap(): List<String> {
    val parts = mutableListOf<String>()
    val current = StringBuilder()
    var quote: Char? = null
    forEach { char ->
        when {
            quote != null -> {
                if (char == quote) quote = null
                current.append(char)
            }
            char == '\'' || char == '"' -> {
                quote = char
                current.append(char)
            }
            char == ',' -> {
                parts += current.toString().trim()
                current.clear()
            }
            else -> current.append(char)
        }
    }
    if (current.isNotBlank()) parts += current.toString().trim()
    return parts
}

/**
 * Removes one surrounding pair of double quotes, then one pair of single quotes.
 */
private fun String.trimYamlScalar(): String = trim().removeSurrounding("\"").removeSurrounding("'").trim()

/**
 * Text that already has a node URI line is returned unchanged. Otherwise newlines are removed and
 * standard Base64 is tried, then URL-safe Base64. If both fail or decode to blank, the trimmed
 * original is returned.
 */
private fun decodeSubscriptionText(body: String): String {
    val trimmed = body.trim()
    if (trimmed.isBlank()) return ""
    if (trimmed.lineSequence().any { isSupportedNodeLine(it) }) return trimmed
    val normalized = trimmed.replace("\n", "").replace("\r", "")
    return decodeBase64Text(normalized, Base64.DEFAULT)
        ?: decodeBase64Text(normalized, Base64.URL_SAFE or Base64.NO_WRAP)
        ?: trimmed
}

private fun decodeBase64Text(body: String, flags: Int): String? {
    // Pads to a multiple of 4: a length of 10 gives (4 - 2) % 4 = 2 '=' characters, and a length
    // of 8 gives none.
    val padded = body + "=".repeat((4 - body.length % 4) % 4)
    return runCatching { String(Base64.decode(padded, flags), Charsets.UTF_8) }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}

/**
 * The match is case-insensitive; toNodeOption lowercases the scheme afterwards.
 */
fun isSupportedNodeLine(line: String): Boolean =
    line.startsWith("vless://", ignoreCase = true) ||
        line.startsWith("trojan://", ignoreCase = true) ||
        line.startsWith("vmess://", ignoreCase = true) ||
        line.startsWith("ss://", ignoreCase = true)

private fun toNodeOption(
    uri: String,
    nameSources: List<ClashNodeName>,
    pingTargets: List<PingTarget>,
): NodeOption {
    val protocol = uri.substringBefore("://").lowercase()
    val rawName = extractNodeName(uri)
    val endpoint = uri.nodeEndpoint()
    // A Clash name is taken from the first entry whose host matches case-insensitively and whose
    // port and normalised protocol both match.
    val matchedSourceName = endpoint?.let { target ->
        nameSources.firstOrNull {
            it.host.equals(target.host, ignoreCase = true) &&
                it.port == target.port &&
                it.protocol == normalizeProtocol(protocol)
        }
    }?.name
    // The id is derived from the URI's hashCode, so identical URIs get identical ids.
    val id = "$protocol:${Integer.toHexString(uri.hashCode())}"
    val displayName = buildDisplayNodeName(matchedSourceName ?: rawName, endpoint?.host)
    // The ping id is the nodeId of the first ping target with the same host (ignoring case) and
    // port, or null if none matches.
    val ping = endpoint?.let { target ->
        pingTargets.firstOrNull {
            it.host.equals(target.host, ignoreCase = true) && it.port == target.port
        }?.nodeId
    }
    return NodeOption(id, displayName, uri, protocol, ping)
}

/**
 * Each city prefix has its own counter, padded to two digits. Two "香港-待编号" nodes become "香港-01"
 * and "香港-02". A tiered name such as "香港-免费/轻量-待编号" is counted under the key "香港-免费/轻量".
 */
private fun numberFallbackNodes(nodes: List<NodeOption>): List<NodeOption> {
    var fallbackIndex = 0
    val cityIndexes = mutableMapOf<String, Int>()
    return nodes.map { node ->
        when {
            node.name.endsWith("-待编号") -> {
                val city = node.name.removeSuffix("-待编号")
                val next = (cityIndexes[city] ?: 0) + 1
                cityIndexes[city] = next
                node.copy(name = "$city-${next.toString().padStart(2, '0')}")
            }
            node.name == "稳定节点" -> {
                fallbackIndex += 1
                node.copy(name = "稳定节点-${fallbackIndex.toString().padStart(2, '0')}")
            }
            else -> node
        }
    }
}

private fun buildDisplayNodeName(rawName: String, host: String?): String {
    // A readable name is kept as it is. A name that is blank or technical is replaced by an
    // inferred city, or "稳定节点", plus an optional tier, inferred from the raw name and host
    // together.
    val normalizedName = normalizeNodeName(rawName)
    if (normalizedName.isNotBlank() && !isTechnicalNodeName(normalizedName)) {
        return normalizedName
    }
    val cityText = listOfNotNull(rawName, host).joinToString(" ")
    val city = inferCity(cityText) ?: "稳定节点"
    val tier = inferTier(cityText)
    // The "-待编号" suffix is replaced by a sequence number in numberFallbackNodes.
    return if (tier != null) "$city-$tier-待编号" else "$city-待编号"
}

/**
 * A name counts as technical if it looks like a URI, user info, a query, a path, an IPv4 address
 * with an optional port, or a dotted hostname. A '/' is allowed only as part of the "免费/轻量" tier
 * text.
 */
private fun isTechnicalNodeName(name: String): Boolean {
    val value = name.trim()
    if (value.isBlank()) return true
    return value.contains("://") ||
        value.contains("@") ||
        value.contains("?") ||
        (value.contains("/") && !value.contains("免费/轻量")) ||
        value.matches(Regex("""\d{1,3}(\.\d{1,3}){3}(:\d+)?""")) ||
        value.matches(Regex("""[a-zA-Z0-9-]+(\.[a-zA-Z0-9-]+)+(:\d+)?"""))
}

/**
 * Unknown protocols get 9, so they sort after the four supported ones.
 */
private fun protocolPriority(protocol: String): Int = when (normalizeProtocol(protocol)) {
    "vless" -> 0
    "trojan" -> 1
    "vmess" -> 2
    "ss" -> 3
    else -> 9
}

private fun normalizeProtocol(value: String): String = when (value.lowercase()) {
    "shadowsocks" -> "ss"
    else -> value.lowercase()
}

/**
 * Rules are checked in list order and the first match wins, so text matching both a Hong Kong and
 * a US keyword yields 香港.
 */
private fun inferCity(text: String): String? {
    val value = text.lowercase()
    val rules = listOf(
        listOf("香港", "hong kong", "hongkong", "hk", "hkg") to "香港",
        listOf("台湾", "taiwan", "tw", "tpe") to "台湾",
        listOf("日本", "东京", "大阪", "japan", "tokyo", "osaka", "jp", "nrt", "kix") to "日本",
        listOf("新加坡", "singapore", "sg", "sin") to "新加坡",
        listOf("韩国", "首尔", "korea", "seoul", "kr", "icn") to "韩国",
        listOf("美国", "洛杉矶", "圣何塞", "西雅图", "纽约", "united states", "usa", "us", "la", "lax", "sjc", "sea", "nyc") to "美国",
        listOf("英国", "伦敦", "united kingdom", "uk", "london", "lon") to "英国",
        listOf("德国", "法兰克福", "germany", "de", "fra") to "德国",
        listOf("法国", "巴黎", "france", "fr", "paris", "cdg") to "法国",
        listOf("荷兰", "阿姆斯特丹", "netherlands", "nl", "ams") to "荷兰",
        listOf("加拿大", "多伦多", "温哥华", "canada", "ca", "yyz", "yvr") to "加拿大",
        listOf("澳大利亚", "悉尼", "australia", "au", "sydney", "syd") to "澳大利亚",
    )
    return rules.firstOrNull { (keywords, _) -> keywords.any { keyword -> keywordMatches(value, keyword) } }?.second
}

private fun keywordMatches(text: String, keyword: String): Boolean {
    val normalized = keyword.lowercase()
    // Short all-ASCII keywords of 3 letters or fewer must stand between non-alphanumeric
    // characters. "us" matches "us-west" but not "status", and "sg" matches "node.sg.example".
    // Longer or non-ASCII keywords use a plain substring test.
    val needsBoundary = normalized.length <= 3 && normalized.all { it in 'a'..'z' }
    return if (needsBoundary) {
        Regex("(^|[^a-z0-9])${Regex.escape(normalized)}([^a-z0-9]|$)").containsMatchIn(text)
    } else {
        text.contains(normalized)
    }
}

private fun inferTier(text: String): String? {
    val normalized = normalizeNodeName(text)
    val value = normalized.lowercase()
    return when {
        // The free/lite words are checked before the paid ones, so text containing both is classed
        // as "免费/轻量".
        normalized.contains("免费") || normalized.contains("轻量") || value.contains("free") || value.contains("trial") || value.contains("lite") -> "免费/轻量"
        normalized.contains("付费") || value.contains("paid") || value.contains("premium") || value.contains("pro") -> "付费"
        else -> null
    }
}

private fun inferNumber(text: String): String? {
    val match = Regex("(?:^|[-_\\s#])(\\d{1,3})(?:$|[-_\\s])").find(text)
    return match?.groupValues?.getOrNull(1)?.padStart(2, '0')
}

private fun extractNodeName(uri: String): String {
    // A vmess link's body is Base64 JSON, and its "ps" field is used as the name. URL-safe '-' and
    // '_' are converted to standard Base64 first. Invalid JSON throws, and the caller then drops
    // the node.
    if (uri.startsWith("vmess://", ignoreCase = true)) {
        val raw = uri.substringAfter("://").substringBefore('#')
        val decoded = decodeBase64Text(raw.replace('-', '+').replace('_', '/'), Base64.DEFAULT)
        if (decoded != null) {
            val json = JSONObject(decoded)
            val remark = json.optString("ps")
            if (remark.isNotBlank()) return remark
        }
    }
    // The '#' fragment is URL-decoded; if decoding throws, the raw fragment is used.
    val fragment = uri.substringAfter('#', "")
    if (fragment.isNotBlank()) {
        return runCatching { URLDecoder.decode(fragment, StandardCharsets.UTF_8.name()) }.getOrDefault(fragment)
    }
    return uri.substringBefore('?').substringAfterLast('@').substringBefore(':').substringBefore('/')
}
