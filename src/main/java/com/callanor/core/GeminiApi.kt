/*
 * Builds the JSON request body for a Gemini generateContent call that carries one inline MP4 video
 * and a text prompt, and reads the replies. A caller posts the output of videoBody to url(model).
 * A 2xx body goes to parseReply for the answer text and to usage for the token counts. A non-2xx
 * status and body go to classify, which returns a ServiceException with a kind and a user-facing
 * message. The object keeps no state, so these calls need no set order.
 */
package com.callanor.core

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Gemini generateContent 请求体 / 响应体的构造与解析。
 */
object GeminiApi {
    const val BASE_URL = "https://generativelanguage.googleapis.com/v1beta/models/"
    const val DEFAULT_MODEL = "gemini-2.5-flash"

    /**
     * Appends the model and the ":generateContent" suffix to base, so DEFAULT_MODEL gives a path
     * ending in "gemini-2.5-flash:generateContent".
     */
    fun url(model: String, base: String = BASE_URL): String = base + model + ":generateContent"

    /**
     * 构造 Gemini generateContent 请求体(JSON)。
     *
     * @param video mp4 字节
     * @param fps   视频帧率
     * @param prompt 提示词
     */
    fun videoBody(video: ByteArray, fps: Double, prompt: String): String {
        // The whole video is Base64-encoded in memory, so the body is about four thirds of the
        // video's byte size.
        val base64 = Base64.getEncoder().encodeToString(video)
        val payload = buildJsonObject {
            put("contents", buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    put("parts", buildJsonArray {
                        add(buildJsonObject {
                            put("inlineData", buildJsonObject {
                                put("mimeType", "video/mp4")
                                put("data", base64)
                            })
                            // videoMetadata sits in the same part as inlineData, so the fps value
                            // belongs to that video.
                            put("videoMetadata", buildJsonObject {
                                put("fps", fps)
                            })
                        })
                        // The prompt follows the video as a separate part of the same user turn.
                        add(buildJsonObject {
                            put("text", prompt)
                        })
                    })
                })
            })
            put("generationConfig", buildJsonObject {
                // Asks the model to answer with JSON text, which parseReply then returns as a
                // string without parsing it.
                put("responseMimeType", "application/json")
            })
        }
        return payload.toString()
    }

    /**
     * 解析 Gemini generateContent 响应,拿出 candidates[0].content.parts[].text。
     * 跳过 thought 为 true 的 part(thinking 内容)。
     * 解析不出非空文本或被截断时抛 ServiceException(BAD_RESPONSE / TRUNCATED)。
     */
    fun parseReply(text: String): String {
        val root = parseObject(text)
            ?: throw ServiceException(ServiceErrorKind.BAD_RESPONSE,
                "Gemini 返回的内容无法识别，请重试。", detail = truncate(text))
        val promptFeedback = obj(root["promptFeedback"])
        val blockReason = string(promptFeedback?.get("blockReason"))
        // Only the first candidate is read, and missing or mistyped nodes become null, which ends
        // in an empty reply.
        val candidates = root["candidates"] as? JsonArray
        val first = obj(candidates?.firstOrNull())
        val finishReason = string(first?.get("finishReason"))
        val parts = obj(first?.get("content"))?.get("parts") as? JsonArray
        // Drops parts whose thought flag is true and joins the rest's text with no separator. For
        // example, parts [{thought:true,text:"a"},{text:"b"},{text:"c"}] give "bc".
        val reply = parts?.mapNotNull { obj(it) }
            ?.filter { !bool(it["thought"]) }
            ?.joinToString("") { string(it["text"]) ?: "" }
            .orEmpty()

        // This runs before the emptiness check, so a block reason or a finishReason such as
        // MAX_TOKENS raises TRUNCATED even when text arrived. A null finishReason passes.
        if (blockReason != null || (finishReason != null && finishReason != "STOP")) {
            throw ServiceException(ServiceErrorKind.TRUNCATED,
                "模型没有写完就结束了（结束原因：${blockReason ?: finishReason}），这次的结果不能用。",
                detail = truncate(text), receivedOutput = true)
        }
        if (reply.isEmpty()) {
            throw ServiceException(ServiceErrorKind.BAD_RESPONSE,
                "Gemini 返回的内容无法识别，请重试。", detail = truncate(text))
        }
        return reply
    }

    /** 从 usageMetadata 提取 (promptTokenCount, candidatesTokenCount)。 */
    fun usage(text: String): Pair<Int, Int> {
        val root = parseObject(text)
        val meta = obj(root?.get("usageMetadata"))
        val pt = int(meta?.get("promptTokenCount"))
        val ct = int(meta?.get("candidatesTokenCount"))
        return pt to ct
    }

    /** 把 Gemini 非 2xx 响应分类成 ServiceException。 */
    fun classify(status: Int, body: String): ServiceException {
        val root = parseObject(body)
        val message = string(obj(root?.get("error"))?.get("message")) ?: ""
        // The snippet falls back to the raw body when the error carries no message, and every
        // branch below passes it as the detail.
        val snippet = "HTTP $status: " + truncate(if (message.isEmpty()) body else message)

        // 1. 地区不支持(先判)
        if (body.contains("location is not supported", ignoreCase = true)) {
            return ServiceException(
                ServiceErrorKind.OTHER,
                "Gemini 不支持你当前所在的地区（官方支持地区不含中国大陆、香港、澳门）。",
                snippet
            )
        }

        // 2. key 本身无效(其次判)
        if (body.contains("API_KEY_INVALID") || status == 401 || status == 403) {
            return ServiceException(
                ServiceErrorKind.INVALID_KEY,
                "Gemini API Key 无效或没有权限，请在「设置 › 服务与 Key」里检查。",
                snippet
            )
        }

        // 3. 欠费 / 频率
        return when (status) {
            402 -> ServiceException(
                ServiceErrorKind.ARREARAGE,
                "Gemini 账户余额不足，请到 Google AI Studio 充值后再试。",
                snippet
            )
            429 -> ServiceException(
                ServiceErrorKind.RATE_LIMITED,
                "Gemini 请求太频繁或额度用完了，请稍后再试。",
                snippet
            )
            else -> ServiceException(
                ServiceErrorKind.OTHER,
                "Gemini 请求失败（HTTP $status）：" + truncate(message, 120),
                snippet
            )
        }
    }
}
