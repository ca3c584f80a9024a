package com.callanor.core.licensing

import java.time.Duration
import java.time.Instant

/**
 * The trial as a pure state machine over [Record]s. Storage lives in
 * [ProtectedSlot]s and is handled by [TrialStore].
 */
object TrialPolicy {

    /** Trial length. */
    val DURATION: Duration = Duration.ofDays(2)

    /** Clock-rollback grace. */
    val ROLLBACK_TOLERANCE: Duration = Duration.ofMinutes(5)

    /**
     * The persisted trial record.
     * @param startedAt  wall time when the trial began.
     * @param expiresAt  wall time at which the trial ends.
     * @param lastSeenAt highest wall time ever observed, used for rollback
     *   detection.
     * @param expired    sticky expiry flag (never cleared by time).
     */
    data class Record(
        val startedAt: Instant,
        val expiresAt: Instant,
        val lastSeenAt: Instant,
        val expired: Boolean,
    )

    /** Builds a fresh trial record starting at [now]. */
    fun newRecord(now: Instant): Record = Record(
        startedAt = now,
        expiresAt = now.plus(DURATION),
        lastSeenAt = now,
        expired = false,
    )

    /**
     * Re-checks a stored [record] against [now] and returns the updated record.
     *
     * `lastSeenAt` is advanced to `max(record.lastSeenAt, now)`. The record becomes
     * expired if it already was, if [now] lies more than [ROLLBACK_TOLERANCE]
     * before `lastSeenAt` (clock rollback), or if [now] has reached `expiresAt`.
     */
    fun reevaluate(record: Record, now: Instant): Record {
        // Example with lastSeenAt 12:00 and the 5-minute tolerance: now 11:56 passes, but 11:54
        // counts as rollback. Small backward clock corrections are tolerated.
        val rollback = now < record.lastSeenAt - ROLLBACK_TOLERANCE
        // Inclusive: at exactly expiresAt the trial is already over, just as timeUntilExpiry
        // returns null for zero remaining.
        val timeExpired = now >= record.expiresAt
        val expired = record.expired || rollback || timeExpired
        return record.copy(
            // Only move lastSeenAt forward. A wound-back clock leaves it high.
            lastSeenAt = maxOf(record.lastSeenAt, now),
            // Sticky: once expired, time never un-expires it.
            expired = expired,
        )
    }

    /** Pairwise conservative merge: the trial can only get shorter/expired. */
    fun merge(a: Record?, b: Record?): Record? = when {
        // A missing side adds no constraint, so the other record is returned as is.
        a == null -> b
        b == null -> a
        else -> Record(
            startedAt = minOf(a.startedAt, b.startedAt),
            expiresAt = minOf(a.expiresAt, b.expiresAt),
            lastSeenAt = maxOf(a.lastSeenAt, b.lastSeenAt),
            expired = a.expired || b.expired,
        )
    }

    /**
     * Merges all [records] into one using the pairwise merge. Null entries are
     * skipped; returns null if there is no record at all.
     */
    fun merge(records: Iterable<Record?>): Record? {
        var merged: Record? = null
        // Every field merges by min, max or OR, so the result doesn't depend on order. The first
        // non-null record passes through unchanged.
        for (r in records) merged = merge(merged, r)
        return merged
    }

    /** Time remaining until `expiresAt` as of [now], or null if expired. */
    fun timeUntilExpiry(record: Record, now: Instant): Duration? {
        if (record.expired) return null
        val remaining = Duration.between(now, record.expiresAt)
        return if (remaining > Duration.ZERO) remaining else null
    }

    /**
     * Days remaining until expiry as of [now], rounded up; expired → 0; at least 1
     * for any time left.
     */
    fun daysRemaining(record: Record, now: Instant): Int {
        if (record.expired) return 0
        val remaining = Duration.between(now, record.expiresAt)
        if (remaining <= Duration.ZERO) return 0
        // Example: 36 hours left is 1.5 days, rounded up to 2.
        val days = kotlin.math.ceil(remaining.toMillis() / 86_400_000.0).toInt()
        // A remainder under one millisecond gives toMillis 0 and ceil 0. This keeps any positive
        // time at 1.
        return maxOf(1, days)
    }
}
