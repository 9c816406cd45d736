package net.zalnevel.android

import android.app.Activity
import android.content.Intent
import java.net.Socket
import kotlinx.coroutines.runBlocking
import net.zalnevel.android.core.ConnectionState
import net.zalnevel.android.core.Tun2SocksBridge
import net.zalnevel.android.core.VpnController
import net.zalnevel.android.core.ZalneVelVpnService
import net.zalnevel.android.domain.NodeHealthStore
import net.zalnevel.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 9, 10, 11 and 17: connect, disconnect, traffic report and debug start. */
class ConnectionTest : AppTest() {
    /**
     * The snapshot is re-read on every access, so a wait loop sees the latest state.
     */
    private val state get() = VpnController.snapshot.value.state
    /**
     * This only works after runStartedServices has created the service; services.getValue throws
     * before that.
     */
    private val vpnService get() = AndroidHost.service(ZalneVelVpnService::class.java)

    /**
     * Any accepted connection means something is listening on the core's port, and the socket is
     * closed at once.
     */
    private fun coreListening() = runCatching { Socket("127.0.0.1", 10808).close() }.isSuccess

    private fun awaitState(expected: ConnectionState) {
        // Each poll first delivers pending start intents, so the service the app starts after
        // consent runs inside this wait. The 20-second limit leaves room for the core to start.
        rule.waitUntil(20_000) { AndroidHost.runStartedServices(); state == expected }
    }

    /** Picks the node on the Nodes tab, presses connect and answers the system's VPN consent. */
    private fun connect(node: String, consent: Int = Activity.RESULT_OK) {
        signIn()
        launch()
        click("节点")
        waitFor(node)
        click(node)
        click("连接")
        click("开始连接")
        // The app asked for consent with startActivityForResult. The same intent is fed back with
        // the chosen result code and no data.
        scenario!!.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, consent, null)
        }
    }

    @Test
    fun vlessNodeConnectsAndTheButtonDisconnects() {
        connect("香港-付费-01")
        awaitState(ConnectionState.Connected)
        waitFor("已连接")
        // The shadow keeps the notification passed to startForeground, which lets its title be
        // checked.
        val notification = shadowOf(vpnService).lastForegroundNotification
        assertEquals("安全连接已开启", notification.extras.getString("android.title"))
        val node = node("香港-付费-01")
        // After connecting, the health store must record a success time for the node; the node is
        // looked up again to get the same value the app stores.
        rule.waitUntil(5_000) { NodeHealthStore(app).lastSuccessAt(node) > 0 }
        assertTrue(coreListening())
        // Disconnecting from the button must end in Disconnected and also close the core's port.
        click("断开连接")
        awaitState(ConnectionState.Disconnected)
        rule.waitUntil(5_000) { !coreListening() }
    }

    @Test
    fun ssNodeConnectsAndRevokingTheVpnStopsIt() {
        connect("美国-付费-02")
        awaitState(ConnectionState.Connected)
        // onRevoke is called directly, as the system would. The state must be Error as soon as it
        // returns, and the core must stop afterwards.
        vpnService.onRevoke()
        assertEquals(ConnectionState.Error, state)
        rule.waitUntil(5_000) { !coreListening() }
        waitFor("开始连接")
    }

    @Test
    fun refusedConsentAndUnreachableNodeGiveTheirMessages() {
        connect("香港-付费-01", consent = Activity.RESULT_CANCELED)
        waitFor("未获得系统安全连接授权，无法连接")
        // A refused consent leaves the state at Disconnected, not Error.
        assertEquals(ConnectionState.Disconnected, state)
        click("节点")
        click("德国-付费-03")
        click("连接")
        click("开始连接")
        // The same consent answer, written inline. This node's server cannot be reached, so the
        // test expects Error, the unavailable message and no listening core.
        scenario!!.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        awaitState(ConnectionState.Error)
        waitFor("线路暂时不可用")
        rule.waitUntil(5_000) { !coreListening() }
    }

    @Test
    fun expiredPlanAndMissingSubscriptionGiveTheirMessages() {
        signIn("expired@zalnevel.test")
        launch()
        click("套餐")
        waitFor("状态：EXPIRED")
        click("连接")
        click("开始连接")
        waitFor("套餐已过期，请续费或兑换优惠码后再连接")
        // The activity is closed before switching accounts. The relaunch passes false because the
        // notice was dismissed on the first launch and that is remembered.
        scenario!!.close()
        signIn("free@zalnevel.test")
        launch(dismissNotice = false)
        click("套餐")
        waitFor("公益流量")
        click("连接")
        click("开始连接")
        waitFor("暂无可用订阅，请先购买套餐或兑换优惠码")
        // A missing subscription is refused before any connection, so the state never leaves
        // Disconnected.
        assertEquals(ConnectionState.Disconnected, state)
    }

    @Test
    fun trafficReportCarriesTheTunnelsBytesAndTheBackendNode() {
        connect("日本-免费-01")
        awaitState(ConnectionState.Connected)
        waitFor("已连接")
        // Each write puts one 100-byte packet into the TUN FIFO; index 1 of stats() must reach
        // exactly 300 from these three writes.
        repeat(3) { AndroidHost.sendThroughTun(ByteArray(100)) }
        rule.waitUntil(5_000) { Tun2SocksBridge.stats()[1] == 300L }
        // This moves the Compose main clock 61 seconds ahead, after which the test expects the
        // traffic report to have been sent and the usage line to be reloaded.
        rule.mainClock.advanceTimeBy(61_000)
        waitFor("已用 1 GB / 100 GB，剩余 99 GB")
        val usage = runBlocking { app.container.subscriptionRepository.usage() }.getOrThrow()
        // The seeded 1 GiB plus the 300 reported bytes gives (1 shl 30) + 300 = 1073742124, which
        // the screen still shows as 1 GB.
        assertEquals((1L shl 30) + 300, usage.trafficUsed.toLong())
    }

    @Test
    fun debugStartConnectsTheGivenNodeOnceConsentIsGiven() {
        signIn()
        val uri = node("新加坡-轻量-01").rawUri
        val intent = Intent(app, DebugStartActivity::class.java)
            .putExtra(DebugStartActivity.EXTRA_NODE_NAME, "debug").putExtra(DebugStartActivity.EXTRA_NODE_URI, uri)
        // setup() runs the activity up to resumed, where it asks for consent. A refusal here ends
        // in Error, unlike the Disconnected that a refusal from the UI gives.
        val refused = Robolectric.buildActivity(DebugStartActivity::class.java, intent).setup().get()
        shadowOf(refused).receiveResult(shadowOf(refused).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(ConnectionState.Error, state)
        val granted = Robolectric.buildActivity(DebugStartActivity::class.java, intent).setup().get()
        shadowOf(granted).receiveResult(shadowOf(granted).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        awaitState(ConnectionState.Connected)
        assertEquals("debug", VpnController.snapshot.value.nodeName)
        // After consent is granted and the connection is up, the activity finishes itself.
        assertTrue(granted.isFinishing)
        // Intent(intent) copies the extras and then only the URI is replaced. An http URI is not a
        // supported node scheme, so the start ends in Error with no core left listening.
        val unsupported = Robolectric.buildActivity(DebugStartActivity::class.java, Intent(intent).putExtra(DebugStartActivity.EXTRA_NODE_URI, "http://sg.test")).setup().get()
        shadowOf(unsupported).receiveResult(shadowOf(unsupported).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        awaitState(ConnectionState.Error)
        rule.waitUntil(5_000) { !coreListening() }
    }
}
