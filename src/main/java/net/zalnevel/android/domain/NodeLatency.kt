/*
 * Result of a latency probe: pending, failed, or measured milliseconds.
 */
package net.zalnevel.android.domain

sealed class NodeLatency {
    data object Measuring : NodeLatency()
    data object Unavailable : NodeLatency()
    data class Ready(val millis: Int) : NodeLatency()
}
