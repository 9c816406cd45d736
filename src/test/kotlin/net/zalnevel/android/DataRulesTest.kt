/*
 * Unit checks of pure functions, run under Robolectric so that android.util.Base64 works. They
 * cover how a refresh failure is classified, how a Base64 subscription is turned into nodes using
 * Clash names and ping targets, and which update links are trusted.
 */
package net.zalnevel.android

import android.util.Base64
import net.zalnevel.android.data.api.RefreshAttempt
import net.zalnevel.android.data.api.RefreshFailureClassifier
import net.zalnevel.android.data.model.PingTarget
import net.zalnevel.android.data.repository.isTrustedUpdateUrl
import net.zalnevel.android.data.repository.parseClashNodeNames
import net.zalnevel.android.data.repository.parseConnectableNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under sign-in, the node list and the update check. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun refreshRefusalsAreTerminalOnlyForDeadSessions() {
        // A revocation code makes the failure terminal whether it is nested under error or at the
        // top level, and even with status 500. A 401 with a non-JSON body is terminal too. A 503
        // with another code is transient, so the session is kept.
        assertEquals(RefreshAttempt.TerminalFailure, RefreshFailureClassifier.classify(400, """{"error":{"code":"TOKEN_REVOKED"}}"""))
        assertEquals(RefreshAttempt.TerminalFailure, RefreshFailureClassifier.classify(500, """{"code":"SESSION_REVOKED"}"""))
        assertEquals(RefreshAttempt.TerminalFailure, RefreshFailureClassifier.classify(401, "<html>"))
        assertEquals(RefreshAttempt.TransientFailure, RefreshFailureClassifier.classify(503, """{"error":{"code":"MAINTENANCE"}}"""))
    }

    @Test
    fun nodeListTakesClashNamesPingTargetsAndNumbersTechnicalNames() {
        // An ss line whose tag is just its host, an untagged trojan line, a vless line with a tag,
        // and an http line that is not a node.
        val lines = listOf(
            "ss://" + Base64.encodeToString("aes-256-gcm:pw".toByteArray(), Base64.NO_WRAP) + "@hk.example.com:8388#hk.example.com",
            "trojan://pw@hk.example.com:443",
            "vless://id@1.2.3.4:443#ignored",
            "http://not-a-node",
        )
        val body = Base64.encodeToString(lines.joinToString("\n").toByteArray(), Base64.DEFAULT)
        val clash = parseClashNodeNames("proxies:\n  - {name: '日本, 东京', server: 1.2.3.4, port: 443, type: vless}\nrules:\n")
        val nodes = parseConnectableNodes(body, clash, listOf(PingTarget("backend-7", "HK.example.com", 443)))
        // The expected order reverses the input. The vless node takes the Clash name over its own
        // tag, the other two get the generated names shown, and the http line is dropped.
        assertEquals(listOf("日本, 东京", "香港-01", "香港-02"), nodes.map { it.name })
        assertEquals(listOf("vless", "trojan", "ss"), nodes.map { it.protocol })
        // Only the trojan node gets the ping target's id. Its host matches despite the difference
        // in case, and its port 443 agrees, while the ss node is on 8388.
        assertEquals(listOf(null, "backend-7", null), nodes.map { it.backendNodeId })
        val vmess = "vmess://" + Base64.encodeToString("""{"ps":"美国-01","add":"sg.test","port":"443","id":"id"}""".toByteArray(), Base64.NO_WRAP)
        // With no Clash list, a VMess node takes its name from the ps field.
        assertEquals(listOf("美国-01"), parseConnectableNodes(vmess, emptyList(), emptyList()).map { it.name })
    }

    @Test
    fun onlyHttpsLinksOfTheVendorAreTrusted() {
        // Both https and the vendor's host are required. A host that merely ends with the vendor's
        // name is refused.
        assertTrue(isTrustedUpdateUrl("https://download.appvendor.example/app.apk"))
        assertFalse(isTrustedUpdateUrl("http://download.appvendor.example/app.apk"))
        assertFalse(isTrustedUpdateUrl("https://evilappvendor.example/app.apk"))
    }
}
