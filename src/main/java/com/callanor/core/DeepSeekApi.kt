/*
 * Builds request bodies for a chat-completions vision endpoint and reads its responses, with no
 * networking of its own. framesBody puts a prompt and timed JPEG frames into a single user
 * message. parseReply takes the model's text out of a response, usage reads the token counts from
 * it, and classify turns an HTTP error status and body into a typed ServiceException. The
 * functions share no state, so they can be called in any order, and one response body can be
 * passed to both parseReply and usage.
 */
package com.callanor.core

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Pure logic for the DeepSeek chat-completions vision API (no networking). */
object DeepSeekApi {

    const val ENDPOINT = "https://api.deepseek.com/chat/completions"
    const val DEFAULT_MODEL = "deepseek-flash"

    /**
     * seconds becomes the one-decimal time label for the frame. jpegBase64 goes into a data URL
     * unchanged, so it must already be bare base64.
     */
    data class Frame(val seconds: Double, val jpegBase64: String)

    /** Builds the multimodal chat body: interleaved time label + image frames. */
    fun framesBody(model: String, frames: List<Frame>, prompt: String): String = buildJsonObject {
        put("model", model)
        putJsonObject("thinking") { put("type", "disabled") }
        putJsonObject("response_format") { put("type", "json_object") }
        putJsonArray("messages") {
            addJsonObject {
                put("role", "user")
                put("content", buildJsonArray {
                    // The prompt comes first, then each frame adds a text label and its image, so
                    // every image directly follows its own time. For example, two frames give five
                    // content parts.
                    addJsonObject { put("type", "text"); put("text", prompt) }
                    frames.forEach { f ->
                        addJsonObject {
                            put("type", "text")
                            // Locale.ROOT keeps a dot as the decimal separator on every device
                            // locale, so 12.36 becomes "12.4" and 3.0 becomes "3.0".
                            put("text", "时间 ${"%.1f".format(Locale.ROOT, f.seconds)} 秒：")
                        }
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") {
                                put("url", "data:image/jpeg;base64,${f.jpegBase64}")
                            }
                        }
                    }
                })
            }
        }
    }.toString()

    /** Extracts the model's JSON text; throws when truncated or unparsable. */
    fun parseReply(text: String): String {
        val root = parseObject(text)
            ?: throw ServiceException(ServiceErrorKind.BAD_RESPONSE, "DeepSeek 返回的内容无法识别，请重试。", truncate(text))
        // Only the first choice is read, and a missing or wrongly typed field yields null rather
        // than throwing.
        val choice = (root["choices"] as? JsonArray)?.firstOrNull()?.obj()
        val finish = choice?.get("finish_reason")?.string()
        val content = choice?.get("message")?.obj()?.get("content")?.string()
        // This check runs before the content check, so a cut-off reply throws TRUNCATED even when
        // it has partial text. A missing finish_reason is accepted.
        if (finish != null && finish != "stop") {
            throw ServiceException(
                ServiceErrorKind.TRUNCATED,
                "模型没有写完就结束了（结束原因：$finish），这次的结果不能用。", truncate(text), true
            )
        }
        // Empty content is rejected the same way as absent content.
        if (content.isNullOrEmpty()) {
            throw ServiceException(ServiceErrorKind.BAD_RESPONSE, "DeepSeek 返回的内容无法识别，请重试。", truncate(text))
        }
        return content
    }

    /** Token usage from a response body as (prompt, completion); each is null when missing. */
    fun usage(text: String): Pair<Int?, Int?> {
        val usage = parseObject(text)?.get("usage")?.obj()
        // For example, {"usage":{"prompt_tokens":10}} gives (10, null).
        return usage?.get("prompt_tokens")?.int() to usage?.get("completion_tokens")?.int()
    }

    /** Maps an API error status/body to a typed [ServiceException]. */
    fun classify(status: Int, body: String): ServiceException {
        val msg = parseObject(body)?.get("error")?.obj()?.get("message")?.string().orEmpty()
        // The detail prefers the JSON error.message and falls back to the raw body when that
        // message is missing or empty.
        val detail = "HTTP $status: ${truncate(msg.ifEmpty { body })}"
        // Only 401, 402 and 429 get specific kinds. Every other status, 5xx included, maps to
        // OTHER, whose user text shows the error message truncated with a limit of 120.
        return when (status) {
            401 -> ServiceException(ServiceErrorKind.INVALID_KEY, "DeepSeek API Key 无效，请在「设置 › 服务与 Key」里检查。", detail)
            402 -> ServiceException(ServiceErrorKind.ARREARAGE, "DeepSeek 账户余额不足，请到 DeepSeek 开放平台充值后再试。", detail)
            429 -> ServiceException(ServiceErrorKind.RATE_LIMITED, "DeepSeek 请求太频繁，请稍后再试。", detail)
            else -> ServiceException(ServiceErrorKind.OTHER, "DeepSeek 请求失败（HTTP $status）：${truncate(msg, 120)}", detail)
        }
    }
}
