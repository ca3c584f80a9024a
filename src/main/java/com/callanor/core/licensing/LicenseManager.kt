package com.callanor.core.licensing

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * Pro activation and trial state machine.
 *
 * On construction the activation status (including the raw offline activation
 * code) is restored from [LicenseEnvironment.cache], a still-valid offline code
 * re-grants Pro, and the trial clock is re-evaluated.
 *
 * All mutable state is guarded by [gate]. [onChanged] is invoked synchronously
 * on the caller's thread after a transition has been committed.
 */
class LicenseManager(private val env: LicenseEnvironment) : AutoCloseable {

    /**
     * State-change callback, set by the UI layer. Fired on phase, value and
     * trial-clock transitions. It runs synchronously on the caller's thread, so
     * observers should re-read state rather than mutate this manager from inside
     * the callback.
     */
    @Volatile
    var onChanged: (() -> Unit)? = null

    // Gate for every state transition below.
    private val gate = Any()
    private var scheduler: ScheduledExecutorService? = null
    private val successToken = AtomicInteger()
    private var expiryTimer: ScheduledFuture<*>? = null
    private var didRefreshOnLaunch = false

    private var trialActive = false
    private var trialPeriodActive = false
    private var trialDays = 0
    private var nextCheck: Duration? = null

    private var phaseValue: ActivationPhase = ActivationPhase.IDLE
    private var canRequestOffline = false
    private var connectionStatusValue: String? = null

    private var activated = false
    private var statusTextValue: String? = null
    private var daysRemainingValue: Int? = null
    private var lifetime = false
    private var expiresAtValue: String? = null
    private var expired = false
    private var offlineCode: String? = null

    init {
        // Rehydrate the activation status, then derive the trial state.
        val loaded = env.cache.load()
        activated = loaded.isPro
        statusTextValue = loaded.statusText
        daysRemainingValue = loaded.daysRemaining
        lifetime = loaded.isLifetime
        expiresAtValue = loaded.expiresAt
        expired = loaded.isExpired
        offlineCode = loaded.offlineCode
        restoreOfflineLicenseIfValid()
        reevaluateTrial()
    }

    // --- Standalone-trial state. ---

    /** Whether an unexpired standalone trial is currently granting access. */
    val isTrialActive: Boolean get() = synchronized(gate) { trialActive }

    /** Whether today is still inside the trial window, regardless of activation. */
    val isTrialPeriodActive: Boolean get() = synchronized(gate) { trialPeriodActive }

    /** Whole days of trial left for the trial-banner UI. */
    val trialDaysRemaining: Int get() = synchronized(gate) { trialDays }

    /** `true` if activated **or** trial-active. */
    val hasProAccess: Boolean get() = synchronized(gate) { activated || trialActive }

    // --- Activated Pro state. ---

    /** Live "is this Pro right now". */
    val isActivated: Boolean get() = synchronized(gate) { activated }
    val isPro: Boolean get() = isActivated
    val statusText: String? get() = synchronized(gate) { statusTextValue }
    val daysRemaining: Int? get() = synchronized(gate) { daysRemainingValue }
    val isLifetime: Boolean get() = synchronized(gate) { lifetime }
    val expiresAt: Instant?
        get() = synchronized(gate) { expiresAtValue }?.let { parseInstant(it) }

    /** True when this record's membership is past its paid date. */
    val isMembershipExpired: Boolean get() = synchronized(gate) { expired }

    /**
     * Single operation progress / result source, defaults to [ActivationPhase.IDLE].
     * Conventional transitions: [ActivationPhaseKind.VALIDATING] →
     * [ActivationPhaseKind.BINDING] → ([ActivationPhaseKind.SUCCESS] |
     * [ActivationPhaseKind.FAILED]), then back to IDLE after success.
     */
    val phase: ActivationPhase get() = synchronized(gate) { phaseValue }
    val canRequestOfflineActivation: Boolean get() = synchronized(gate) { canRequestOffline }
    /** Separate from [phase] so in-flight progress messages do not overwrite it. */
    val connectionStatus: String? get() = synchronized(gate) { connectionStatusValue }

    /** Delay of the currently planned trial re-evaluation, or null if none. */
    val nextTrialCheck: Duration? get() = synchronized(gate) { nextCheck }

    /** The device id used for server binding and offline verification. */
    val hwid: String get() = env.device.getHwid()

    /**
     * Re-evaluate the stored trial record against the current time, persist it,
     * and recompute the observable trial state.
     */
    fun reevaluateTrial() {
        val now = env.now()
        synchronized(gate) {
            val stored = env.trial.loadMerged()
            val record = TrialPolicy.reevaluate(stored ?: TrialPolicy.newRecord(now), now)
            env.trial.save(record)

            if (stored == null) {
                env.log?.invoke("trial started: expires ${record.expiresAt}")
            } else if (record.expired && !stored.expired) {
                env.log?.invoke("trial expired (now $now, expiresAt ${record.expiresAt}, lastSeen ${stored.lastSeenAt})")
            }

            // Trial access is only exposed while no activation is present.
            trialActive = !activated && !record.expired
            trialPeriodActive = !record.expired
            trialDays = TrialPolicy.daysRemaining(record, now)
            scheduleExpiryCheck(record, now)
        }
        notifyChanged()
    }

    /** Plans a re-evaluation shortly after the trial expires, capped at [LicenseEnvironment.maxTimerChunk]. */
    private fun scheduleExpiryCheck(record: TrialPolicy.Record, now: Instant) {
        expiryTimer?.cancel(false)
        expiryTimer = null
        nextCheck = null
        if (activated) return
        val remaining = TrialPolicy.timeUntilExpiry(record, now) ?: return
        // One extra second so the tick lands after the deadline, not before it.
        val capped = minOf(
            remaining.plus(Duration.ofSeconds(1)),
            env.maxTimerChunk,
        )
        nextCheck = capped
        if (env.armExpiryTimer) {
            expiryTimer = executor().schedule(
                { reevaluateTrial() },
                capped.toMillis(),
                TimeUnit.MILLISECONDS,
            )
        }
    }

    private fun executor(): ScheduledExecutorService =
        scheduler ?: Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "license-timer").apply { isDaemon = true }
        }.also { scheduler = it }

    /** Launch-time status refresh; runs at most once per instance and never surfaces failures. */
    suspend fun refreshStatusOnLaunch() {
        synchronized(gate) {
            if (didRefreshOnLaunch) return
            didRefreshOnLaunch = true
        }
        refreshStatus()
    }

    /**
     * Applies the server's view of this device's license. Skipped while an
     * offline activation is cached; a failed request keeps the cached status.
     */
    private suspend fun refreshStatus() {
        if (isOfflineActivationCached()) return
        val s = try {
            env.backend.getStatus(hwid)
        } catch (e: LicenseException) {
            // Keep the cached status; the refresh never surfaces an error.
            env.log?.invoke("status refresh skipped: ${e.message}")
            return
        }
        env.log?.invoke("status refreshed: isPro=${s.isPro} plan=${s.planType} days=${s.daysRemaining} state=${s.licenseState}")
        applyStatus(s)
    }

    /**
     * Activate a Pro activation code. Offline codes are verified locally;
     * otherwise the phase goes `validating` → `binding` → backend redeem →
     * `success`/`failed`. A [LicenseException] that allows an offline fallback
     * enables [canRequestOfflineActivation].
     */
    suspend fun activate(rawKey: String) {
        val trimmed = rawKey.trim()
        if (trimmed.isEmpty()) {
            setPhase(ActivationPhase(ActivationPhaseKind.FAILED, "请输入激活码。"))
            return
        }
        synchronized(gate) {
            canRequestOffline = false
            connectionStatusValue = null
        }
        if (OfflineLicenseVerifier.isOfflineCode(trimmed)) {
            activateOffline(trimmed)
            return
        }

        setPhase(ActivationPhase(ActivationPhaseKind.VALIDATING))
        try {
            // A short visible stage between local precheck and the redeem request.
            delay(env.validatingDelay.toMillis())
            setPhase(ActivationPhase(ActivationPhaseKind.BINDING))

            // The backend reports progress messages while the redeem is in flight.
            val r = env.backend.redeem(
                trimmed,
                hwid,
                env.platform,
                env.device.installationId(),
                { message ->
                    synchronized(gate) { connectionStatusValue = message }
                    notifyChanged()
                },
            )
            // A missing isPro counts as Pro.
            val resolvedIsPro = r.isPro ?: true
            val successMessage = if (r.isLifetime == true)
                "欢迎使用 Pro，您的授权已永久激活。"
            else
                r.statusText ?: "Pro 授权已确认，欢迎回来。"

            env.log?.invoke("redeem ok: isPro=${r.isPro} plan=${r.planType} lifetime=${r.isLifetime}")
            synchronized(gate) { connectionStatusValue = null }
            applyStatus(
                LicenseStatus(resolvedIsPro, r.planType, r.isLifetime, r.expiresAt, null, r.statusText)
            )
            setPhase(ActivationPhase(ActivationPhaseKind.SUCCESS, successMessage))
            clearSuccessAfterDelay()
            // Immediate server sync; failures are swallowed by [refreshStatus].
            refreshStatus()
        } catch (e: LicenseException) {
            env.log?.invoke("redeem failed: status=${e.statusCode} code=${e.code} ${e.message}")
            synchronized(gate) {
                connectionStatusValue = null
                // Only errors that allow an offline fallback offer the request code.
                if (e.canUseOfflineFallback) canRequestOffline = true
            }
            setPhase(ActivationPhase(ActivationPhaseKind.FAILED, e.message))
        }
    }

    /** Clear a displayed activation failure; does nothing in any other phase. */
    fun resetFailure() {
        synchronized(gate) {
            if (phaseValue.kind != ActivationPhaseKind.FAILED) return
            phaseValue = ActivationPhase.IDLE
            canRequestOffline = false
        }
        notifyChanged()
    }

    /** Offline-activation request code for this device, computed on demand. */
    fun offlineActivationRequestCodeText(): String =
        OfflineActivationRequestCode.make(hwid, env.appVersion)

    /**
     * Apply a backend status record, including the lifetime, expiry and
     * expired fields. The [activate] success path uses this.
     */
    private fun applyStatus(s: LicenseStatus) {
        applyStatus(
            isPro = s.isPro,
            statusText = s.statusText,
            daysRemaining = s.daysRemaining,
            isLifetime = s.isLifetime ?: false,
            expiresAt = s.expiresAt,
            isExpired = s.isExpired,
        )
    }

    /**
     * Remove this device's activation: backend unbind → clear local state →
     * `idle`. An offline activation is removed locally only. The rejections
     * `not_found` and `installation_mismatch` trigger a server status check;
     * any other failure leaves local state untouched.
     *
     * Returns a message when the local state was synced to the server's
     * non-Pro status, otherwise null.
     */
    suspend fun deactivateCurrentDevice(): String? {
        if (isOfflineActivationCached()) {
            synchronized(gate) {
                offlineCode = null
                phaseValue = ActivationPhase.IDLE
                canRequestOffline = false
            }
            env.log?.invoke("offline activation removed")
            applyStatus(isPro = false, statusText = null, daysRemaining = null)
            return null
        }

        try {
            val s = env.backend.deactivate(hwid, env.device.installationId())
            env.log?.invoke("deactivated: status isPro=${s?.isPro}")
            synchronized(gate) {
                offlineCode = null
                phaseValue = ActivationPhase.IDLE
                canRequestOffline = false
            }
            applyStatus(
                isPro = s?.isPro == true, statusText = s?.statusText,
                daysRemaining = s?.daysRemaining,
            )
            return null
        } catch (e: LicenseException) {
            if (e.code == "not_found" || e.code == "installation_mismatch") {
                // The server says this device is not bound; check whether it
                // still reports Pro before touching local state.
                env.log?.invoke("deactivate rejected: code=${e.code} ${e.message}; checking server status")
                val serverStatus = env.backend.getStatus(hwid)
                if (serverStatus.isPro) {
                    // Still active on the server: keep local state and fail.
                    env.log?.invoke("server still reports pro (plan=${serverStatus.planType}); local state kept")
                    throw LicenseException(
                        e.statusCode, e.code,
                        "服务器拒绝了解绑请求，这台设备的授权仍然有效，请联系客服处理。",
                    )
                }
                // No active license on the server: sync local state to free.
                env.log?.invoke("server reports not pro; syncing local state to free")
                synchronized(gate) {
                    offlineCode = null
                    phaseValue = ActivationPhase.IDLE
                    canRequestOffline = false
                }
                applyStatus(serverStatus)
                return "服务器上本机已无有效授权，已同步为免费版。"
            }
            throw e
        }
    }

    /**
     * Assigns the status fields, persists them together with the current
     * [offlineCode], then re-evaluates the trial so an activation clears trial
     * gating immediately. Does not change [phase].
     */
    private fun applyStatus(
        isPro: Boolean,
        statusText: String?,
        daysRemaining: Int?,
        isLifetime: Boolean = false,
        expiresAt: String? = null,
        isExpired: Boolean = false,
    ) {
        synchronized(gate) {
            activated = isPro
            statusTextValue = statusText
            daysRemainingValue = daysRemaining
            lifetime = isLifetime
            expiresAtValue = expiresAt
            expired = isExpired

            // Persist everything including the offline code so it survives restarts.
            env.cache.save(
                LicenseCacheData(
                    isPro = isPro,
                    statusText = statusText,
                    daysRemaining = daysRemaining,
                    offlineCode = offlineCode,
                    isLifetime = isLifetime,
                    expiresAt = expiresAt,
                    isExpired = isExpired,
                )
            )
        }
        reevaluateTrial() // may clear trial_active
    }

    /**
     * Offline-code activation. A valid code stores [offlineCode] and applies
     * `isPro = true` with a synthesized status text. A thrown
     * [OfflineLicenseException] moves the phase to failed with its message.
     */
    private fun activateOffline(code: String) {
        setPhase(ActivationPhase(ActivationPhaseKind.VALIDATING))
        try {
            val license = verifyOffline(code)
            synchronized(gate) { offlineCode = code }
            env.log?.invoke("offline activation ok: type=${license.licenseType} lifetime=${license.isLifetime}")

            val statusString = if (license.isLifetime) "欢迎使用 Pro，您的离线授权已永久激活。"
            else "Pro 离线授权已确认，欢迎回来。"

            applyStatus(
                isPro = true,
                statusText = "Offline ${license.licenseType}",
                daysRemaining = null,
            )
            setPhase(ActivationPhase(ActivationPhaseKind.SUCCESS, statusString))
            clearSuccessAfterDelay()
        } catch (e: OfflineLicenseException) {
            env.log?.invoke("offline activation failed: ${e.error}")
            setPhase(ActivationPhase(ActivationPhaseKind.FAILED, e.message))
        }
    }

    /**
     * Returns the phase to IDLE after [LicenseEnvironment.successClearDelay],
     * unless a newer success was shown or the phase has moved on meanwhile.
     */
    private fun clearSuccessAfterDelay() {
        val token = successToken.incrementAndGet()
        executor().schedule(Runnable {
            var cleared = false
            synchronized(gate) {
                if (token != successToken.get() || phaseValue.kind != ActivationPhaseKind.SUCCESS) return@Runnable
                phaseValue = ActivationPhase.IDLE
                cleared = true
            }
            if (cleared) notifyChanged()
        }, env.successClearDelay.toMillis(), TimeUnit.MILLISECONDS)
    }

    private fun restoreOfflineLicenseIfValid() {
        if (!hasValidOfflineLicense()) return
        synchronized(gate) {
            activated = true
            statusTextValue = "Offline lifetime"
            daysRemainingValue = null
        }
    }

    private fun hasValidOfflineLicense(): Boolean {
        val code = synchronized(gate) { offlineCode } ?: return false
        return try {
            verifyOffline(code)
            true
        } catch (_: OfflineLicenseException) {
            false
        }
    }

    private fun isOfflineActivationCached(): Boolean {
        return hasValidOfflineLicense()
    }

    private fun verifyOffline(code: String): OfflineLicense {
        val offline = env.offline
            ?: throw OfflineLicenseException(OfflineLicenseError.INVALID_PUBLIC_KEY)
        return offline.verify(code, hwid)
    }

    private fun setPhase(value: ActivationPhase) {
        synchronized(gate) {
            phaseValue = value
        }
        notifyChanged()
    }

    private fun notifyChanged() {
        // The state is already committed. Observer exceptions are logged; other
        // throwables such as OutOfMemoryError keep propagating.
        runCatching { onChanged?.invoke() }
            .onFailure { throwable ->
                if (throwable !is Exception) throw throwable
                env.log?.invoke("license changed handler failed: ${throwable.message}")
            }
    }

    override fun close() {
        synchronized(gate) {
            expiryTimer?.cancel(false)
            expiryTimer = null
            scheduler?.shutdownNow()
            scheduler = null
        }
    }

    companion object {
        /** Parses an ISO offset date-time or instant; tolerates a space separator and a `+hh` offset. */
        internal fun parseInstant(text: String): Instant? =
            runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
                ?: runCatching { Instant.parse(text) }.getOrNull()
                ?: run {
                    val normalized = text.replace(' ', 'T')
                    val withColon =
                        if (normalized.contains(Regex("[+-]\\d\\d$"))) "$normalized:00" else normalized
                    runCatching { OffsetDateTime.parse(withColon).toInstant() }.getOrNull()
                }
    }
}
