/*
 * Formats byte counts into binary units and normalizes node display names by mapping four fixed
 * tier substrings to one shared label, then trimming.
 */
@file:JvmName("FormattersKt")

package net.zalnevel.android.domain

import java.math.BigDecimal
import java.math.RoundingMode

fun formatBytes(bytesText: String): String {
    val bytes = bytesText.toBigDecimalOrNull() ?: return "--"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes
    var index = 0
    val divisor = BigDecimal(1024)

    // Each step rounds to two decimals, so "1536" becomes 1.50 and prints "1.5 KB"; non-numbers
    // give "--" and units stop at TB.
    while (value >= divisor && index < units.lastIndex) {
        value = value.divide(divisor, 2, RoundingMode.HALF_UP)
        index += 1
    }

    return "${value.stripTrailingZeros().toPlainString()} ${units[index]}"
}

fun normalizeNodeName(rawName: String): String {
    return rawName
        .replace("标准", "付费")
        .replace("旗舰", "付费")
        .replace("VIP高速", "付费")
        .replace("VIP 高速", "付费")
        .trim()
}
