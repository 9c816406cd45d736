/*
 * Supplies the themed building blocks that the screens reuse: a filled primary button, an outlined
 * secondary button, and a rounded card whose children stack in a padded column. Each one stretches
 * to full width after the caller's modifier is applied. Callers therefore choose only the text,
 * the enabled state and the click handling, or the card's content.
 */
package net.zalnevel.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.zalnevel.android.ui.theme.ZalneVelPanel
import net.zalnevel.android.ui.theme.ZalneVelPanelSoft
import net.zalnevel.android.ui.theme.ZalneVelTextMuted
import net.zalnevel.android.ui.theme.ZalneVelTextPrimary
import net.zalnevel.android.ui.theme.ZalneVelViolet
import net.zalnevel.android.ui.theme.ZalneVelVioletPale

/**
 * Full-width filled button, 52 dp tall. When disabled it switches to the soft panel and muted text
 * colors instead of the violet fill.
 */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so whatever it adds is applied before the
    // full width and fixed height set here.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ZalneVelViolet,
            contentColor = Color.White,
            disabledContainerColor = ZalneVelPanelSoft,
            disabledContentColor = ZalneVelTextMuted,
        ),
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Outlined counterpart of the primary button, 48 dp tall, with the same 16 dp corner radius.
 */
@Composable
fun SecondaryActionButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The border is not part of the outlined button colors, so its color is chosen here from
    // enabled: violet when enabled, the soft panel color when not.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, if (enabled) ZalneVelViolet else ZalneVelPanelSoft),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = ZalneVelVioletPale,
            disabledContentColor = ZalneVelTextMuted,
        ),
    ) {
        Text(text = text)
    }
}

/**
 * Rounded 24 dp panel with a faint white border at 10% alpha. The content runs in a ColumnScope,
 * so children can use column modifiers such as weight.
 */
@Composable
fun ZalneVelCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = ZalneVelPanel,
        contentColor = ZalneVelTextPrimary,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
    ) {
        // Children get 16 dp inner padding and 12 dp gaps, so callers add no spacing of their own.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
