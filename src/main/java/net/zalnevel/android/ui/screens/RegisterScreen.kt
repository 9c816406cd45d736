/*
 * Collects an email, a password and an opt-in marketing consent, validates them locally, and hands
 * them to the caller's suspend register function. A busy flag disables both buttons while the call
 * runs. Any validation or server error shows as red text above the button, and success is reported
 * only through onSuccess.
 */
package net.zalnevel.android.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import net.zalnevel.android.ui.components.PrimaryActionButton
import net.zalnevel.android.ui.theme.ZalneVelRed
import net.zalnevel.android.ui.theme.ZalneVelTextSecondary
import net.zalnevel.android.ui.theme.ZalneVelViolet

/**
 * The screen holds no account logic; when onRegister fails, the failure's message is shown as is.
 */
@Composable
fun RegisterScreen(
    onRegister: suspend (email: String, password: String, marketingConsent: Boolean) -> Result<Unit>,
    onSuccess: () -> Unit,
    onGoLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Consent starts unchecked, so it is sent as true only after the user ticks the box.
    var marketingConsent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    AuthScaffold(
        title = "注册 ZalneVel",
        subtitle = "注册后请先完成邮箱验证，再登录使用。",
    ) {
        ZalneVelTextField(
            value = email,
            onValueChange = { email = it },
            label = "邮箱",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        ZalneVelTextField(
            value = password,
            onValueChange = { password = it },
            label = "密码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = marketingConsent,
                onCheckedChange = { marketingConsent = it },
                colors = CheckboxDefaults.colors(checkedColor = ZalneVelViolet),
            )
            Text(text = "接收产品更新与优惠信息", color = ZalneVelTextSecondary)
        }
        message?.let { Text(text = it, color = ZalneVelRed) }

        PrimaryActionButton(
            text = if (busy) "注册中" else "注册",
            onClick = {
                when {
                    // Checks run in order: blank fields first, then the email format. Either
                    // failure sets the message and sends nothing.
                    email.isBlank() || password.isBlank() -> message = "请输入邮箱和密码"
                    !isLikelyEmail(email) -> message = "请输入有效邮箱"
                    else -> {
                        // busy is raised before launching, which disables the submit and login
                        // buttons and prevents a double submission.
                        busy = true
                        message = null
                        scope.launch {
                            // Only the email is trimmed; the password is sent exactly as typed.
                            val result = onRegister(email.trim(), password, marketingConsent)
                            // busy is cleared before the result is handled, in success and failure
                            // alike.
                            busy = false
                            result.onSuccess { onSuccess() }
                                .onFailure { err -> message = err.message ?: "注册失败" }
                        }
                    }
                }
            },
            enabled = !busy,
        )
        // Disabled while a registration runs, so the user cannot leave mid-request through this
        // link.
        TextButton(onClick = onGoLogin, enabled = !busy) {
            Text(text = "已有账号？返回登录", color = ZalneVelTextSecondary)
        }
    }
}
