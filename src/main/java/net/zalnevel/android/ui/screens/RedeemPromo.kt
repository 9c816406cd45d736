/*
 * Redeems a traffic promo code. When the server accepts it, the code triggers a refresh with every
 * screen state holder so the new allowance is shown. The promo holders drive the form, and the
 * rest are passed unchanged to refresh.
 */
package net.zalnevel.android.ui.screens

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

internal suspend fun redeemPromo(
    subscriptionRepository: SubscriptionRepository,
    promoCode: MutableState<String>,
    promoMessage: MutableState<String?>,
    promoRedeeming: MutableState<Boolean>,
    scope: CoroutineScope,
    connection: State<ConnectionSnapshot>,
    message: MutableState<String?>,
    refreshInFlight: MutableState<Boolean>,
    refreshBackoffUntil: MutableLongState,
    lastAutoRefreshAt: MutableLongState,
    lastManualRefreshAt: MutableLongState,
    loading: MutableState<Boolean>,
    subscriptionLoaded: MutableState<Boolean>,
    subscriptionError: MutableState<Boolean>,
    confirmedNoSubscription: MutableState<Boolean>,
    subscription: MutableState<Subscription?>,
    nodes: MutableState<List<NodeOption>>,
    selectedNode: MutableState<NodeOption?>,
    nodesLoaded: MutableState<Boolean>,
    nodesError: MutableState<Boolean>,
    confirmedEmptyNodes: MutableState<Boolean>,
    nodeHealthStore: NodeHealthStore,
    usage: MutableState<UsageData?>,
    benefit: MutableState<PublicBenefitStatus?>,
    refreshFailureCount: MutableState<Int>,
) {
    // The input is trimmed before the blank check and before the request, so a code made only of
    // spaces is rejected locally and never sent.
    val code = promoCode.value.trim()
    if (code.isBlank()) {
        promoMessage.value = "请输入优惠码"
        return
    }

    // Clearing the previous message first stops an old success or error from staying visible while
    // the new request runs.
    promoRedeeming.value = true
    promoMessage.value = null
    subscriptionRepository.redeemTrafficPromo(code)
        .onSuccess { result ->
            promoCode.value = ""
            // The input field has just been emptied. The message echoes the code, traffic in GB
            // and valid days from the server's result, not the typed text.
            promoMessage.value = "${result.code} 兑换成功：${result.trafficGb} GB，有效期 ${result.validDays} 天"
            // Passes force = true with RefreshReason.AppStart. It shares the screen's scope,
            // throttle timestamps and failure counter, so the refresh after redemption updates the
            // same state the screen reads.
            refresh(
                scope = scope,
                subscriptionRepository = subscriptionRepository,
                connection = connection,
                message = message,
                refreshInFlight = refreshInFlight,
                refreshBackoffUntil = refreshBackoffUntil,
                lastAutoRefreshAt = lastAutoRefreshAt,
                lastManualRefreshAt = lastManualRefreshAt,
                loading = loading,
                subscriptionLoaded = subscriptionLoaded,
                subscriptionError = subscriptionError,
                confirmedNoSubscription = confirmedNoSubscription,
                subscription = subscription,
                nodes = nodes,
                selectedNode = selectedNode,
                nodesLoaded = nodesLoaded,
                nodesError = nodesError,
                confirmedEmptyNodes = confirmedEmptyNodes,
                nodeHealthStore = nodeHealthStore,
                usage = usage,
                benefit = benefit,
                refreshFailureCount = refreshFailureCount,
                reason = RefreshReason.AppStart,
                force = true,
            )
        }
        .onFailure { promoMessage.value = it.friendlyError("优惠码兑换失败") }
    // Reset after both success and failure, because this line sits after the Result chain and not
    // inside either branch.
    promoRedeeming.value = false
}
