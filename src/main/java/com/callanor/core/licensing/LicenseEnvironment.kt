package com.callanor.core.licensing

import java.time.Duration
import java.time.Instant

/**
 * Collaborators and timings for license handling; now is a function, so each call reads a fresh
 * instant.
 */
class LicenseEnvironment(
    val now: () -> Instant,
    val trial: TrialStore,
    val cache: LicenseCache,
    val device: DeviceIdentity,
    val backend: LicenseBackend,
    val offline: OfflineLicenseVerifier? = null,
    val appVersion: String = "unknown",
    val platform: String = "android",
    val log: ((String) -> Unit)? = null,
    val validatingDelay: Duration = Duration.ofMillis(350),
    val successClearDelay: Duration = Duration.ofSeconds(3),

    // Whether to arm a timer that fires when the license expires.
    val armExpiryTimer: Boolean = true,

    // Maximum delay of a single timer wait.
    val maxTimerChunk: Duration = Duration.ofHours(1),
)
