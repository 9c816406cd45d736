package net.zalnevel.android.data.repository

import net.zalnevel.android.data.api.ZalneVelApi
import net.zalnevel.android.data.model.NodeOption
import net.zalnevel.android.data.model.PublicBenefitStatus
import net.zalnevel.android.data.model.Subscription
import net.zalnevel.android.data.model.TrafficRedeemResult
import net.zalnevel.android.data.model.TrafficReportRequest
import net.zalnevel.android.data.model.TrafficReportResult
import net.zalnevel.android.data.model.UsageData

class SubscriptionRepository(
    private val api: ZalneVelApi,
) {
    /**
     * A successful response with null data is returned as success(null), unlike usage() and the
     * others, which treat missing data as an error.
     */
    suspend fun currentSubscription(): Result<Subscription?> = runCatching {
        val response = api.currentSubscription()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法获取订阅", response.error?.code)
        response.data
    }

    suspend fun usage(): Result<UsageData> = runCatching {
        val response = api.usage()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法获取流量信息", response.error?.code)
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "无法获取流量信息", response.error?.code)
    }

    suspend fun publicBenefit(): Result<PublicBenefitStatus> = runCatching {
        val response = api.publicBenefit()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "无法获取公益流量状态", response.error?.code)
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "无法获取公益流量状态", response.error?.code)
    }

    suspend fun claimPublicBenefit(): Result<PublicBenefitStatus> = runCatching {
        val response = api.claimPublicBenefit()
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "公益流量领取失败", response.error?.code)
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "公益流量领取失败", response.error?.code)
    }

    suspend fun reportTraffic(
        nodeId: String?,
        bytesUp: Long,
        bytesDown: Long,
    ): Result<TrafficReportResult> = runCatching {
        // Negative byte counts are clamped to 0 before sending, so a counter that went backwards
        // reports zero rather than a negative delta. The request is stamped with the device clock
        // at send time.
        val response = api.reportTraffic(
            TrafficReportRequest(
                nodeId,
                bytesUp.coerceAtLeast(0L),
                bytesDown.coerceAtLeast(0L),
                System.currentTimeMillis(),
            ),
        )
        // Failures are checked in two steps: first the success flag, then a null payload. Either
        // one surfaces as ZalneVelApiException with the server's message when present.
        if (!response.success) {
            throw ZalneVelApiException(response.error?.message ?: "流量状态检查失败", response.error?.code)
        }
        response.data ?: throw ZalneVelApiException(response.error?.message ?: "流量状态检查失败", response.error?.code)
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("流量状态检查失败")
    }

    suspend fun redeemTrafficPromo(code: String): Result<TrafficRedeemResult> = runCatching {
        // Codes are trimmed and upper-cased, so " abc " and "ABC" reach the server as the same
        // code. An input of only whitespace is rejected here without a network call.
        val normalized = code.trim().uppercase()
        if (normalized.isBlank()) {
            throw ZalneVelApiException("请输入优惠码")
        }
        val response = api.redeemTrafficPromo(mapOf("code" to normalized))
        if (!response.success) throw ZalneVelApiException(response.error?.message ?: "优惠码兑换失败", response.error?.code)
        // When success comes with no data, the fixed message is used and the server error message
        // is ignored.
        response.data ?: throw ZalneVelApiException("优惠码兑换失败", response.error?.code)
    }

    suspend fun shadowsocksNodes(subscription: Subscription?): Result<List<NodeOption>> = runCatching {
        val token = extractToken(subscription)
        // Only the v2ray config is required; a failure here fails the whole call.
        val v2ray = api.subscriptionConfig(token, "v2ray")
        // Clash names and ping targets are optional; failures fall back to empty lists.
        val clashNames = runCatching {
            api.subscriptionConfig(token, "clash").parseClashNodeNames()
        }.getOrDefault(emptyList())
        val pingTargets = runCatching {
            val response = api.pingTargets()
            if (response.success) response.data.orEmpty() else emptyList()
        }.getOrDefault(emptyList())

        parseConnectableNodes(v2ray, clashNames, pingTargets)
    }.recoverCatching { error ->
        throw error.toZalneVelApiException("无法读取节点列表")
    }

}
