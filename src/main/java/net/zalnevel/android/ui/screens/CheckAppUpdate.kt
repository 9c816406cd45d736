/*
 * Runs one update check using this build's version name and code, and publishes the busy flag, the
 * update found and a user-facing message into state holders owned by the caller.
 */
package net.zalnevel.android.ui.screens

import androidx.compose.runtime.MutableState
import net.zalnevel.android.BuildConfig
import net.zalnevel.android.data.model.AppUpdateInfo
import net.zalnevel.android.data.repository.UpdateRepository

internal suspend fun checkAppUpdate(
    updateRepository: UpdateRepository,
    checkingUpdate: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
    updateInfo: MutableState<AppUpdateInfo?>,
) {
    checkingUpdate.value = true
    updateMessage.value = null

    updateRepository.checkForUpdate(
        currentVersion = BuildConfig.VERSION_NAME,
        currentVersionCode = BuildConfig.VERSION_CODE,
    )
        .onSuccess {
            updateInfo.value = it
            // A successful null result means no newer version exists, so the stored update info is
            // cleared as well.
            updateMessage.value = if (it == null) "当前已是最新版本" else "发现新版本 ${it.version}"
        }
        .onFailure {
            updateInfo.value = null
            updateMessage.value = it.message ?: "暂时无法检查更新"
        }

    checkingUpdate.value = false
}
