/*
 * Pairs an activation phase kind with optional text, and derives the loading flag, error flag and
 * display message from that kind alone.
 */
package com.callanor.core.licensing

/** Phase of one activation attempt. */
data class ActivationPhase(val kind: ActivationPhaseKind, val text: String? = null) {
    /**
     * SUCCESS counts as neither loading nor error.
     */
    val isLoading: Boolean get() = kind == ActivationPhaseKind.VALIDATING || kind == ActivationPhaseKind.BINDING
    val isError: Boolean get() = kind == ActivationPhaseKind.FAILED

    /** User-facing message; success and failure show [text]. */
    val message: String get() = when (kind) {
        // A null text yields an empty message.
        ActivationPhaseKind.IDLE -> "输入激活码以解锁 Pro。"
        ActivationPhaseKind.VALIDATING -> "正在验证授权…"
        ActivationPhaseKind.BINDING -> "正在绑定设备…"
        else -> text ?: ""
    }
    companion object {
        val IDLE = ActivationPhase(ActivationPhaseKind.IDLE)
    }
}
