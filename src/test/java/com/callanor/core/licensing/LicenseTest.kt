/*
 * Drives LicenseManager through its trial clock, activation phases and device identity, using a
 * settable clock, in-memory slots and a backend that refuses every call. manager() builds a new
 * LicenseManager over the same trial and cache slots each time, so a later manager reads what an
 * earlier one stored. JUnit gives each test method a fresh instance, so that state does not cross
 * tests. The expiry timer is off, so the tests move time themselves and call reevaluateTrial.
 */
package com.callanor.core.licensing

import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseTest {
    private val t0: Instant = Instant.parse("2025-03-01T00:00:00Z")
    /**
     * Read through the environment's now lambda, so assigning it moves time for every manager
     * built here.
     */
    private var now = t0
    private val trialSlots = listOf(InMemorySlot("a"), InMemorySlot("b"))
    private val cacheSlot = InMemorySlot()

    /** A licence server that refuses everything. */
    private class RefusingBackend : LicenseBackend {
        // Swapped between steps to choose what redeem and deactivate throw; getStatus always fails
        // as a network error.
        var error = LicenseException.server(400, "invalid_code", null)
        override suspend fun redeem(code: String, hwid: String, platform: String, installationId: String, onStatus: ((String) -> Unit)?): LicenseRedeemResult {
            onStatus?.invoke("连接中"); throw error
        }
        override suspend fun getStatus(hwid: String, onStatus: ((String) -> Unit)?): LicenseStatus = throw LicenseException.network()
        override suspend fun deactivate(hwid: String, installationId: String, onStatus: ((String) -> Unit)?): LicenseStatus = throw error
    }

    private val backend = RefusingBackend()
    private fun device(androidId: String, fallback: InMemorySlot = InMemorySlot()) =
        DeviceIdentity({ androidId }, { "Pixel 9" }, "arm64-v8a", listOf(InMemorySlot()), listOf(fallback))
    private fun manager() = LicenseManager(LicenseEnvironment(
        now = { now }, trial = TrialStore(trialSlots), cache = LicenseCache(cacheSlot), device = device("a1b2c3d4e5f60718"),
        backend = backend, validatingDelay = Duration.ZERO, armExpiryTimer = false,
    ))

    @Test
    fun trialRunsTwoDaysAndCannotBeRestarted() {
        val m = manager()
        assertTrue(m.isTrialActive && m.hasProAccess && !m.isPro)
        // At 47 hours, one hour remains and still counts as one day. At the full duration the
        // count is 0 and no further check is scheduled.
        assertEquals(2, m.trialDaysRemaining)
        assertEquals(Duration.ofHours(1), m.nextTrialCheck)
        now = t0.plus(Duration.ofHours(47))
        m.reevaluateTrial()
        assertEquals(1, m.trialDaysRemaining)
        now = t0.plus(TrialPolicy.DURATION)
        m.reevaluateTrial()
        assertFalse(m.isTrialActive || m.hasProAccess)
        assertEquals(0, m.trialDaysRemaining)
        assertNull(m.nextTrialCheck)
        // Winding the clock back, wiping or garbling one slot does not bring the trial back.
        now = t0
        trialSlots[0].value = null
        assertFalse(manager().hasProAccess)
        // With the first slot empty and the second now unreadable as well, a new manager still
        // grants no access.
        trialSlots[1].value = "{\"startedAt\":\"1\"}"
        assertFalse(manager().hasProAccess)
    }

    @Test
    fun clockRollbackEndsTheTrial() {
        val m = manager()
        // Going back 4 minutes from the latest time seen leaves the trial running; going back 6
        // minutes in all ends it.
        now = t0.plus(Duration.ofDays(1))
        m.reevaluateTrial()
        now = now.minus(Duration.ofMinutes(4))
        m.reevaluateTrial()
        assertTrue(m.isTrialActive)
        now = now.minus(Duration.ofMinutes(2))
        m.reevaluateTrial()
        assertFalse(m.isTrialActive)
    }

    @Test
    fun refusedActivationsLeaveTheDeviceUnlicensed() = runBlocking {
        val m = manager()
        val phases = mutableListOf<ActivationPhaseKind>()
        // The phases are compared after distinct(), so repeated notifications of one phase do not
        // change the outcome.
        m.onChanged = { phases += m.phase.kind }
        m.activate("  ")
        assertEquals(ActivationPhase(ActivationPhaseKind.FAILED, "请输入激活码。"), m.phase)
        phases.clear()
        m.activate("ABCD-EFGH")
        assertEquals(listOf(ActivationPhaseKind.VALIDATING, ActivationPhaseKind.BINDING, ActivationPhaseKind.FAILED), phases.distinct())
        assertEquals("找不到这组激活码，或已被停用，请确认输入是否正确。", m.phase.text)
        // A server refusal offers no offline activation; the network failure below does.
        assertFalse(m.isPro || m.canRequestOfflineActivation)
        assertNull(m.connectionStatus)
        backend.error = LicenseException.network()
        m.activate("ABCD-EFGH")
        assertTrue(m.canRequestOfflineActivation)
        m.resetFailure()
        assertEquals(ActivationPhase.IDLE, m.phase)
        // Without a verifier key every offline code is refused.
        m.activate(OfflineLicenseVerifier.PREFIX + "e30.AAAA")
        assertEquals(OfflineLicenseError.INVALID_PUBLIC_KEY.message, m.phase.text)
        m.refreshStatusOnLaunch()
        backend.error = LicenseException.server(400, "invalid_request", null)
        // A refused deactivation throws to the caller and leaves neither the manager nor the
        // stored cache Pro.
        assertThrows(LicenseException::class.java) { runBlocking { m.deactivateCurrentDevice() } }
        assertFalse(m.isPro || LicenseCache(cacheSlot).load().isPro)
        // The offline request code is the prefix plus Base64 of JSON that carries this device's
        // hwid.
        val request = m.offlineActivationRequestCodeText().removePrefix(OfflineActivationRequestCode.PREFIX)
        assertTrue("\"hwid\":\"${m.hwid}\"" in String(Base64.getDecoder().decode(request)))
    }

    @Test
    fun deviceIdentityAndStoredRecordRules() {
        // Surrounding whitespace in the Android id does not change the hwid, and the hwid is 32
        // characters even for a one-character id.
        assertEquals(device("a1b2c3d4e5f60718").getHwid(), device(" a1b2c3d4e5f60718 ").getHwid())
        assertEquals(32, device("x").getHwid().length)
        // An unusable Android id falls back to a durable random id.
        val fallback = InMemorySlot()
        // Both ids here are unusable, so each takes the random id kept in the shared fallback
        // slot; a fresh fallback slot yields a different id.
        val first = device("9774D56D682E549C", fallback).getHwid()
        assertEquals(first, device("0000-0000", fallback).getHwid())
        assertNotEquals(first, device("9774D56D682E549C").getHwid())

        val slot = InMemorySlot()
        LicenseCache(slot).save(LicenseCacheData(true, "Pro", 3, null))
        assertEquals(LicenseCacheData(true, "Pro", 3, null), LicenseCache(slot).load())
        // The stored text names the product; with that name changed, load gives EMPTY instead of
        // the record.
        slot.value = slot.value!!.replace("callanor", "other")
        assertEquals(LicenseCacheData.EMPTY, LicenseCache(slot).load())
        // A startedAt given as a string instead of a number makes the trial record unreadable.
        assertNull(TrialStore.deserialize("{\"startedAt\":\"1\",\"expiresAt\":2,\"lastSeenAt\":3,\"expired\":false}"))
    }
}
