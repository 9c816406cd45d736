/*
 * Node-list filter choices, each carrying the display label text shown for it.
 */
package net.zalnevel.android.ui.screens

internal enum class HomeNodeFilter(val label: String) { All("全部"), Free("免费/轻量"), Paid("付费") }
