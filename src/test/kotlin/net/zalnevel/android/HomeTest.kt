/*
 * Covers what the signed-in tabs load and do: Home's refresh, the node list with its probes and
 * filter, the plan and its public benefit, promo codes, announcements and the update check. Most
 * tests drive the UI against the API server. One test calls the screen's refresh function directly
 * with fresh state holders so its backoff bookkeeping can be read. The update tests also call
 * updateRepository and isNewerUpdate directly.
 */
package net.zalnevel.android

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import net.zalnevel.android.core.ConnectionSnapshot
import net.zalnevel.android.data.model.AppUpdateInfo
import net.zalnevel.android.data.repository.isNewerUpdate
import net.zalnevel.android.domain.NodeHealthStore
import net.zalnevel.android.ui.screens.RefreshReason
import net.zalnevel.android.ui.screens.refresh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 7, 8 and 12 to 15: Home refresh, nodes, plan, promo code, announcements, update check. */
class HomeTest : AppTest() {
    private fun absent(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    @Test
    fun refreshLoadsSubscriptionUsageAndNodes() {
        signIn()
        launch()
        click("套餐")
        waitFor("套餐：标准月付")
        waitFor("已用 1 GB / 100 GB")
        // 1 GB of 100 GB gives the 1.0% shown, with 99 GB remaining.
        waitFor("剩余 99 GB · 已用 1.0%")
        click("节点")
        listOf("香港-付费-01", "日本-免费-01", "新加坡-轻量-01", "美国-付费-02", "德国-付费-03").forEach { waitFor(it) }
    }

    @Test
    fun failedRefreshBacksOffUntilForced() {
        // Only these four holders are asserted. refresh takes its many parameters by position, so
        // each argument below must stay in the order of its signature.
        val failures = mutableStateOf(0)
        val backoffUntil = mutableLongStateOf(0L)
        val message = mutableStateOf<String?>(null)
        val loaded = mutableStateOf(false)
        fun attempt(force: Boolean) = runBlocking {
            // coroutineScope returns only after any coroutines refresh starts in the given scope
            // have finished, so the assertions see the final state.
            coroutineScope {
                refresh(
                    this, app.container.subscriptionRepository, mutableStateOf(ConnectionSnapshot()), message,
                    mutableStateOf(false), backoffUntil, mutableLongStateOf(0L), mutableLongStateOf(0L), mutableStateOf(false),
                    loaded, mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(emptyList()),
                    mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), NodeHealthStore(app),
                    mutableStateOf(null), mutableStateOf(null), failures, RefreshReason.Foreground, force,
                )
            }
        }
        attempt(force = false) // signed out: the API refuses
        assertEquals(1, failures.value)
        assertEquals("请先登录", message.value)
        // The failure sets a backoff time in the future.
        assertTrue(backoffUntil.longValue > System.currentTimeMillis())
        attempt(force = false)
        // An unforced attempt inside the backoff window is skipped, so the failure count stays at
        // 1.
        assertEquals(1, failures.value)
        signIn()
        // force bypasses the backoff, and a successful load resets the failure count to 0.
        attempt(force = true)
        assertEquals(0, failures.value)
        assertTrue(loaded.value)
    }

    @Test
    fun nodesFilterProbeAndSelect() {
        signIn()
        // A recorded success before launch makes this node the one Home shows as current.
        NodeHealthStore(app).recordSuccess(node("美国-付费-02"))
        launch()
        waitFor("节点：美国-付费-02") // the node that last connected is the best one
        click("节点")
        waitFor("SS · ", substring = true)
        waitFor("TROJAN · ", substring = true)
        // Waits until no node still shows the probing label and at least one VLESS node is shown
        // as unreachable.
        rule.waitUntil(15_000) { absent("测速中") && !absent("VLESS · 不可用") }
        click("免费/轻量")
        waitFor("日本-免费-01")
        // The free/light filter hides paid nodes.
        assertTrue(absent("香港-付费-01"))
        click("日本-免费-01")
        waitFor(" · 已选择", substring = true)
        // The Connect tab then shows the node that was just selected.
        click("连接")
        waitFor("节点：日本-免费-01")
    }

    @Test
    fun planShowsUsageAndClaimsThePublicBenefit() {
        signIn()
        launch()
        click("套餐")
        waitFor("每 30 天可领取 2 GB，有效 30 天")
        click("领取公益流量")
        waitFor("公益流量领取成功")
        // Claiming adds 2 GB to the plan, so the total goes from 100 to 102 GB while the used
        // amount stays at 1 GB.
        waitFor("已用 1 GB / 102 GB")
        waitFor("当前加赠 2 GB")
        waitFor("下次可领取：", substring = true)
    }

    @Test
    fun promoCodeIsRedeemedAndForcesARefresh() {
        signIn()
        launch()
        click("我的")
        click("优惠码")
        click("兑换")
        waitFor("请输入优惠码")
        rule.onNodeWithText("优惠码").performTextReplacement("nope")
        click("兑换")
        waitFor("优惠码不存在")
        // Surrounding spaces and lower case are accepted; the success message names the code as
        // WELCOME10.
        rule.onNodeWithText("优惠码").performTextReplacement(" welcome10 ")
        click("兑换")
        waitFor("WELCOME10 兑换成功：10 GB，有效期 30 天")
        click("套餐")
        // The redemption forces a refresh, so the plan total goes from 100 to 110 GB.
        waitFor("已用 1 GB / 110 GB")
    }

    @Test
    fun announcementsListTheUpdates() {
        signIn()
        launch()
        click("我的")
        click("公告")
        waitFor("1.1.1 版本更新")
        waitFor("新增日本节点")
    }

    @Test
    fun updateCheckFindsTheNewerVersionWithItsTrustedLink() {
        signIn()
        launch()
        click("我的")
        click("设置")
        click("检查更新")
        waitFor("发现新版本 1.2.0")
        click("下载更新")
        // Download opens the update link through the system; the shadow records that activity
        // start.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://download.appvendor.example/zalnevel-1.2.0.apk", opened.dataString)
        // Asked as version 1.2.0 with version code 120, the check finds nothing newer and returns
        // null.
        assertNull(runBlocking { app.container.updateRepository.checkForUpdate("1.2.0", 120) }.getOrThrow())
    }

    @Test
    fun versionCodeDecidesBeforeTheVersionName() {
        // The version codes are equal, so the update is not newer even though its name is far
        // higher.
        assertFalse(isNewerUpdate(AppUpdateInfo("9.0.0", versionCode = 111), "1.1.1", 111))
        // Without a version code the names are compared part by part: the v prefix is ignored and
        // 10 beats 9.
        assertTrue(isNewerUpdate(AppUpdateInfo("v1.1.10"), "1.1.9", 111))
        // A beta of the same version does not count as newer.
        assertFalse(isNewerUpdate(AppUpdateInfo("1.1.1-beta"), "1.1.1", 111))
    }
}
