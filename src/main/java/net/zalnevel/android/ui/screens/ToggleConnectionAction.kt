package net.zalnevel.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import net.zalnevel.android.core.ConnectionSnapshot
import net.zalnevel.android.data.model.NodeOption
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.UsageData
import net.zalnevel.android.data.repository.SubscriptionRepository
import net.zalnevel.android.domain.NodeHealthStore

/**
 * Packs the screen's connection, subscription, node and refresh state into one object so the
 * toggle can be passed as a plain () -> Unit callback. Each property is forwarded unchanged to
 * toggleConnection, so this class holds no state of its own beyond these references.
 */
private class ToggleConnectionAction(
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
     * Every call reads the current values through the held State objects, so a toggle always acts
     * on the latest selection and connection, not on values captured when the object was built.
     * Argument order must match toggleConnection's parameter list.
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
