/*
 * Top-level Compose entry that switches among the login, registration and home screens, held in
 * remembered state, and overlays a dialog for an announcement fetched from the server. On start it
 * fetches the broadcast announcement once and shows it unless its id matches the one saved in
 * shared preferences, and every way of closing the dialog saves that id. Entering the home screen
 * with a signed-in account loads the profile to fill in email and status. VPN permission requests
 * from the home screen go through an activity-result launcher, with the caller's grant and deny
 * callbacks parked in state until the system result returns.
 */
package net.zalnevel.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import net.zalnevel.android.core.VpnController
import net.zalnevel.android.data.LocalAppContainer
import net.zalnevel.android.data.model.Announcement
import net.zalnevel.android.ui.screens.HomeScreen
import net.zalnevel.android.ui.screens.LoginScreen
import net.zalnevel.android.ui.screens.RegisterScreen

private const val ANNOUNCEMENT_PREFS = "zalnevel_announcements"
private const val DISMISSED_ANNOUNCEMENT_ID = "dismissed_announcement_id"

@Composable
fun ZalneVelApp() {
  val container = LocalAppContainer.current
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // The starting screen depends only on whether the repository already reports a session, so a
  // signed-in user skips the login screen.
  var screen by remember { mutableStateOf(if (container.authRepository.isSignedIn()) Screen.Home else Screen.Login) }
  var accountEmail by remember { mutableStateOf(container.authRepository.cachedEmail()) }
  var accountStatus by remember { mutableStateOf<String?>(null) }
  var broadcastAnnouncement by remember { mutableStateOf<Announcement?>(null) }
  var announcement by remember { mutableStateOf<Announcement?>(null) }
  // Set only while a system VPN consent screen is open, so the launcher result can reach the
  // callbacks of the request that started it.
  var pendingVpnGrant by remember { mutableStateOf<(() -> Unit)?>(null) }
  var pendingVpnDeny by remember { mutableStateOf<(() -> Unit)?>(null) }

  val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == android.app.Activity.RESULT_OK) {
      pendingVpnGrant?.invoke()
    } else {
      pendingVpnDeny?.invoke()
    }
    // Cleared after either outcome so a later result cannot fire callbacks from an older request.
    pendingVpnGrant = null
    pendingVpnDeny = null
  }

  // Keyed on Unit, so it runs once per composition lifetime and not on each screen change.
  LaunchedEffect(Unit) {
    container.announcementRepository.broadcast().onSuccess { fetched ->
      broadcastAnnouncement = fetched
      val dismissedId = context.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE).getString(DISMISSED_ANNOUNCEMENT_ID, null)
      // A null result or an id equal to the saved one leaves the dialog hidden.
      if (fetched != null && fetched.id != dismissedId) {
        announcement = fetched
      }
    }
  }

  // Re-runs whenever the screen changes, so each return to Home refreshes the profile.
  LaunchedEffect(screen) {
    if (screen == Screen.Home && container.authRepository.isSignedIn()) {
      // Shows the cached email at once, and a successful profile call then replaces it along with
      // the status.
      accountEmail = container.authRepository.cachedEmail()
      container.authRepository.profile().onSuccess { profile ->
        accountEmail = profile.email
        accountStatus = profile.status
      }
    }
  }

  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    when (screen) {
      Screen.Login -> LoginScreen(
        onLogin = container.authRepository::login,
        onForgotPassword = container.authRepository::forgotPassword,
        onResendVerification = container.authRepository::resendVerification,
        onLoginSuccess = {
          accountEmail = container.authRepository.cachedEmail()
          screen = Screen.Home
        },
        onGoRegister = { screen = Screen.Register },
      )
      Screen.Register -> RegisterScreen(
        onRegister = container.authRepository::register,
        onSuccess = { screen = Screen.Login },
        onGoLogin = { screen = Screen.Login },
      )
      Screen.Home -> HomeScreen(
        subscriptionRepository = container.subscriptionRepository,
        announcementRepository = container.announcementRepository,
        updateRepository = container.updateRepository,
        broadcastAnnouncement = broadcastAnnouncement,
        accountEmail = accountEmail,
        accountStatus = accountStatus,
        onRequestVpnPermission = { onGranted, onDenied ->
          val intent = VpnService.prepare(context)
          if (intent == null) {
            // VpnService.prepare returns null when consent is already held, so the grant callback
            // runs at once without any dialog.
            onGranted()
          } else {
            pendingVpnGrant = onGranted
            pendingVpnDeny = onDenied
            VpnController.log("等待系统安全连接授权")
            vpnPermissionLauncher.launch(intent)
          }
        },
        onOpenNotice = { announcement = broadcastAnnouncement },
        onLogout = {
          scope.launch {
            // The VPN is stopped before sign-out, and all account state is cleared before
            // returning to login.
            VpnController.stop(context)
            container.authRepository.signOut()
            accountEmail = null
            accountStatus = null
            screen = Screen.Login
          }
        },
      )
    }
  }

  announcement?.let { current ->
    val actionUri = current.actionUrl?.trustedActionUri()
    AlertDialog(
      onDismissRequest = { context.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE).edit().putString(DISMISSED_ANNOUNCEMENT_ID, current.id).apply(); announcement = null },
      confirmButton = {
        if (actionUri != null && !current.actionLabel.isNullOrBlank()) {
          // The link button appears only when there is both an accepted URI and a non-blank label.
          Button(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, actionUri))
            context.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE).edit().putString(DISMISSED_ANNOUNCEMENT_ID, current.id).apply()
            announcement = null
          }) { Text(current.actionLabel.orEmpty()) }
        } else {
          Button(onClick = { context.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE).edit().putString(DISMISSED_ANNOUNCEMENT_ID, current.id).apply(); announcement = null }) { Text("知道了") }
        }
      },
      dismissButton = {
        if (actionUri != null && !current.actionLabel.isNullOrBlank()) TextButton(onClick = { context.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE).edit().putString(DISMISSED_ANNOUNCEMENT_ID, current.id).apply(); announcement = null }) { Text("关闭") }
      },
      title = { Text(current.title) },
      text = { Text(current.body) },
    )
  }
}

// Relative paths resolve against the site host; otherwise only https links with a host are accepted.
private fun String.trustedActionUri(): Uri? {
  val action = trim()
  if (action.isBlank() || action.startsWith("//")) return null
  if (action.startsWith("/") && !action.startsWith("//")) return Uri.parse("https://portal.example$action")
  // A parse exception yields null instead of propagating.
  val uri = runCatching { Uri.parse(action) }.getOrNull() ?: return null
  return uri.takeIf { it.scheme == "https" && !it.host.isNullOrBlank() }
}
