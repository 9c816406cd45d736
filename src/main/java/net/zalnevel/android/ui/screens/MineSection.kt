/*
 * Views that the Mine area can switch between, including its main one.
 */
package net.zalnevel.android.ui.screens

internal enum class MineSection { Main, Announcements, Promo, Settings }
