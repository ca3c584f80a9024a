/*
 * Builds ElevenLabs text-to-speech request URLs and JSON bodies, parses voice-list responses into
 * TtsVoice pages, and turns HTTP error responses into ServiceException values with user-facing
 * messages. A narration line goes through prepare, which adds a bracketed tone tag in front. That
 * tagged text is what synthesizeBody and cacheKey take, so changing the tone also changes the
 * cache key. checkAudio screens returned audio and classify screens failed responses. Voice
 * listing pages by token through myVoicesUrl or by page number through libraryUrl, and both
 * results are read by parseVoices. The object holds no mutable state, only constants and a fixed
 * preset list.
 */
package com.callanor.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * ElevenLabs 的请求/响应编排。
 */
object ElevenLabsApi {

    // MARK: - 常量

    const val DEFAULT_VOICE_ID = "1AKkSX7KMPHIWuz76m0n"
    /**
     * Default base for every URL builder here; each builder takes another base as a parameter.
     */
    const val API = "https://api.elevenlabs.io"
    const val MODEL_ID = "eleven_v4"
    const val TIMEOUT_SECONDS = 90L
    /**
     * Sent as the output_format query parameter by synthesizeUrl.
     */
    const val OUTPUT_FORMAT = "mp3_44100_128"

    // MARK: - 预设音色（写死的，不走网络）

    val presets: List<TtsVoice> = listOf(
        TtsVoice(
            id = DEFAULT_VOICE_ID,
            name = "Tiffy",
            language = "zh",
            gender = "female",
            description = "台湾双语旁白，自信",
            previewUrl = "https://storage.googleapis.com/eleven-public-prod/database/workspace/d3e5c2466cec4438b7e6883f83cd1e67/voices/1AKkSX7KMPHIWuz76m0n/fidyWYIInrx9ciWWNXJg.mp3",
            source = "preset",
        ),
        TtsVoice(
            id = "gbp2mNTPHGYHGc4diGyL",
            name = "Nkate",
            language = "zh",
            gender = "female",
            description = "中文女声",
            previewUrl = "https://storage.googleapis.com/eleven-public-prod/database/workspace/9f9f6d34fca64effa979323d7df335e8/voices/gbp2mNTPHGYHGc4diGyL/303e6813-c2a8-411c-ac7d-67e9a1bac295.mp3",
            source = "preset",
        ),
    )

    // MARK: - 语气标签：用方括号行内标签控制语气

    fun tag(tone: NarrationTone): String = when (tone) {
        // NEUTRAL maps to an empty tag, which prepare checks so no leading space is added.
        NarrationTone.NEUTRAL -> ""
        NarrationTone.EXCITED -> "[excited]"
        NarrationTone.CALM -> "[calm]"
        NarrationTone.HAPPY -> "[happy]"
        NarrationTone.CURIOUS -> "[curious]"
        NarrationTone.WHISPER -> "[whispers]"
        NarrationTone.SIGHS -> "[sighs]"
        NarrationTone.LAUGHS -> "[laughs]"
    }

    /** 给台词前置语气标签，组装合成请求。 */
    fun prepare(text: String, tone: NarrationTone): TtsRequest {
        val t = tag(tone)
        // Example: CALM with "你好" gives "[calm] 你好"; NEUTRAL returns the text unchanged.
        return TtsRequest(if (t.isEmpty()) text else "$t $text")
    }

    // MARK: - 请求构造

    fun synthesizeUrl(voiceId: String, base: String = API): String =
        "$base/v1/text-to-speech/${encode(voiceId)}?output_format=$OUTPUT_FORMAT"

    /**
     * Only the text varies between calls; the model and voice settings are fixed, and MODEL_ID is
     * also part of cacheKey.
     */
    fun synthesizeBody(text: String): String = buildJsonObject {
        put("text", text)
        put("model_id", MODEL_ID)
        putJsonObject("voice_settings") {
            put("stability", 0.5)
            put("similarity_boost", 0.75)
            put("style", 0.0)
            put("use_speaker_boost", true)
        }
    }.toString()

    fun myVoicesUrl(token: String?, base: String = API): String {
        // A null token adds nothing, so the first page is "…/v2/voices?page_size=100"; a token is
        // URL-encoded and appended as next_page_token.
        val tokenParam = token?.let { "&next_page_token=${encode(it)}" }.orEmpty()
        return "$base/v2/voices?page_size=100$tokenParam"
    }

    /**
     * 解析一页音色列表，丢掉没有 voice_id 的条目。
     */
    fun parseVoices(text: String, source: String): VoicePage {
        // A body that does not parse as a JSON object becomes BAD_RESPONSE, with the truncated raw
        // text kept as the detail.
        val root = parseObject(text)
            ?: throw ServiceException(ServiceErrorKind.BAD_RESPONSE, "ElevenLabs 返回的内容无法识别，请重试。", text.truncate())
        // A missing or non-array "voices" gives an empty list, and non-object elements are
        // dropped. Entries without voice_id get id "" in toVoice and are removed by the filter.
        val voices = (root["voices"] as? JsonArray).orEmpty()
            .mapNotNull { it.obj() }
            .map { v -> toVoice(v, source) }
            .filter { it.id.isNotEmpty() }
        // nextToken can be null; passed back to myVoicesUrl it produces a first-page URL.
        return VoicePage(
            voices = voices,
            hasMore = root["has_more"].bool(),
            nextToken = root["next_page_token"].string(),
        )
    }

    /** 音色库（shared voices）一页的查询地址；空的筛选项不拼进去。 */
    fun libraryUrl(q: LibraryQuery, page: Int, base: String = API): String {
        // These three parameters are always present; an empty sort falls back to "trending".
        val params = mutableListOf(
            "page_size=30",
            "page=$page",
            "sort=${encode(q.sort.ifEmpty { "trending" })}",
        )
        // Skips empty filter values. The search is trimmed first, so a whitespace-only search is
        // left out. Example: search "  rain " with empty language and gender adds only
        // "search=rain".
        fun add(key: String, value: String) {
            if (value.isNotEmpty()) params.add("$key=${encode(value)}")
        }
        add("search", q.search.trim())
        add("language", q.language)
        add("gender", q.gender)
        return "$base/v1/shared-voices?" + params.joinToString("&")
    }

    /** 字段先取顶层，没有再去 labels 里找。 */
    private fun toVoice(v: JsonObject, source: String): TtsVoice {
        val labels = v["labels"].obj()
        // Looks in the top-level field first, then in labels, and falls back to "".
        fun get(key: String): String = v[key].string() ?: labels?.get(key).string() ?: ""
        // Joins the non-empty values among use_case, descriptive and accent with " · "; if all
        // three are empty the description is "".
        val description = listOf(get("use_case"), get("descriptive"), get("accent"))
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        return TtsVoice(
            id = v["voice_id"].string() ?: "",
            name = get("name"),
            language = get("language"),
            gender = get("gender"),
            description = description,
            previewUrl = v["preview_url"].string() ?: "",
            source = source,
        )
    }

    // MARK: - MP3 校验

    fun checkAudio(bytes: ByteArray) {
        // Audio under 1000 bytes is treated as empty and reported as OTHER, with the byte count as
        // the detail.
        if (bytes.size < 1000) {
            throw ServiceException(ServiceErrorKind.OTHER, "ElevenLabs 返回的音频是空的，请重试。", "bytes=${bytes.size}")
        }
    }

    // MARK: - 缓存指纹

    /** 同台词 + 同音色 + 同模型才命中，改文案/换音色/改语气前缀都会重新生成。 */
    fun cacheKey(voiceId: String, taggedText: String): String =
        ProjectStore.sha256("$MODEL_ID\n$voiceId\n$taggedText".toByteArray()).take(24).lowercase()

    // MARK: - 错误分类

    fun classify(status: Int, body: String): ServiceException {
        // detail may be an object, a string, or missing; a body that is not JSON leaves it null,
        // so code and msg stay empty.
        val detail = parseObject(body)?.get("detail")
        val code: String
        val msg: String
        when {
            detail is JsonObject -> {
                // A status field inside detail takes precedence over a code field.
                code = detail["status"].string() ?: detail["code"].string() ?: ""
                msg = detail["message"].string() ?: ""
            }
            detail is JsonPrimitive && detail.isString -> {
                code = ""
                msg = detail.content
            }
            else -> {
                code = ""
                msg = ""
            }
        }
        // Falls back to the first 400 characters of the raw body; the resulting line is the
        // technical detail of every exception returned below.
        val detailLine = if (msg.isNotEmpty()) msg else body.take(400)
        val line = "HTTP $status $code: $detailLine"

        // 先于额度判断：免费账号调用音色库声音同样返回 402。
        if (status == 402 && msg.contains("library voice", ignoreCase = true)) {
            return ServiceException(
                ServiceErrorKind.VOICE_UNAVAILABLE,
                "ElevenLabs 免费账号不能通过 API 使用音色库里的声音。请升级 ElevenLabs 付费套餐，或换成「我的音色」里的声音，或把配音服务换成阿里云百炼。",
                line,
            )
        }
        // Order matters: a 402 about library voices has already returned VOICE_UNAVAILABLE, so any
        // other 402 counts as quota even without a code.
        if (code == "quota_exceeded" || code == "insufficient_credits" || status == 402) {
            return ServiceException(ServiceErrorKind.QUOTA_EXCEEDED, "ElevenLabs 额度不足，请到 ElevenLabs 后台充值或升级套餐后再试。", line)
        }
        // A matching code wins regardless of status, e.g. a 400 with invalid_api_key gives
        // INVALID_KEY.
        if (code == "invalid_api_key" || status == 401) {
            return ServiceException(ServiceErrorKind.INVALID_KEY, "ElevenLabs API Key 无效，请在「设置 › 服务与 Key」里检查。", line)
        }
        if (code == "voice_not_found" || code == "voice_access_denied" || status == 404 || status == 403) {
            return ServiceException(ServiceErrorKind.VOICE_UNAVAILABLE, "这个声音用不了（可能需要付费套餐，或已被作者下架），请换一个声音。", line)
        }
        if (status == 429) {
            return ServiceException(ServiceErrorKind.RATE_LIMITED, "ElevenLabs 请求太频繁或同时合成太多，请稍后再试。", line)
        }
        // The message shows msg, else code, else nothing after the colon.
        return ServiceException(ServiceErrorKind.OTHER, "ElevenLabs 请求失败（HTTP $status）：${msg.ifEmpty { code }}", line)
    }

    /**
     * Empty filters are left out of libraryUrl, and an empty sort becomes "trending" there.
     */
    data class LibraryQuery(
        val search: String = "",
        val language: String = "",
        val gender: String = "",
        val sort: String = "trending",
    )

    /**
     * nextToken is fed back into myVoicesUrl to fetch the following page.
     */
    data class VoicePage(val voices: List<TtsVoice>, val hasMore: Boolean, val nextToken: String?)
}
