package net.zalnevel.android.ui.screens

/**
 * Subpages reachable from the Mine tab; Main is its root view.
 */
private enum class MineSection { Main, Announcements, Promo, Settings }
