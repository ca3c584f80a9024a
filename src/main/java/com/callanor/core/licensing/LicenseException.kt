/*
 * Carries a license failure as a numeric status, an optional error code and a user-facing message.
 * The factory methods build network, invalid-response and server errors, and canUseOfflineFallback
 * reads those fields to decide whether an offline check may be tried.
 */
package com.callanor.core.licensing

class LicenseException(
    val statusCode: Int,
    val code: String?,
    message: String,
    val isInvalidResponse: Boolean = false
) : Exception(message) {

    /**
     * For example, server(503, "invalid_code", null) qualifies by status, while server(404,
     * "not_found", null) does not.
     */
    val canUseOfflineFallback: Boolean
        get() = isInvalidResponse || code == "network_error" || statusCode >= 500

    companion object {
        fun invalidResponse(): LicenseException = LicenseException(
            statusCode = -1,
            code = null,
            message = "授权服务器暂时无法使用，请稍后重试。",
            isInvalidResponse = true
        )

        /**
         * A status of -1 is below 500, so fallback here depends only on the network_error code.
         */
        fun network(): LicenseException = LicenseException(
            statusCode = -1,
            code = "network_error",
            message = "无法连接到授权服务器，请检查网络后重试。",
            isInvalidResponse = false
        )

        fun server(statusCode: Int, code: String?, serverMessage: String?): LicenseException {
            val message = when (code) {
                "not_found" -> "授权服务器上没有找到这台设备的记录。"
                "installation_mismatch" -> "这台设备的授权记录与服务器不一致，无法自助解绑，请联系客服。"
                "invalid_request" -> "请求参数不完整，请重启 App 后重试。"
                "unknown_product" -> "授权验证出错，请联系客服。"
                "invalid_code" -> "找不到这组激活码，或已被停用，请确认输入是否正确。"
                "device_already_activated" -> "这台设备已绑定其他授权码，请先解绑当前设备，再重新输入新的激活码。"
                "device_limit_reached" -> "这组激活码已达到可绑定的设备数量上限。"
                "network_error" -> "无法连接到授权服务器，请检查网络后重试。"
                // The server's message is used with no code; an unrecognised code is appended to
                // it, with a generic text when the message is null.
                null -> serverMessage ?: "授权验证失败。"
                else -> (serverMessage ?: "授权验证失败。") + "（错误码：$code）"
            }
            return LicenseException(
                statusCode = statusCode,
                code = code,
                message = message,
                isInvalidResponse = false
            )
        }
    }
}
