/*
 * Calls one Alibaba Cloud Bailian API key for three jobs: describing video keyframes, plain or
 * streamed text chat, and speech synthesis that returns MP3 bytes. Every public call builds a JSON
 * body, turns it into an authorised POST through post, and runs it through execute. execute
 * suspends on an OkHttp callback, then reads the body on the IO dispatcher, turning HTTP, network
 * and timeout failures into ServiceException kinds. Non-streamed chat replies are checked in chat,
 * streamed ones in readStream, and error bodies are mapped by classify or classifyTts.
 */
package com.callanor.android

import com.callanor.core.AiOptions
import com.callanor.core.ServiceErrorKind
import com.callanor.core.ServiceException
import com.callanor.core.TtsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 阿里云百炼客户端：同一把 API Key 覆盖“看画面写 / 润色 / 语音合成”三件事。
 *
 * 端点是 OpenAI 兼容接口：`https://{host}/compatible-mode/v1`；语音合成走百炼自己的
 * DashScope 协议 `/api/v1/services/audio/tts/SpeechSynthesizer`。密钥只从本类读出来放进
 * 请求头。
 *
 * 协程化：所有 `suspend` 方法返回一次性全部结果，响应体在 IO 线程读取。响应体大小统一用 32MB
 * 上限读取，防止异常响应吃光内存。流式对话由 [chatStream]（SSE）承接。
 */
class BailianClient(private val key: String, private val options: AiOptions, baseUrl: (String) -> String = { it }) {

    // Picks the gateway host from options.region when the client is built; any region other than
    // the two listed throws IllegalStateException from error(), so an unknown region fails at
    // construction, not at the first request.
    private val host: String = when (options.region) {
        "beijing" -> "dashscope.aliyuncs.com"
        "singapore" -> "dashscope-intl.aliyuncs.com"
        else -> error("未知服务地域")
    }
    /** The region's address, unless [baseUrl] (the "bailian" setting) points elsewhere. */
    private val base = baseUrl("https://$host")
    // Both endpoints derive from base, so a baseUrl override moves chat and speech synthesis
    // together.
    private val chatUrl = "$base/compatible-mode/v1/chat/completions"
    private val ttsUrl = "$base/api/v1/services/audio/tts/SpeechSynthesizer"

    /** 共用连接池：连接 30s / 读 300s / 整次调用 10 分钟，连接失败不自动重试。 */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)        // 非流式一把等完，读超时给足
        .writeTimeout(120, TimeUnit.SECONDS)       // 要上传关键帧图片，发送放宽
        .callTimeout(10, TimeUnit.MINUTES)         // 整次调用不超过 10 分钟
        .retryOnConnectionFailure(false)           // 失败不自动重试
        .build()
    // newBuilder shares the first client's connection pool and dispatcher and only replaces the
    // timeouts; for a stream the read timeout bounds the gap between chunks, not the whole reply.
    private val streaming: OkHttpClient = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)        // 流式：相邻数据块间隔 120s
        .callTimeout(20, TimeUnit.MINUTES)
        .build()

    // MARK: - Vision

    /**
     * 视觉识别：关键帧（时间戳 + JPEG base64）+ 指令 -> 画面描述文字。
     * 帧以「文字时间戳 + 图片」交错放进 messages.content，模型按排好的顺序“读图”。
     */
    suspend fun describeFrames(model: String, frames: List<Frame>, prompt: String): String {
        // Each frame adds two parts, a text timestamp and then its image, and the prompt comes
        // last, so three frames make seven content parts.
        val content = JSONArray()
        for (f in frames) {
            // Locale.ROOT keeps a dot as the decimal mark whatever the device locale; 12.34
            // seconds becomes "时间 12.3 秒".
            content.put(JSONObject()
                .put("type", "text")
                .put("text", "时间 ${"%.1f".format(Locale.ROOT, f.seconds)} 秒"))
            content.put(JSONObject()
                .put("type", "image_url")
                .put("image_url", JSONObject()
                    .put("url", "data:image/jpeg;base64,${f.jpegBase64}")))
        }
        // The instruction follows every frame, so the model sees all images before it reads the
        // task.
        content.put(JSONObject().put("type", "text").put("text", prompt))
        val body = JSONObject()
            .put("model", model)
            .put("enable_thinking", false)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        // enable_thinking is false here, so the reply is expected in message.content and chat
        // checks it there.
        return chat(body)
    }

    /**
     * 纯文本对话。
     * `temperature` 由调用方传。
     */
    suspend fun chatText(model: String, prompt: String, temperature: Double): String {
        // Same request shape as describeFrames, with a plain string as content and a caller-chosen
        // temperature.
        val body = JSONObject()
            .put("model", model)
            .put("enable_thinking", false)
            .put("temperature", temperature)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        return chat(body)
    }

    /**
     * 流式文本对话（逐 token 打字机）。
     * 只读增量 delta 并回调累计字符数进度；以 finish_reason 为完整收包判据，
     * 非 stop 抛 [ServiceErrorKind.TRUNCATED]、连接在生成途中断开抛
     * [ServiceErrorKind.STREAM_INTERRUPTED]。
     */
    suspend fun chatStream(
        model: String,
        prompt: String,
        temperature: Double,
        onProgress: (Int) -> Unit = {},
    ): String {
        // stream_options.include_usage asks for a usage chunk; readStream skips any chunk without
        // choices, so that chunk adds no text.
        val body = JSONObject()
            .put("model", model)
            .put("enable_thinking", false)
            .put("temperature", temperature)
            .put("stream", true)
            .put("stream_options", JSONObject().put("include_usage", true))
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        // The streaming client is used because a stream can outlast the 300s read timeout of http;
        // the lambda runs inside execute on the IO dispatcher.
        return execute(streaming, post(chatUrl, body)) { resp ->
            val type = resp.body.contentType()
            // Only type and subtype are compared, so a header such as text/event-stream;
            // charset=utf-8 still counts as a stream.
            if (type?.let { "${it.type}/${it.subtype}" } != "text/event-stream") {
                // 网关未按流式返回：整包读取，finish_reason 须为 stop。
                val text = String(readLimited(resp), Charsets.UTF_8)
                // Any parse failure, whether bad JSON or missing or empty choices, becomes
                // BAD_RESPONSE with the first 600 characters of the body as detail.
                val first = runCatching { JSONObject(text).getJSONArray("choices").getJSONObject(0) }
                    .getOrNull()
                    ?: throw ServiceException(
                        kind = ServiceErrorKind.BAD_RESPONSE,
                        message = "阿里云百炼返回的内容无法识别，请重试。",
                        detail = text.take(600),
                    )
                // Stricter than chat: here an empty or missing finish_reason is also treated as
                // truncated, because only "stop" passes.
                val finish = first.optString("finish_reason")
                if (finish != "stop") {
                    throw ServiceException(
                        kind = ServiceErrorKind.TRUNCATED,
                        message = "模型没有写完就结束了（结束原因：$finish），这次的结果不能用。",
                        receivedOutput = true,
                    )
                }
                // getJSONObject and getString require message.content to be present once
                // finish_reason is "stop".
                first.getJSONObject("message").getString("content")
            } else {
                // Only a true event-stream reply is parsed chunk by chunk.
                readStream(resp, onProgress)
            }
        }
    }

    // Reads SSE lines until [DONE] or end of stream, appending content deltas and recording the
    // last non-empty finish_reason. After the loop it decides the outcome: no finish and some
    // output means interrupted, no finish and no output means network, a finish other than stop
    // means truncated, and stop with no text means bad response.
    private fun readStream(resp: okhttp3.Response, onProgress: (Int) -> Unit): String {
        val out = StringBuilder()
        // Set by any content or reasoning delta; it separates "never started" (NETWORK or
        // BAD_RESPONSE) from "broke midway" (STREAM_INTERRUPTED) and feeds receivedOutput.
        var sawDelta = false
        var finishReason: String? = null
        try {
            val source = requireNotNull(resp.body).source()
            while (true) {
                // readUtf8Line returns null once the source is exhausted, which ends the loop the
                // same way as [DONE].
                val raw = source.readUtf8Line() ?: break
                // Blank separator lines and SSE fields such as event: or comments carry no payload
                // and are skipped.
                if (!raw.startsWith("data:")) continue
                // Drops the five-character "data:" prefix; trim removes the optional space after
                // the colon.
                val payload = raw.substring(5).trim()
                // [DONE] is a sentinel rather than JSON, so it must be caught before parsing.
                if (payload == "[DONE]") break
                val obj = try {
                    JSONObject(payload)
                } catch (_: JSONException) {
                    // A malformed chunk after output has begun reads as a cut-off stream; before
                    // any output it reads as an unrecognised reply.
                    throw if (sawDelta) ServiceException(
                        kind = ServiceErrorKind.STREAM_INTERRUPTED,
                        message = "阿里云百炼的回复中途结束了，内容不完整。",
                        receivedOutput = true,
                    )
                    else ServiceException(
                        kind = ServiceErrorKind.BAD_RESPONSE,
                        message = "阿里云百炼返回的内容无法识别，请重试。",
                    )
                }
                // Accepts both an error object nested under "error" and a flat chunk whose top
                // level carries a non-empty "code".
                val errObj = obj.optJSONObject("error") ?: obj.takeIf { it.optString("code").isNotEmpty() }
                if (errObj != null) {
                    // 流内错误包复用非流式分类，排错信息只带 code/message。
                    val synthetic = JSONObject()
                        .put("error", JSONObject()
                            .put("code", errObj.optString("code"))
                            .put("message", errObj.optString("message")))
                        .toString()
                    // Status 200 skips the 401, 403 and 429 branches of classify, so only a known
                    // code such as arrears or quota keeps its own kind; anything else falls to
                    // classify's status-200 branch, whose kind is OTHER.
                    val mapped = classify(200, synthetic)
                    // OTHER becomes STREAM_INTERRUPTED with the first 120 characters of the
                    // message, and receivedOutput follows sawDelta in both cases.
                    throw if (mapped.kind != ServiceErrorKind.OTHER) {
                        ServiceException(mapped.kind, mapped.message ?: "", mapped.detail, sawDelta)
                    } else {
                        ServiceException(
                            kind = ServiceErrorKind.STREAM_INTERRUPTED,
                            message = "阿里云百炼生成途中报错：${errObj.optString("message").take(120)}",
                            detail = mapped.detail,
                            receivedOutput = sawDelta,
                        )
                    }
                }
                // Chunks with no choices, such as the usage chunk, are skipped.
                val choice = obj.optJSONArray("choices")?.optJSONObject(0) ?: continue
                val delta = choice.optJSONObject("delta")
                // isNull is checked first because optString renders a JSON null as the text
                // "null", which would otherwise be appended as content.
                val reasoning = if (delta != null && !delta.isNull("reasoning_content")) delta.optString("reasoning_content") else ""
                val piece = if (delta != null && !delta.isNull("content")) delta.optString("content") else ""
                // A reasoning-only chunk proves the model started but adds nothing to the returned
                // text.
                if (reasoning.isNotEmpty() && piece.isEmpty()) sawDelta = true
                if (piece.isNotEmpty()) {
                    sawDelta = true
                    out.append(piece)
                    // The callback receives the running character count, not the piece length:
                    // pieces "ab" then "cde" report 2, then 5.
                    onProgress(out.length)
                }
                // A later non-empty finish_reason overwrites an earlier one; null or empty values
                // leave it unchanged.
                if (!choice.isNull("finish_reason")) {
                    val fr = choice.optString("finish_reason")
                    if (fr.isNotEmpty()) finishReason = fr
                }
            }
        } catch (e: ServiceException) {
            // Rethrown first so that exceptions built above pass through unchanged and are not
            // reclassified by the IOException branch.
            throw e
        } catch (e: IOException) {
            // 拿到 finish_reason 就算流已完整收包（收尾时断开不影响结果）。
            if (finishReason == null) {
                // An IOException with no finish_reason recorded is classified by sawDelta; once a
                // finish_reason is recorded the exception is dropped and the checks below decide.
                throw if (sawDelta) ServiceException(
                    kind = ServiceErrorKind.STREAM_INTERRUPTED,
                    message = "和阿里云百炼的连接在生成途中断开了，请检查网络后重试。",
                    detail = e.message ?: "",
                    receivedOutput = true,
                )
                else ServiceException(
                    kind = ServiceErrorKind.NETWORK,
                    message = "连不上阿里云百炼，请检查网络。",
                    detail = e.message ?: "",
                )
            }
        }
        // Copied to a local val so the null checks below narrow its type.
        val fr = finishReason
        // Covers a stream that ended cleanly, either at end of input or at [DONE], after output
        // but with no finish_reason.
        if (fr == null && sawDelta) {
            // 有内容却没收到结束信号：多半是中途截断——抛可重试，比静默丢弃更安全。
            throw ServiceException(
                kind = ServiceErrorKind.STREAM_INTERRUPTED,
                message = "阿里云百炼的回复中途结束了，内容不完整。",
                receivedOutput = true,
            )
        }
        // Nothing arrived and no finish was seen, for example an empty body, so this is reported
        // as a network failure.
        if (fr == null) {
            throw ServiceException(ServiceErrorKind.NETWORK, "连不上阿里云百炼，请检查网络。")
        }
        // Values such as "length" or "content_filter" land here as TRUNCATED with receivedOutput
        // set.
        if (fr != "stop") {
            throw ServiceException(
                kind = ServiceErrorKind.TRUNCATED,
                message = "模型没有写完就结束了（结束原因：$fr），这次的结果不能用。",
                receivedOutput = true,
            )
        }
        // A stop with no content, for example after reasoning deltas only, is treated as an
        // unrecognised reply.
        if (out.isEmpty()) {
            throw ServiceException(ServiceErrorKind.BAD_RESPONSE, "阿里云百炼返回的内容无法识别，请重试。")
        }
        return out.toString()
    }

    /**
     * 共用对话调用：解析 `choices[0]`，`finish_reason` 非空且不是 `stop` 时抛
     * [ServiceErrorKind.TRUNCATED]，取 `message.content`。
     */
    private suspend fun chat(body: JSONObject): String {
        // Only the raw text is read inside execute; parsing happens after the response is closed.
        val text = execute(http, post(chatUrl, body)) { resp ->
            String(readLimited(resp), Charsets.UTF_8)
        }
        // Missing choices or an empty array throw JSONException here and become BAD_RESPONSE.
        val first = try {
            JSONObject(text).getJSONArray("choices").getJSONObject(0)
        } catch (_: JSONException) {
            throw ServiceException(
                kind = ServiceErrorKind.BAD_RESPONSE,
                message = "阿里云百炼返回的内容无法识别，请重试。",
                detail = text.take(600))
        }
        // optString yields "" for an absent key and "null" for a JSON null, so both are allowed
        // through along with "stop".
        val finish = first.optString("finish_reason")
        if (finish.isNotEmpty() && finish != "stop" && finish != "null") {
            throw ServiceException(
                kind = ServiceErrorKind.TRUNCATED,
                message = "模型没有写完就结束了（结束原因：$finish），这次的结果不能用。",
                receivedOutput = true)
        }
        // A missing message or content gives "", and the blank check below turns that into
        // BAD_RESPONSE.
        val content = first.optJSONObject("message")?.optString("content") ?: ""
        if (content.isBlank()) {
            throw ServiceException(
                kind = ServiceErrorKind.BAD_RESPONSE,
                message = "阿里云百炼返回的内容无法识别，请重试。",
                detail = text.take(600))
        }
        return content
    }

    // MARK: - TTS

    /**
     * 语音合成：返回音频文件的字节（MP3）。两步走——
     *  1) `POST /api/v1/services/audio/tts/SpeechSynthesizer` 拿到 `output.audio.url`；
     *  2) 按需把 `http://` 升级成 `https://`，GET 下载并返回字节。
     */
    suspend fun tts(request: TtsRequest): ByteArray {
        // Both fields come from the request; instruction is only sent when it is non-empty.
        val text = request.text
        val instruction = request.instruction

        // Voice and model come from options, so each client instance speaks with one fixed voice
        // and model.
        val input = JSONObject()
            .put("text", text)
            .put("voice", options.voice)
            .put("format", "mp3")          // 要 MP3
            .put("sample_rate", 44100)
        // An empty instruction is left out of the body rather than sent as "".
        if (instruction.isNotEmpty()) input.put("instruction", instruction)   // 只在非空时带上
        val body = JSONObject()
            .put("model", options.ttsModel)
            .put("input", input)

        // 第一步：调用合成接口拿音频地址（HTTP 失败在这里抛错）。
        val reply = execute(http, post(ttsUrl, body), tts = true) { resp ->
            String(readLimited(resp), Charsets.UTF_8)
        }
        // Any missing link in output.audio.url, or an empty URL, gives BAD_RESPONSE with the first
        // 400 characters of the reply.
        val audioUrl = runCatching {
            JSONObject(reply).getJSONObject("output").getJSONObject("audio").getString("url")
        }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw ServiceException(
                kind = ServiceErrorKind.BAD_RESPONSE,
                message = "阿里云百炼返回的内容无法识别，请重试。",
                detail = reply.take(400))

        // 第二步：GET 下载音频文件。地址若是 http://，且服务基址是 https://，升级成 https://。
        val safeUrl = if (audioUrl.startsWith("http://", ignoreCase = true) && ttsUrl.startsWith("https://", ignoreCase = true))
            "https://" + audioUrl.substring("http://".length) else audioUrl
        // This GET has no Authorization header because it is built directly rather than through
        // post.
        val httpReq = Request.Builder().url(safeUrl).get().build()
        // download = true makes a failed status a short OTHER error instead of running classifyTts
        // on the file host's reply.
        val data = execute(http, httpReq, download = true) { resp -> readLimited(resp) }

        // Any body under 1000 bytes is rejected as empty audio; a 0-byte or short error body both
        // land here.
        if (data.size < 1000) {
            throw ServiceException(
                kind = ServiceErrorKind.BAD_RESPONSE,
                message = "阿里云百炼返回的音频是空的，请重试。",
                detail = "bytes=${data.size}")
        }
        return data
    }

    // MARK: - 请求构造 / 执行

    private fun post(url: String, body: JSONObject): Request {
        // 没填 key 直接给人话，不发请求。
        if (key.isBlank()) {
            // Checked before any request is built, so a blank key never reaches the network.
            throw ServiceException(
                kind = ServiceErrorKind.MISSING_KEY,
                message = "还没有填写阿里云百炼 API Key，请在「设置 › 服务与 Key」里填写。")
        }
        // The key is trimmed, so pasted whitespace around it is not sent.
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${key.trim()}")   // 只放请求头，绝不进日志
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }

    /** 统一读取响应正文（错误正文也要读出来做分类），32MB 上限防异常响应吃满内存。 */
    private fun readLimited(resp: okhttp3.Response): ByteArray {
        // Reads in 16 KiB chunks and counts bytes as they arrive.
        val body = requireNotNull(resp.body)
        body.byteStream().use { input ->
            val out = ByteArrayOutputStream()
            // The running total is checked before each write, so at most one 16 KiB chunk past the
            // 32 MiB limit is read before the throw.
            val buf = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // 32 × 1024 × 1024 = 33,554,432 bytes; one more byte throws BAD_RESPONSE.
                if (total > 32 * 1024 * 1024) {
                    throw ServiceException(kind = ServiceErrorKind.BAD_RESPONSE, message = "服务返回内容过大")
                }
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    /**
     * 发起请求并交出响应，错误分类：
     *  - 连接/超时/断开 -> [ServiceErrorKind.TIMEOUT] / [ServiceErrorKind.NETWORK]；
     *  - HTTP 失败 -> 按 [tts] 走 [classifyTts] 或 [classify]，[download] 另给短 detail 不假定百炼用量错误；
     *  - 成功 -> 调用 [read] 读出结果（读响应体的 IOException 同样归类）。
     */
    private suspend fun <T> execute(
        client: OkHttpClient,
        request: Request,
        tts: Boolean = false,
        download: Boolean = false,
        read: (okhttp3.Response) -> T,
    ): T {
        // Bridges OkHttp's asynchronous callback into a suspend point.
        val resp = suspendCancellableCoroutine<Response> { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, which then reports onFailure;
            // isActive stops a second resume.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Transport failures are mapped to TIMEOUT or NETWORK before they reach the
                    // caller.
                    if (cont.isActive) cont.resumeWithException(networkError(e))
                }

                // A response whose coroutine is gone is closed here, and the resume handler closes
                // one that loses the race after resume.
                override fun onResponse(call: Call, response: Response) {
                    // If the coroutine was cancelled before the response arrived, or before it
                    // resumes with it, the response is closed so its connection is not leaked.
                    if (cont.isActive) cont.resume(response) { _, r, _ -> r.close() } else response.close()
                }
            })
        }
        // The body is read on the IO dispatcher, so the caller's thread never blocks on network
        // reads; use is outside the switch, so a cancellation at the switch still closes it.
        return resp.use { r ->
            withContext(Dispatchers.IO) {
                // The error body is read before classifying because classify and classifyTts read
                // the code from it.
                if (!r.isSuccessful) {
                    // A failure while reading the error body leaves "" and does not replace the
                    // HTTP classification.
                    val resBody = runCatching { String(readLimited(r), Charsets.UTF_8) }.getOrDefault("")
                    // Chat errors use the nested error shape and TTS errors the flat shape, so the
                    // tts flag picks the matching classifier.
                    if (!download) throw if (tts) classifyTts(r.code, resBody) else classify(r.code, resBody)
                    // 下载阶段：给短 detail，不假定它是百炼用量错误。
                    throw ServiceException(
                        kind = ServiceErrorKind.OTHER,
                        message = "下载阿里云百炼的配音失败（HTTP ${r.code}），请重试。",
                        detail = "download HTTP ${r.code}")
                }
                // Errors inside read, such as the 32 MiB limit or stream classification, pass
                // through as they are.
                try {
                    read(r)
                } catch (e: ServiceException) {
                    throw e
                } catch (e: IOException) {
                    // A socket dropped while reading a successful body is mapped like a transport
                    // failure.
                    throw networkError(e)
                }
            }
        }
    }

    // A timeout is recognised either by type or by "timeout" anywhere in the message, ignoring
    // case, which also catches OkHttp's interrupted timeout messages.
    private fun networkError(e: IOException): ServiceException {
        return if (e is SocketTimeoutException || e.message?.contains("timeout", true) == true)
            ServiceException(ServiceErrorKind.TIMEOUT, "阿里云百炼长时间没有回应，请稍后重试。", e.message ?: "")
        else ServiceException(ServiceErrorKind.NETWORK, "连不上阿里云百炼，请检查网络。", e.message ?: "")
    }

    // One keyframe: its position in seconds and its JPEG bytes already base64-encoded, placed
    // straight into a data URL.
    data class Frame(val seconds: Double, val jpegBase64: String)

    // The classifiers take no client state, so readStream reuses classify for errors inside a
    // stream.
    companion object {
        /**
         * 把 HTTP 错误分类成友好中文 + 技术细节。
         * 分支顺序：欠费/免费耗尽/调用额度/内容审核/未授权/限流/兜底。
         */
        fun classify(status: Int, body: String): ServiceException {
            // Unparseable JSON or a missing error object leave code and msg empty, so only the
            // status branches can match.
            val errObj = runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()
            val code = errObj?.optString("code") ?: ""            // OpenAI 形：error.code
            val msg = errObj?.optString("message") ?: ""          // OpenAI 形：error.message
            // Detail falls back to the raw body when there is no message; for example, 401 with
            // code "x" and message "bad" gives "HTTP 401 x: bad".
            val detail = "HTTP $status $code: ${msg.ifEmpty { body }.take(600)}"

            // Error codes are checked before status codes, so an arrears code wins even on a 401
            // or 403 status.
            return when {
                // 账号欠费/停服（两套错误码）。
                code == "Arrearage" || code == "isv.OUT_OF_SERVICE" -> ServiceException(
                    kind = ServiceErrorKind.ARREARAGE,
                    message = "阿里云账号欠费，百炼大模型暂时不能用。" +
                            "请到阿里云控制台「费用」页面结清欠费或充值后再试。",
                    detail = detail)
                // 这个模型的百炼免费额度用完了（账号开着「免费额度用完即停」）——与欠费不同。
                code == "AllocationQuota.FreeTierOnly" -> ServiceException(
                    kind = ServiceErrorKind.FREE_TIER,
                    message = "这个模型的阿里云百炼免费额度用完了（账号开着「免费额度用完即停」）。" +
                            "请到百炼控制台关掉这个开关、确认账户有余额后再试。",
                    detail = detail)
                // 调用额度不足排在下面的 401/403 之前：按限流处理，而不是当成 Key 问题。
                code == "Throttling.AllocationQuota" || code == "insufficient_quota" -> ServiceException(
                    kind = ServiceErrorKind.RATE_LIMITED,
                    message = "阿里云百炼调用额度不够：可能是这个模型的免费额度用完了，" +
                            "也可能是短时间内用量超过上限。请稍等几分钟，或到百炼控制台查看额度后再试。",
                    detail = detail)
                // 内容审核拒绝：别误报成网络或 Key 问题。
                code == "DataInspectionFailed" || code == "data_inspection_failed" -> ServiceException(
                    kind = ServiceErrorKind.CONTENT_REJECTED,
                    message = "这段内容没通过阿里云的内容审核。",
                    detail = detail)
                // Reached only when no known code matched; 401 and 403 are both reported as key,
                // permission or region problems.
                status == 401 || status == 403 -> ServiceException(
                    kind = ServiceErrorKind.INVALID_KEY,
                    message = "阿里云百炼 API Key 无效、没有权限，或和所选地域不匹配，请在「设置 › 服务与 Key」里检查。",
                    detail = detail)
                // Plain 429 without a quota code; quota codes were caught above with their own
                // message.
                status == 429 -> ServiceException(
                    kind = ServiceErrorKind.RATE_LIMITED,
                    message = "阿里云百炼请求太频繁，请稍后再试。",
                    detail = detail)
                // HTTP 200 却带错误包（流内错误）——别误报成 Key 问题。
                status == 200 -> ServiceException(
                    kind = ServiceErrorKind.OTHER,
                    message = "阿里云百炼报错：${msg.ifEmpty { code }.take(120)}",
                    detail = detail)
                else -> ServiceException(
                    kind = ServiceErrorKind.OTHER,
                    message = "阿里云百炼请求失败（HTTP $status）：${msg.ifEmpty { code }.take(120)}",
                    detail = detail)
            }
        }

        // 语音合成的错误正文是扁平的 {"code":...,"message":...}，和对话接口不同。
        fun classifyTts(status: Int, body: String): ServiceException {
            // The flat body is read at top level; a non-JSON body gives empty code and message.
            val obj = runCatching { JSONObject(body) }.getOrNull()
            val code = obj?.optString("code") ?: ""
            val msg = obj?.optString("message") ?: ""
            // Same detail form as classify but capped at 400 characters.
            val detail = "HTTP $status $code: ${msg.ifEmpty { body }.take(400)}"
            // As in classify, arrears and free-tier codes come first whatever the status.
            return when {
                code == "Arrearage" || code == "isv.OUT_OF_SERVICE" -> ServiceException(
                    kind = ServiceErrorKind.ARREARAGE,
                    message = "阿里云账号欠费，配音暂时不能用。请到阿里云控制台「费用」页面结清欠费或充值后再试。",
                    detail = detail)
                code == "AllocationQuota.FreeTierOnly" -> ServiceException(
                    kind = ServiceErrorKind.FREE_TIER,
                    message = "这个模型的阿里云百炼免费额度用完了（账号开着「免费额度用完即停」）。" +
                            "请到百炼控制台关掉这个开关、确认账户有余额后再试。",
                    detail = detail)
                // An InvalidApiKey code counts as a bad key even without a 401 status.
                code == "InvalidApiKey" || status == 401 -> ServiceException(
                    kind = ServiceErrorKind.INVALID_KEY,
                    message = "阿里云百炼 API Key 无效，请在「设置 › 服务与 Key」里检查。",
                    detail = detail)
                // In speech synthesis 403 means missing permission rather than a wrong key, so it
                // gets its own message under the same kind.
                status == 403 -> ServiceException(
                    kind = ServiceErrorKind.INVALID_KEY,
                    message = "这个阿里云百炼 API Key 没有语音合成的权限，请到百炼控制台检查。",
                    detail = detail)
                // Any code starting with "Throttling", on any status, is treated as rate limiting.
                status == 429 || code.startsWith("Throttling") -> ServiceException(
                    kind = ServiceErrorKind.RATE_LIMITED,
                    message = "阿里云百炼请求太频繁，请稍后再试。",
                    detail = detail)
                // 内容审核拒绝。
                code == "DataInspectionFailed" -> ServiceException(
                    kind = ServiceErrorKind.CONTENT_REJECTED,
                    message = "这句话没通过阿里云的内容审核，请改一下文字再配。",
                    detail = detail)
                else -> ServiceException(
                    kind = ServiceErrorKind.OTHER,
                    message = "阿里云百炼语音合成失败（HTTP $status）：${msg.ifEmpty { code }}",
                    detail = detail)
            }
        }
    }
}
