/*
 * Builds the main screen: a scrolling body for the open tab above a fixed tab bar. All data lives
 * in remembered Compose states declared at the top of HomeScreen. These are passed by reference
 * into refresh, ToggleConnectionAction and redeemPromo, which can write results back, so a refresh
 * started from any tab updates every tab. Refreshes are triggered on first composition, on each
 * lifecycle start, when the connection returns to Disconnected, and from the nodes and plan tabs.
 * While the tunnel is Connected, a loop reports traffic deltas to the backend once per interval.
 */
package net.zalnevel.android.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalnevel.android.BuildConfig
import net.zalnevel.android.core.ConnectionState
import net.zalnevel.android.core.Tun2SocksBridge
import net.zalnevel.android.core.VpnController
import net.zalnevel.android.data.model.Announcement
import net.zalnevel.android.data.model.AppUpdateInfo
import net.zalnevel.android.data.model.NodeOption
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.UsageData
import net.zalnevel.android.data.repository.AnnouncementRepository
import net.zalnevel.android.data.repository.SubscriptionRepository
import net.zalnevel.android.data.repository.UpdateRepository
import net.zalnevel.android.domain.NodeHealthStore
import net.zalnevel.android.domain.NodeLatency
import net.zalnevel.android.domain.formatBytes
import net.zalnevel.android.domain.probeNodeLatency
import net.zalnevel.android.ui.components.PrimaryActionButton
import net.zalnevel.android.ui.components.SecondaryActionButton
import net.zalnevel.android.ui.components.ZalneVelCard
import net.zalnevel.android.ui.theme.ZalneVelAppBackground
import net.zalnevel.android.ui.theme.ZalneVelEmerald
import net.zalnevel.android.ui.theme.ZalneVelRed
import net.zalnevel.android.ui.theme.ZalneVelTextPrimary
import net.zalnevel.android.ui.theme.ZalneVelTextSecondary
import net.zalnevel.android.ui.theme.ZalneVelVioletPale

/**
 * Delay between traffic reports while connected. The first report comes one full interval after
 * the state becomes Connected.
 */
private const val TRAFFIC_REPORT_INTERVAL_MS = 60_000L

/**
 * Holds every piece of home state as a remembered MutableState and hands the state objects
 * themselves, not their values, to the helpers. onRequestVpnPermission receives one callback for a
 * granted permission and one for a denied permission.
 */
@Composable
fun HomeScreen(
    subscriptionRepository: SubscriptionRepository,
    announcementRepository: AnnouncementRepository,
    updateRepository: UpdateRepository,
    broadcastAnnouncement: Announcement?,
    accountEmail: String?,
    accountStatus: String?,
    onRequestVpnPermission: (onGranted: () -> Unit, onDenied: () -> Unit) -> Unit,
    onOpenNotice: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition of HomeScreen and shared by refresh, the toggle action and the
    // Connected handler below, so node choice and success records use the same store.
    val nodeHealthStore = remember { NodeHealthStore(context) }
    // Kept as a State rather than a delegated value, so refresh and the toggle action read the
    // latest snapshot when their coroutines run, not one captured at call time.
    val connection = VpnController.snapshot.collectAsState()
    val logs by VpnController.logs.collectAsState()

    // Shared banner text. Refresh failures, traffic reports and the benefit claim all overwrite
    // it, so the most recent writer wins.
    val message = remember { mutableStateOf<String?>(null) }
    val refreshInFlight = remember { mutableStateOf(false) }
    // Wall-clock millis before which non-forced refreshes are dropped; 0 means no backoff is
    // active.
    val refreshBackoffUntil = remember { mutableLongStateOf(0L) }
    // Automatic and manual refreshes keep separate timestamps, so a manual refresh is throttled
    // only by earlier manual ones.
    val lastAutoRefreshAt = remember { mutableLongStateOf(0L) }
    val lastManualRefreshAt = remember { mutableLongStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val subscriptionLoaded = remember { mutableStateOf(false) }
    val subscriptionError = remember { mutableStateOf(false) }
    // Set only when the subscription call succeeds with no data. This separates "no subscription"
    // from "not loaded yet" and from "failed".
    val confirmedNoSubscription = remember { mutableStateOf(false) }
    val subscription = remember { mutableStateOf<Subscription?>(null) }
    val nodes = remember { mutableStateOf<List<NodeOption>>(emptyList()) }
    val selectedNode = remember { mutableStateOf<NodeOption?>(null) }
    val nodesLoaded = remember { mutableStateOf(false) }
    val nodesError = remember { mutableStateOf(false) }
    val confirmedEmptyNodes = remember { mutableStateOf(false) }
    val usage = remember { mutableStateOf<UsageData?>(null) }
    val benefit = remember { mutableStateOf<PublicBenefitStatus?>(null) }
    // Consecutive refresh failures. refresh multiplies the backoff by this count and resets it to
    // 0 on success.
    val refreshFailureCount = remember { mutableStateOf(0) }
    // Starts null and is handed to ToggleConnectionAction; the traffic loop reads its current
    // value at every report.
    val activeBackendNodeId = remember { mutableStateOf<String?>(null) }
    val promoCode = remember { mutableStateOf("") }
    val promoMessage = remember { mutableStateOf<String?>(null) }
    val promoRedeeming = remember { mutableStateOf(false) }
    val checkingUpdate = remember { mutableStateOf(false) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Local tab state starting on Connect; only the tab bar changes it.
    var tab by remember { mutableStateOf(MainTab.Connect) }

    // Binds all shared state so callers pass only a reason and force. It returns at once; the
    // network work runs in scope, which is cancelled when HomeScreen leaves composition.
    fun refreshHome(reason: RefreshReason, force: Boolean = false) = refresh(
        scope, subscriptionRepository, connection, message, refreshInFlight, refreshBackoffUntil,
        lastAutoRefreshAt, lastManualRefreshAt, loading, subscriptionLoaded, subscriptionError,
        confirmedNoSubscription, subscription, nodes, selectedNode, nodesLoaded, nodesError,
        confirmedEmptyNodes, nodeHealthStore, usage, benefit, refreshFailureCount, reason, force,
    )

    // LifecycleStartEffect also fires on the first start. Whichever of the two calls reaches
    // refresh second is dropped, because the first has already set refreshInFlight and
    // lastAutoRefreshAt.
    LaunchedEffect(Unit) { refreshHome(RefreshReason.AppStart) }
    // Fires on every lifecycle start, so returning to the app refreshes, subject to the 30-second
    // automatic throttle shared with AppStart and Disconnect.
    LifecycleStartEffect(Unit) {
        refreshHome(RefreshReason.Foreground)
        onStopOrDispose { }
    }

    val state = connection.value.state
    // Starts equal to the first observed state, so no Disconnect refresh fires on first
    // composition even when the tunnel is already down.
    var previousState by remember { mutableStateOf(state) }
    // Restarts on each change of state. previousState is updated last, so the checks compare
    // against the value from before this change.
    LaunchedEffect(state) {
        if (state == ConnectionState.Connected) {
            // A node counts as successful when its name matches the snapshot's nodeName. Ids are
            // not compared, and nothing is recorded when no listed node matches.
            nodes.value.firstOrNull { it.name == connection.value.nodeName }?.let(nodeHealthStore::recordSuccess)
        }
        // Refreshes only on a transition into Disconnected. Example: Connected → Disconnecting →
        // Disconnected triggers one Disconnect refresh, when the last state arrives.
        if (state == ConnectionState.Disconnected && previousState != ConnectionState.Disconnected) {
            refreshHome(RefreshReason.Disconnect)
        }
        previousState = state
    }
    // While connected, the tunnel's byte counts since the last report go to the backend.
    LaunchedEffect(state == ConnectionState.Connected) {
        if (state != ConnectionState.Connected) return@LaunchedEffect
        // Baseline taken at connect time, so the first report carries only the bytes counted
        // during the first interval.
        var last = Tun2SocksBridge.stats()
        while (true) {
            delay(TRAFFIC_REPORT_INTERVAL_MS)
            val current = Tun2SocksBridge.stats()
            // Sends how much stats entries 1 and 3 grew since the previous report. Example: if
            // entry 1 goes from 1000 to 5000 over one interval, 4000 is reported.
            subscriptionRepository.reportTraffic(activeBackendNodeId.value, current[1] - last[1], current[3] - last[3])
                .onSuccess {
                    // A successful report replaces the banner with the backend's used, limit and
                    // remaining figures.
                    message.value = "已用 ${formatBytes(it.trafficUsed)} / ${formatBytes(it.trafficLimit)}，剩余 ${formatBytes(it.remaining)}"
                }
                .onFailure { message.value = it.friendlyError("流量状态检查失败") }
            // The baseline moves on after every attempt, success or failure, so a failed
            // interval's bytes are not sent again in the next report.
            last = current
        }
    }

    // Expired when the status equals EXPIRED ignoring case, or when expireAt parses as an ISO
    // instant earlier than now. A parse failure counts as not expired, and no subscription means
    // not expired.
    val expired = subscription.value?.let { current ->
        current.status.equals("EXPIRED", ignoreCase = true) ||
            runCatching { Instant.parse(current.expireAt).isBefore(Instant.now()) }.getOrDefault(false)
    } ?: false
    // Rebuilt on every recomposition with the current expired flag and used as the primary
    // button's click handler.
    val toggle = ToggleConnectionAction(
        context, expired, onRequestVpnPermission, selectedNode, connection, subscriptionLoaded, loading,
        subscriptionError, subscription, scope, subscriptionRepository, message, refreshInFlight,
        refreshBackoffUntil, lastAutoRefreshAt, lastManualRefreshAt, confirmedNoSubscription, nodes,
        nodesLoaded, nodesError, confirmedEmptyNodes, nodeHealthStore, usage, benefit, refreshFailureCount,
        activeBackendNodeId,
    )

    // The inner column takes weight 1 of the height and scrolls, which keeps the tab row pinned at
    // the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ZalneVelAppBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            message.value?.let { Text(text = it, color = ZalneVelVioletPale) }
            when (tab) {
                MainTab.Connect -> ZalneVelCard {
                    Text(text = connectionLabel(state), color = ZalneVelTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    // Prefers the live connection's node name, then the user's selection, then a
                    // fallback text for automatic choice.
                    Text(text = "节点：${connection.value.nodeName ?: selectedNode.value?.name ?: "自动选择"}", color = ZalneVelTextSecondary)
                    connection.value.message?.let { Text(text = it, color = ZalneVelTextSecondary) }
                    PrimaryActionButton(
                        text = if (state == ConnectionState.Connected || state == ConnectionState.Connecting) "断开连接" else "开始连接",
                        onClick = toggle,
                    )
                    // The notice button appears only when a broadcast announcement was passed in.
                    if (broadcastAnnouncement != null) SecondaryActionButton(text = "查看公告", onClick = onOpenNotice)
                    logs.take(6).forEach { Text(text = it.message, color = ZalneVelTextSecondary, style = MaterialTheme.typography.bodySmall) }
                }
                // The refresh button here uses the Manual reason, so repeated taps within 3
                // seconds are dropped.
                MainTab.Nodes -> NodesTab(nodes.value, selectedNode, nodesLoaded.value) { refreshHome(RefreshReason.Manual) }
                MainTab.Plan -> PlanTab(subscription.value, usage.value, benefit.value) {
                    scope.launch {
                        // On success the returned status replaces benefit at once, then a forced
                        // refresh reloads the rest. Force skips the throttle and backoff but not
                        // the in-flight check.
                        subscriptionRepository.claimPublicBenefit()
                            .onSuccess {
                                benefit.value = it
                                message.value = "公益流量领取成功"
                                refreshHome(RefreshReason.Manual, force = true)
                            }
                            .onFailure { message.value = it.friendlyError("公益流量领取失败") }
                    }
                }
                // Promo text and messages live in HomeScreen's state, so they survive switching
                // tabs. Redemption runs in the screen's scope with all refresh state passed along.
                MainTab.Mine -> MineTab(
                    accountEmail = accountEmail,
                    accountStatus = accountStatus,
                    announcementRepository = announcementRepository,
                    promoCode = promoCode,
                    promoMessage = promoMessage,
                    promoRedeeming = promoRedeeming.value,
                    onRedeem = {
                        scope.launch {
                            redeemPromo(
                                subscriptionRepository, promoCode, promoMessage, promoRedeeming, scope, connection,
                                message, refreshInFlight, refreshBackoffUntil, lastAutoRefreshAt, lastManualRefreshAt,
                                loading, subscriptionLoaded, subscriptionError, confirmedNoSubscription, subscription,
                                nodes, selectedNode, nodesLoaded, nodesError, confirmedEmptyNodes, nodeHealthStore,
                                usage, benefit, refreshFailureCount,
                            )
                        }
                    },
                    checkingUpdate = checkingUpdate.value,
                    updateMessage = updateMessage.value,
                    updateInfo = updateInfo.value,
                    onCheckUpdate = { scope.launch { checkAppUpdate(updateRepository, checkingUpdate, updateMessage, updateInfo) } },
                    onLogout = onLogout,
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            MainTab.entries.forEach { item ->
                TextButton(onClick = { tab = item }, modifier = Modifier.weight(1f)) {
                    Text(text = item.label, color = if (item == tab) ZalneVelVioletPale else ZalneVelTextSecondary)
                }
            }
        }
    }
}

/**
 * Exhaustive when with no else branch, so adding a ConnectionState without a label here fails to
 * compile.
 */
private fun connectionLabel(state: ConnectionState): String = when (state) {
    ConnectionState.Disconnected -> "未连接"
    ConnectionState.Connecting -> "连接中"
    ConnectionState.Connected -> "已连接"
    ConnectionState.Disconnecting -> "断开中"
    ConnectionState.Error -> "连接失败"
}

/**
 * The filter and latency map are remembered inside this tab, so leaving the tab drops them. On
 * return the filter is All again and every node is probed again.
 */
@Composable
private fun NodesTab(
    nodes: List<NodeOption>,
    selectedNode: MutableState<NodeOption?>,
    nodesLoaded: Boolean,
    onRefresh: () -> Unit,
) {
    var filter by remember { mutableStateOf(HomeNodeFilter.All) }
    // Keyed by node id. Entries for nodes later dropped from the list stay in the map but are
    // never shown.
    val latencies = remember { mutableStateMapOf<String, NodeLatency>() }
    // Restarts whenever the node list changes. Each node is first marked Measuring, then probed in
    // its own child coroutine so probes run concurrently; a restart cancels any probes still
    // running.
    LaunchedEffect(nodes) {
        nodes.forEach { node ->
            latencies[node.id] = NodeLatency.Measuring
            launch { latencies[node.id] = probeNodeLatency(node) }
        }
    }
    Row(modifier = Modifier.fillMaxWidth()) {
        HomeNodeFilter.entries.forEach { item ->
            TextButton(onClick = { filter = item }) {
                Text(text = item.label, color = if (item == filter) ZalneVelVioletPale else ZalneVelTextSecondary)
            }
        }
    }
    SecondaryActionButton(text = "刷新节点", onClick = onRefresh)
    // Filters by substring of the node name: Free accepts either of two words and Paid one. A node
    // matching neither appears only under All.
    val shown = nodes.filter { node ->
        when (filter) {
            HomeNodeFilter.All -> true
            HomeNodeFilter.Free -> node.name.contains("免费") || node.name.contains("轻量")
            HomeNodeFilter.Paid -> node.name.contains("付费")
        }
    }
    // Also covers a filter that excludes every node; nodesLoaded only chooses between the "none
    // available" and "loading" wording.
    if (shown.isEmpty()) Text(text = if (nodesLoaded) "暂无可用节点" else "正在加载节点", color = ZalneVelTextSecondary)
    shown.forEach { node ->
        val selected = node.id == selectedNode.value?.id
        // Tapping writes the shared selectedNode, which refresh keeps while a node with the same
        // id is still listed.
        ZalneVelCard(modifier = Modifier.clickable { selectedNode.value = node }) {
            Text(text = node.name, color = if (selected) ZalneVelEmerald else ZalneVelTextPrimary, fontWeight = FontWeight.SemiBold)
            val latency = when (val value = latencies[node.id]) {
                is NodeLatency.Ready -> "${value.millis} ms"
                NodeLatency.Unavailable -> "不可用"
                else -> "测速中"
            }
            // Locale.ROOT keeps the uppercasing independent of the device language, so letters
            // such as i are not changed by locale rules.
            Text(text = "${node.protocol.uppercase(Locale.ROOT)} · $latency${if (selected) " · 已选择" else ""}", color = ZalneVelTextSecondary)
        }
    }
}

/**
 * Plan name, status and expiry come from the subscription first, and from usage when the
 * subscription lacks them.
 */
@Composable
private fun PlanTab(
    subscription: Subscription?,
    usage: UsageData?,
    benefit: PublicBenefitStatus?,
    onClaim: () -> Unit,
) {
    ZalneVelCard {
        Text(text = "套餐：${subscription?.plan?.name ?: usage?.plan?.name ?: "暂无套餐"}", color = ZalneVelTextPrimary, fontWeight = FontWeight.Bold)
        (subscription?.status ?: usage?.status)?.let { Text(text = "状态：$it", color = ZalneVelTextSecondary) }
        (subscription?.expireAt ?: usage?.expireAt)?.let { Text(text = "到期：$it", color = ZalneVelTextSecondary) }
        usage?.let {
            Text(text = "已用 ${formatBytes(it.trafficUsed)} / ${formatBytes(it.trafficLimit)}", color = ZalneVelTextPrimary)
            // Percentage with one decimal and a dot separator under Locale.ROOT; for example,
            // 12.345 shows as 12.3.
            Text(text = "剩余 ${formatBytes(it.trafficRemaining)} · 已用 ${String.format(Locale.ROOT, "%.1f", it.percentUsed)}%", color = ZalneVelTextSecondary)
        }
    }
    // The benefit card appears only once a status has loaded and is marked visible.
    if (benefit != null && benefit.visible) {
        ZalneVelCard {
            Text(text = "公益流量", color = ZalneVelTextPrimary, fontWeight = FontWeight.Bold)
            Text(text = "每 ${benefit.cooldownDays} 天可领取 ${formatBytes(benefit.claimBytes)}，有效 ${benefit.validDays} 天", color = ZalneVelTextSecondary)
            Text(text = "当前加赠 ${formatBytes(benefit.activeBonusBytes)}", color = ZalneVelTextSecondary)
            // Only canClaim shows the button. Otherwise a missing email verification takes
            // precedence over the next claim time, and a null nextClaimAt shows as --.
            if (benefit.canClaim) {
                PrimaryActionButton(text = "领取公益流量", onClick = onClaim)
            } else {
                Text(
                    text = if (!benefit.emailVerified) "完成邮箱验证后可领取" else "下次可领取：${benefit.nextClaimAt ?: "--"}",
                    color = ZalneVelTextSecondary,
                )
            }
        }
    }
}

/**
 * section is local state starting at Main. Every other section shows a back button above it that
 * returns to Main.
 */
@Composable
private fun MineTab(
    accountEmail: String?,
    accountStatus: String?,
    announcementRepository: AnnouncementRepository,
    promoCode: MutableState<String>,
    promoMessage: MutableState<String?>,
    promoRedeeming: Boolean,
    onRedeem: () -> Unit,
    checkingUpdate: Boolean,
    updateMessage: String?,
    updateInfo: AppUpdateInfo?,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    var section by remember { mutableStateOf(MineSection.Main) }
    if (section != MineSection.Main) {
        TextButton(onClick = { section = MineSection.Main }) { Text(text = "返回", color = ZalneVelTextSecondary) }
    }
    when (section) {
        MineSection.Main -> ZalneVelCard {
            Text(text = accountEmail ?: "未知账号", color = ZalneVelTextPrimary, fontWeight = FontWeight.Bold)
            accountStatus?.let { Text(text = "账号状态：$it", color = ZalneVelTextSecondary) }
            SecondaryActionButton(text = "公告", onClick = { section = MineSection.Announcements })
            SecondaryActionButton(text = "优惠码", onClick = { section = MineSection.Promo })
            SecondaryActionButton(text = "设置", onClick = { section = MineSection.Settings })
            SecondaryActionButton(text = "退出登录", onClick = onLogout)
        }
        // Loads when the section is entered; leaving the section drops this state, so each visit
        // loads again. updates stays null until a result arrives, so neither the empty text nor
        // any card shows before then.
        MineSection.Announcements -> {
            var updates by remember { mutableStateOf<List<Announcement>?>(null) }
            var error by remember { mutableStateOf<String?>(null) }
            LaunchedEffect(Unit) {
                announcementRepository.updates()
                    .onSuccess { updates = it }
                    .onFailure { error = it.friendlyError("公告暂时无法加载") }
            }
            error?.let { Text(text = it, color = ZalneVelRed) }
            if (updates?.isEmpty() == true) Text(text = "暂无公告", color = ZalneVelTextSecondary)
            updates?.forEach { item ->
                ZalneVelCard {
                    Text(text = item.title, color = ZalneVelTextPrimary, fontWeight = FontWeight.SemiBold)
                    Text(text = item.body, color = ZalneVelTextSecondary)
                }
            }
        }
        // The button is disabled while a redemption runs, which blocks a second submission of the
        // same code.
        MineSection.Promo -> ZalneVelCard {
            ZalneVelTextField(value = promoCode.value, onValueChange = { promoCode.value = it }, label = "优惠码")
            PrimaryActionButton(text = if (promoRedeeming) "兑换中" else "兑换", onClick = onRedeem, enabled = !promoRedeeming)
            promoMessage.value?.let { Text(text = it, color = ZalneVelVioletPale) }
        }
        MineSection.Settings -> ZalneVelCard {
            Text(text = "当前版本 ${BuildConfig.VERSION_NAME}", color = ZalneVelTextPrimary)
            PrimaryActionButton(text = if (checkingUpdate) "检查中" else "检查更新", onClick = onCheckUpdate, enabled = !checkingUpdate)
            updateMessage?.let { Text(text = it, color = ZalneVelVioletPale) }
            // The download button appears only when update info with a download URL exists. It
            // opens the URL through ACTION_VIEW with the NEW_TASK flag.
            updateInfo?.downloadUrl?.let { url ->
                SecondaryActionButton(
                    text = "下载更新",
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                )
            }
        }
    }
}
