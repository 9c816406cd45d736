/*
 * Handles the connect button. A connected or connecting tunnel is stopped. Otherwise the code
 * checks plan expiry, subscription load and node selection, in that order, and then asks for VPN
 * consent and starts the tunnel. ToggleConnectionAction captures every screen state holder once,
 * so the UI can hold a plain () -> Unit that forwards them to toggleConnection on each call.
 */
package net.zalnevel.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import net.zalnevel.android.core.ConnectionSnapshot
import net.zalnevel.android.core.ConnectionState
import net.zalnevel.android.core.VpnController
import net.zalnevel.android.data.model.NodeOption
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.UsageData
import net.zalnevel.android.data.repository.SubscriptionRepository
import net.zalnevel.android.domain.NodeHealthStore

/**
 * The argument order in invoke must match the positional parameters of toggleConnection. Several
 * neighbouring parameters share a type, so swapping two of them would still compile.
 */
internal class ToggleConnectionAction(
    private val context: Context,
    private val expired: Boolean,
    private val requestVpnPermission: (() -> Unit, () -> Unit) -> Unit,
    private val selectedNode: MutableState<NodeOption?>,
    private val connection: State<ConnectionSnapshot>,
    private val subscriptionLoaded: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val subscriptionError: MutableState<Boolean>,
    private val subscription: MutableState<Subscription?>,
    private val scope: CoroutineScope,
    private val subscriptionRepository: SubscriptionRepository,
    private val message: MutableState<String?>,
    private val refreshInFlight: MutableState<Boolean>,
    private val refreshBackoffUntil: MutableLongState,
    private val lastAutoRefreshAt: MutableLongState,
    private val lastManualRefreshAt: MutableLongState,
    private val confirmedNoSubscription: MutableState<Boolean>,
    private val nodes: MutableState<List<NodeOption>>,
    private val nodesLoaded: MutableState<Boolean>,
    private val nodesError: MutableState<Boolean>,
    private val confirmedEmptyNodes: MutableState<Boolean>,
    private val nodeHealthStore: NodeHealthStore,
    private val usage: MutableState<UsageData?>,
    private val benefit: MutableState<PublicBenefitStatus?>,
    private val refreshFailureCount: MutableState<Int>,
    private val activeBackendNodeId: MutableState<String?>,
) : () -> Unit {
    /**
     * State holders are read when invoke is called, so their values are current. expired is a
     * plain Boolean fixed when the action is built.
     */
    override fun invoke() = toggleConnection(
        context, expired, requestVpnPermission, selectedNode, connection,
        subscriptionLoaded, loading, subscriptionError, subscription, scope,
        subscriptionRepository, message, refreshInFlight, refreshBackoffUntil,
        lastAutoRefreshAt, lastManualRefreshAt, confirmedNoSubscription, nodes,
        nodesLoaded, nodesError, confirmedEmptyNodes, nodeHealthStore, usage,
        benefit, refreshFailureCount, activeBackendNodeId,
    )
}

/**
 * Connected or connecting: stops the tunnel. Otherwise checks plan, subscription and node, asks
 * for VPN consent and starts the connection with the selected node.
 */
internal fun toggleConnection(
    context: Context,
    expired: Boolean,
    requestVpnPermission: (() -> Unit, () -> Unit) -> Unit,
    selectedNode: MutableState<NodeOption?>,
    connection: State<ConnectionSnapshot>,
    subscriptionLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    subscriptionError: MutableState<Boolean>,
    subscription: MutableState<Subscription?>,
    scope: CoroutineScope,
    subscriptionRepository: SubscriptionRepository,
    message: MutableState<String?>,
    refreshInFlight: MutableState<Boolean>,
    refreshBackoffUntil: MutableLongState,
    lastAutoRefreshAt: MutableLongState,
    lastManualRefreshAt: MutableLongState,
    confirmedNoSubscription: MutableState<Boolean>,
    nodes: MutableState<List<NodeOption>>,
    nodesLoaded: MutableState<Boolean>,
    nodesError: MutableState<Boolean>,
    confirmedEmptyNodes: MutableState<Boolean>,
    nodeHealthStore: NodeHealthStore,
    usage: MutableState<UsageData?>,
    benefit: MutableState<PublicBenefitStatus?>,
    refreshFailureCount: MutableState<Int>,
    activeBackendNodeId: MutableState<String?>,
) {
    // Stopping is checked before everything else, so an expired plan or a missing node never
    // blocks disconnecting.
    val state = connection.value.state
    if (state == ConnectionState.Connected || state == ConnectionState.Connecting) {
        VpnController.stop(context)
        return
    }
    // Shared by the two retry paths below. It passes the arguments positionally, in the parameter
    // order of refresh.
    val refreshNow = { reason: RefreshReason, force: Boolean ->
        refresh(
            scope, subscriptionRepository, connection, message, refreshInFlight, refreshBackoffUntil,
            lastAutoRefreshAt, lastManualRefreshAt, loading, subscriptionLoaded, subscriptionError,
            confirmedNoSubscription, subscription, nodes, selectedNode, nodesLoaded, nodesError,
            confirmedEmptyNodes, nodeHealthStore, usage, benefit, refreshFailureCount, reason, force,
        )
    }
    if (expired) {
        message.value = "套餐已过期，请续费或兑换优惠码后再连接"
        return
    }
    // While a load is running, only the message is set and no second refresh starts. Otherwise a
    // refresh starts, and it is forced only when the last subscription load failed.
    if (!subscriptionLoaded.value) {
        message.value = if (loading.value) "正在同步订阅，请稍候" else "订阅尚未加载，正在重试"
        if (!loading.value) refreshNow(RefreshReason.MissingNode, subscriptionError.value)
        return
    }
    val node = selectedNode.value
    if (node == null) {
        // Message precedence: a confirmed missing subscription comes before empty nodes, and both
        // come before the still-loading fallback.
        message.value = when {
            confirmedNoSubscription.value -> "暂无可用订阅，请先购买套餐或兑换优惠码"
            confirmedEmptyNodes.value -> "暂无可用节点"
            else -> "正在获取节点，请稍候"
        }
        // A confirmed missing subscription gets no retry. In every other case refresh runs, forced
        // only when loading the nodes had failed.
        if (!confirmedNoSubscription.value) refreshNow(RefreshReason.MissingNode, nodesError.value)
        return
    }
    message.value = null
    // The message text shows that the second callback handles refusal. node is captured before the
    // request, so the tunnel starts with the node selected at tap time even if the selection
    // changes while the dialog is open.
    requestVpnPermission(
        {
            // Recorded before start is called, because VpnController.start receives only the name
            // and the raw URI, not the backend id.
            activeBackendNodeId.value = node.backendNodeId
            VpnController.start(context, node.name, node.rawUri)
        },
        { message.value = "未获得系统安全连接授权，无法连接" },
    )
}
