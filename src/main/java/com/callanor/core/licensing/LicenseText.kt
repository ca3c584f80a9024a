/*
 * Builds the user-facing license texts from plain flags, with no Android dependency: fixed dialog
 * strings, a one-line status and a title-bar pill label. Both functions test isPro first, then an
 * active trial, so a Pro flag always wins over trial data.
 */
package com.callanor.core.licensing

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 授权展示文案。
 *
 * 这里是纯函数、零 Android 依赖；文案改了只需同步这一处。
 *
 * 到期日使用 yyyy-MM-dd：授权以天为粒度、到期还带"剩余天数"，日期再精确到时分
 * 也没有额外有效信息，故用短而稳定的 ISO 日期。
 */
object LicenseText {

    /** 设置页「配音功能已锁定」对话框的固定文案。 */
    const val GATE_TITLE = "需要会员"
    const val GATE_MESSAGE =
        "试用已结束。激活会员后可以继续生成旁白和配音。请在「设置 › 账户」输入激活码。"

    /** 「解绑此设备？」确认框文案。 */
    const val DEACTIVATE_TITLE = "解绑此设备？"
    const val DEACTIVATE_MESSAGE =
        "解绑后这台设备会立即降级为免费版，激活码可以在另一台设备上使用。"

    /**
     * A shared formatter works here because DateTimeFormatter is immutable; each Instant is placed
     * in the given zone first, so the printed day depends on zone.
     */
    private val day = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * 「当前版本：…」一行状态。
     *
     * @param isExpired 仅当激活后过期才为 true；从未激活、只是结束试用不算过期。
     */
    fun statusLine(
        isPro: Boolean,
        statusText: String?,
        daysRemaining: Int?,
        isTrialActive: Boolean,
        trialDaysRemaining: Int,
        isLifetime: Boolean = false,
        expiresAt: Instant? = null,
        isExpired: Boolean = false,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = when {
        // Inside Pro, lifetime wins; with daysRemaining 12 but no expiresAt, a non-empty
        // statusText is shown before the bare day count.
        isPro -> when {
            isLifetime -> "当前版本：永久 Pro"
            expiresAt != null && daysRemaining != null ->
                "当前版本：Pro，有效期至 ${day.format(expiresAt.atZone(zone))}，剩余 $daysRemaining 天"
            !statusText.isNullOrEmpty() -> statusText
            daysRemaining != null -> "当前版本：Pro，剩余 $daysRemaining 天"
            else -> "当前版本：Pro"
        }
        // Trial is checked before isExpired, so an active trial hides the expired text.
        isTrialActive -> "试用中，剩余 $trialDaysRemaining 天"
        // 没有到期日时只给通用的到期提示，并提供可操作的 CTA。
        isExpired -> expiresAt?.let { "已到期（${day.format(it.atZone(zone))}）：输入新的激活码继续使用" }
            ?: "已到期：输入新的激活码继续使用"
        // 从未激活、试用已结束（未过期）。
        else -> "免费版：输入激活码解锁全部功能"
    }

    /** 标题栏徽标文案，永不为 null。 */
    fun pillLabel(isPro: Boolean, isTrialActive: Boolean, trialDaysRemaining: Int): String = when {
        isPro -> "Pro"
        isTrialActive -> "试用 · 剩余 $trialDaysRemaining 天"
        else -> "激活 Pro"
    }
}
