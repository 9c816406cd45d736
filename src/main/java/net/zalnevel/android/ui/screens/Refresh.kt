/*
 * Reloads the home data behind a single-flight guard, a per-reason throttle and a failure backoff,
 * writing every result into Compose state owned by the caller. refresh checks its guards
 * synchronously and raises refreshInFlight before launching, so a second call made before the
 * coroutine starts is dropped. The coroutine loads the subscription, then usage and the public
 * benefit, and last the node list, whose request depends on the subscription.
 */
package net.zalnevel.android.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalnevel.android.core.ConnectionSnapshot
import net.zalnevel.android.core.ConnectionState
import net.zalnevel.android.data.model.NodeOption
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.UsageData
import net.zalnevel.android.data.repository.SubscriptionRepository
import net.zalnevel.android.data.repository.ZalneVelApiException
import net.zalnevel.android.data.repository.toZalneVelApiException
import net.zalnevel.android.domain.NodeHealthStore
import net.zalnevel.android.domain.NodeSelector
import retrofit2.HttpException

/**
 * Minimum gap between refreshes for any reason other than Manual.
 */
private const val AUTO_REFRESH_INTERVAL_MS = 30_000L
private const val MANUAL_REFRESH_INTERVAL_MS = 3_000L
/**
 * Backoff grows by this amount per consecutive failure and is capped by the maximum: one failure
 * waits 15 s, four wait 60 s, and 20 or more wait 300 s.
 */
private const val REFRESH_BACKOFF_BASE_MS = 15_000L
private const val REFRESH_BACKOFF_MAX_MS = 300_000L

/**
 * The user-facing text of an error: the API's own message, a network failure, else the fallback.
 */
internal fun Throwable.friendlyError(fallback: String): String = when (this) {
    is ZalneVelApiException, is HttpException -> toZalneVelApiException(fallback).message
    is IOException -> "网络连接失败，请检查网络后重试"
    else -> fallback
}

/**
 * Loads subscription, usage, public benefit and the node list in [scope] and returns at once.
 * Only one refresh runs at a time; automatic reasons are throttled and failures back off with the
 * failure count, and [force] skips both.
 */
internal fun refresh(
    scope: CoroutineScope,
    subscriptionRepository: SubscriptionRepository,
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
    reason: RefreshReason,
    force: Boolean = false,
) {
    // The in-flight check comes before force, so even a forced refresh is dropped while another
    // one runs.
    if (refreshInFlight.value) return
    val now = System.currentTimeMillis()
    if (!force) {
        if (now < refreshBackoffUntil.longValue) return
        val last = if (reason == RefreshReason.Manual) lastManualRefreshAt else lastAutoRefreshAt
        val interval = if (reason == RefreshReason.Manual) MANUAL_REFRESH_INTERVAL_MS else AUTO_REFRESH_INTERVAL_MS
        // Example: a Manual refresh at 10 000 ms following one at 8 000 ms is 2 000 ms apart,
        // under 3 000, so it is dropped.
        if (now - last.longValue < interval) return
    }
    // Stamped before any result arrives, so a failed refresh still counts toward the throttle; a
    // forced refresh also stamps its reason's slot.
    if (reason == RefreshReason.Manual) lastManualRefreshAt.longValue = now else lastAutoRefreshAt.longValue = now
    // Set before launch, so a call arriving before the coroutine starts is already dropped.
    refreshInFlight.value = true
    loading.value = true
    scope.launch {
        try {
            var failure: Throwable? = null
            subscriptionRepository.currentSubscription()
                .onSuccess {
                    // Success with no data is a confirmed "no subscription", not an error.
                    subscription.value = it
                    subscriptionLoaded.value = true
                    subscriptionError.value = false
                    confirmedNoSubscription.value = it == null
                }
                .onFailure {
                    // On failure, the previous subscription value and subscriptionLoaded are left
                    // as they were.
                    subscriptionError.value = true
                    failure = it
                }
            // Failures of usage and benefit are ignored: the old values stay and these failures do
            // not count toward backoff.
            subscriptionRepository.usage().onSuccess { usage.value = it }
            subscriptionRepository.publicBenefit().onSuccess { benefit.value = it }
            // Reads the state after the call above, so a subscription loaded by an earlier refresh
            // still applies when this call failed. A confirmed absence of a subscription clears
            // the nodes without a request.
            if (subscriptionLoaded.value && subscription.value == null) {
                nodes.value = emptyList()
                nodesLoaded.value = true
                confirmedEmptyNodes.value = true
                selectedNode.value = null
            } else if (subscription.value != null) {
                subscriptionRepository.connectableNodes(subscription.value)
                    .onSuccess { list ->
                        nodes.value = list
                        nodesLoaded.value = true
                        nodesError.value = false
                        confirmedEmptyNodes.value = list.isEmpty()
                        // The selection stays while it is listed; a live connection keeps its node.
                        val kept = selectedNode.value?.let { current -> list.firstOrNull { it.id == current.id } }
                        val busy = connection.value.state == ConnectionState.Connected ||
                            connection.value.state == ConnectionState.Connecting
                        // Example: a kept id wins. If the id vanished while Connected or
                        // Connecting, the old selection stays even though it is unlisted;
                        // otherwise NodeSelector picks from the new list.
                        selectedNode.value = kept ?: if (busy) selectedNode.value else NodeSelector.chooseBest(list, nodeHealthStore)
                    }
                    .onFailure {
                        nodesError.value = true
                        // Assigned only if still null, so a subscription error's message wins over
                        // a node error.
                        failure = failure ?: it
                    }
            }
            val error = failure
            if (error == null) {
                refreshFailureCount.value = 0
                refreshBackoffUntil.longValue = 0L
            } else {
                // Backoff is counted from completion time; for example, the third failure in a row
                // sets the backoff to 45 000 ms.
                refreshFailureCount.value += 1
                refreshBackoffUntil.longValue = System.currentTimeMillis() +
                    (REFRESH_BACKOFF_BASE_MS * refreshFailureCount.value).coerceAtMost(REFRESH_BACKOFF_MAX_MS)
                // Only failures write the banner; a success leaves the previous message in place.
                message.value = error.friendlyError("刷新失败，请稍后重试")
            }
        } finally {
            // Cleared in finally so an exception or cancellation cannot leave refreshInFlight
            // true, which would block every later refresh.
            loading.value = false
            refreshInFlight.value = false
        }
    }
}
