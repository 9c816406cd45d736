/*
 * Picks one node from a list by ranking recorded last success first, then protocol, then label
 * text; an empty list yields null.
 */
package net.zalnevel.android.domain

import net.zalnevel.android.data.model.NodeOption

object NodeSelector {
    /**
     * A larger lastSuccessAt wins. On a tie, vless beats trojan (40 vs 30), case-insensitively.
     * Among fully equal nodes the earliest in the list is kept.
     */
    fun chooseBest(
        nodes: List<NodeOption>,
        healthStore: NodeHealthStore
    ): NodeOption? = nodes.maxWithOrNull(
        compareBy<NodeOption> { healthStore.lastSuccessAt(it) }
            .thenBy { protocolScore(it.protocol) }
            .thenBy { labelScore(it.name) }
    )

    private fun protocolScore(protocol: String): Int = when (protocol.lowercase()) {
        "vless" -> 40
        "trojan" -> 30
        "vmess" -> 20
        "ss" -> 10
        else -> 0
    }

    private fun labelScore(name: String): Int = when {
        name.contains("付费") -> 20
        name.contains("轻量") -> 10
        name.contains("免费") -> 5
        else -> 0
    }
}
