/*
 * Main tabs of the app, each paired with the label text it displays.
 */
package net.zalnevel.android.ui.screens

internal enum class MainTab(val label: String) { Connect("连接"), Nodes("节点"), Plan("套餐"), Mine("我的") }
