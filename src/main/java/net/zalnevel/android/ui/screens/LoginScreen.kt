/*
 * Builds the email and password sign-in screen, with actions to resend a verification email and to
 * request a password reset, all inside a shared branded scaffold. LoginScreen keeps form and
 * status state in remembered variables and calls the caller's suspend callbacks from a coroutine
 * scope tied to the composition. It turns each Result into either a success navigation or a shared
 * message line. AuthScaffold draws the header and wraps its content in a card, ZalneVelTextField
 * gives every input the same single-line style, and isLikelyEmail is a loose format check that
 * gates the two email-only actions.
 */
package net.zalnevel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import net.zalnevel.android.R
import net.zalnevel.android.data.repository.ZalneVelApiException
import net.zalnevel.android.ui.components.PrimaryActionButton
import net.zalnevel.android.ui.components.SecondaryActionButton
import net.zalnevel.android.ui.components.ZalneVelCard
import net.zalnevel.android.ui.theme.ZalneVelAppBackground
import net.zalnevel.android.ui.theme.ZalneVelPageBackground
import net.zalnevel.android.ui.theme.ZalneVelPanel
import net.zalnevel.android.ui.theme.ZalneVelRed
import net.zalnevel.android.ui.theme.ZalneVelTextMuted
import net.zalnevel.android.ui.theme.ZalneVelTextPrimary
import net.zalnevel.android.ui.theme.ZalneVelTextSecondary
import net.zalnevel.android.ui.theme.ZalneVelViolet
import net.zalnevel.android.ui.theme.ZalneVelVioletPale

/**
 * The callbacks report failure through Result rather than by throwing. The screen reads only the
 * outcome and, on failure, the exception's code and message. onLoginSuccess runs only after
 * onLogin succeeds.
 */
@Composable
fun LoginScreen(
    onLogin: suspend (email: String, password: String) -> Result<Unit>,
    onForgotPassword: suspend (email: String) -> Result<Unit>,
    onResendVerification: suspend (email: String) -> Result<Unit>,
    onLoginSuccess: () -> Unit,
    onGoRegister: () -> Unit
) {
    // Coroutines launched here are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // busy guards the login request and disables every button. secondaryBusy guards the resend and
    // reset requests and disables every button except login.
    var busy by remember { mutableStateOf(false) }
    var secondaryBusy by remember { mutableStateOf(false) }
    // One message slot is shared by all actions, so whichever request finishes last overwrites the
    // text.
    var message by remember { mutableStateOf<String?>(null) }
    // Controls both the colour of the message and whether the resend button is shown.
    var needsVerification by remember { mutableStateOf(false) }

    AuthScaffold(
        title = "ZalneVel",
        subtitle = "登录后自动同步节点，一键开始安全连接。"
    ) {
        ZalneVelTextField(
            value = email,
            onValueChange = { email = it },
            label = "邮箱",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        ZalneVelTextField(
            value = password,
            onValueChange = { password = it },
            label = "密码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation()
        )
        // The colour depends only on needsVerification, not on whether the message reports success
        // or failure.
        message?.let { text ->
            Text(
                text = text,
                color = if (needsVerification) ZalneVelVioletPale else ZalneVelRed
            )
        }

        PrimaryActionButton(
            text = if (busy) "登录中" else "登录",
            onClick = {
                if (email.isNotBlank() && password.isNotBlank()) {
                    // Clearing state before launching hides any earlier verification prompt and
                    // message, and disables the button while the request runs.
                    busy = true
                    message = null
                    needsVerification = false
                    scope.launch {
                        val result = onLogin(email.trim(), password)
                        // Cleared before branching on the result, so the button comes back on both
                        // success and failure.
                        busy = false
                        result.onSuccess {
                            onLoginSuccess()
                        }.onFailure { err ->
                            needsVerification = (err as? ZalneVelApiException)?.code == "EMAIL_NOT_VERIFIED"
                            message = if (needsVerification) {
                                "请先完成邮箱验证，再登录使用"
                            } else {
                                err.message ?: "登录失败"
                            }
                        }
                    }
                } else {
                    // No request is made. A password of only spaces counts as blank and also lands
                    // here.
                    message = "请输入邮箱和密码"
                }
            },
            enabled = !busy
        )

        if (needsVerification) {
            SecondaryActionButton(
                text = if (secondaryBusy) "发送中" else "重新发送验证邮件",
                onClick = {
                    if (!isLikelyEmail(email)) {
                        message = "请输入有效邮箱"
                    } else {
                        scope.launch {
                            secondaryBusy = true
                            onResendVerification(email.trim())
                                .onSuccess { message = "验证邮件已重新发送，请查收邮箱" }
                                .onFailure { err -> message = err.message ?: "发送失败，请稍后再试" }
                            // Reset after either outcome, so the button is usable again.
                            secondaryBusy = false
                        }
                    }
                },
                enabled = !busy && !secondaryBusy
            )
        }

        // Shares secondaryBusy with the resend action, so only one of the two email requests can
        // run at a time. It leaves needsVerification unchanged.
        TextButton(
            onClick = {
                if (!isLikelyEmail(email)) {
                    message = "请先输入有效邮箱"
                } else {
                    scope.launch {
                        secondaryBusy = true
                        onForgotPassword(email.trim())
                            .onSuccess { message = "如果邮箱已注册，重置邮件会发送到你的邮箱" }
                            .onFailure { err -> message = err.message ?: "发送失败，请稍后再试" }
                        secondaryBusy = false
                    }
                }
            },
            enabled = !busy && !secondaryBusy
        ) {
            // Shows the processing label whenever secondaryBusy is set, including while a
            // verification resend is running.
            Text(text = if (secondaryBusy) "处理中" else "忘记密码", color = ZalneVelTextSecondary)
        }

        // Disabled while any request is running.
        TextButton(
            onClick = onGoRegister,
            enabled = !busy && !secondaryBusy
        ) {
            Text(text = "没有账号？立即注册", color = ZalneVelTextSecondary)
        }
    }
}

@Composable
fun AuthScaffold(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    // The system-bar and keyboard insets are applied before verticalScroll. The scrollable area
    // therefore shrinks when the keyboard opens, and the fields can be scrolled into view.
    // Arrangement.Center only matters when the content is shorter than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ZalneVelAppBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // spacedBy puts 16dp between the top spacer, the header row and the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ZalneVelPageBackground, RoundedCornerShape(28.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Spacer(modifier = Modifier.height(18.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The clip and the surface shape use the same 18dp corner radius.
                // Color.Unspecified as the tint keeps the logo's own colours.
                Surface(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(18.dp)),
                    shape = RoundedCornerShape(18.dp),
                    color = ZalneVelPanel,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.zalnevel_logo),
                        contentDescription = "ZalneVel",
                        modifier = Modifier.size(42.dp),
                        tint = Color.Unspecified
                    )
                }
                // weight(1f) gives the title column whatever row width is left after the 56dp logo
                // and the 14dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = title,
                        fontWeight = FontWeight.Bold,
                        color = ZalneVelTextPrimary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = subtitle,
                        color = ZalneVelTextSecondary
                    )
                }
            }
            ZalneVelCard {
                content()
            }
        }
    }
}

/**
 * Any modifier the caller passes is extended with fillMaxWidth, and the field is always
 * single-line.
 */
@Composable
fun ZalneVelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ZalneVelTextPrimary,
            unfocusedTextColor = ZalneVelTextPrimary,
            disabledTextColor = ZalneVelTextMuted,
            focusedContainerColor = ZalneVelPanel,
            unfocusedContainerColor = ZalneVelPanel,
            disabledContainerColor = ZalneVelPanel,
            cursorColor = ZalneVelViolet,
            focusedBorderColor = ZalneVelViolet,
            unfocusedBorderColor = Color.White.copy(alpha = 0.1f),
            focusedLabelColor = ZalneVelVioletPale,
            unfocusedLabelColor = ZalneVelTextMuted,
            focusedPlaceholderColor = ZalneVelTextMuted,
            unfocusedPlaceholderColor = ZalneVelTextMuted
        )
    )
}

fun isLikelyEmail(value: String): Boolean {
    val email = value.trim()
    return email.length >= 5 && email.contains("@") && email.substringAfter("@", "").contains(".")
}
