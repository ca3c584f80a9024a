/*
 * Lists the kinds of offline license failure, each carrying the Chinese message shown to the user,
 * which OfflineLicenseException reuses.
 */
package com.callanor.core.licensing

enum class OfflineLicenseError(val message: String) {
    MALFORMED_CODE("离线激活码格式不正确，请确认完整复制后重试。"),
    INVALID_PUBLIC_KEY("离线授权配置异常，请联系客服。"),
    INVALID_SIGNATURE("离线激活码无效，请确认是否由官方客服签发。"),
    INVALID_PAYLOAD("离线激活码内容异常，请联系客服重新签发。"),
    WRONG_PRODUCT("这组离线激活码不适用于本软件。"),
    DEVICE_MISMATCH("这组离线激活码只能在指定设备上使用。"),
    EXPIRED("这组离线激活码已过期，请联系客服重新签发。"),
}
