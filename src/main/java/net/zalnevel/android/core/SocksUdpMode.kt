/*
 * Pairs each mode with its lowercase configuration string.
 */
package net.zalnevel.android.core

enum class SocksUdpMode(val configValue: String) {
    Tcp("tcp"),
    Udp("udp"),
}
