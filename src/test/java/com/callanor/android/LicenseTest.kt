/*
 * Tests the licence gate, the trial and the activation screens against a local LicenseServer,
 * whose url is saved as the license base url before each test. Trial state comes from TrialStore
 * records in the app's slots. A fresh install therefore has two days left, and a record that
 * started three days ago ends the trial. Gate checks go through LicenseGate.allows for each Stage.
 * The UI tests walk from home or settings to the account screen and assert on the messages shown
 * for refused codes.
 */
package com.callanor.android

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callanor.core.Project
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.WorkStatus
import com.callanor.core.licensing.TrialPolicy
import com.callanor.core.licensing.TrialStore
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicenseTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the activity, so it is only usable once the compose rule has launched it.
     */
    private val app get() = compose.activity.application as VoiceoverApplication
    private lateinit var server: LicenseServer

    @Before fun pointAtStandIn() {
        server = LicenseServer()
        // Runs in @Before, which JUnit runs inside the rules, so the url is saved after the
        // activity has already launched.
        AiPreferences(app).saveBaseUrl("license", server.url)
    }

    @After fun stop() = server.close()

    /**
     * Waits up to 10 s for any node whose text matches this one exactly.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun freshInstallGetsTheTrialAndVoicePasses() {
        // On a fresh install the trial is active, so even the VOICE stage passes, while isPro
        // stays false.
        assertTrue(LicenseGate.allows(app, Stage.VOICE))
        val mgr = LicenseService.manager(app)
        assertTrue(mgr.isTrialActive)
        assertEquals(2, mgr.trialDaysRemaining)
        assertFalse(mgr.isPro)
    }

    @Test fun expiredTrialRefusesVoiceAndShowsTheGate() {
        // Three days back puts the start past the trial: VOICE and EXPORT are then refused, but
        // WRITE still passes.
        val started = Instant.now().minus(Duration.ofDays(3))
        TrialStore(LicenseService.slots(app, "trial")).save(TrialPolicy.newRecord(started))
        assertFalse(LicenseGate.allows(app, Stage.VOICE))
        assertFalse(LicenseGate.allows(app, Stage.EXPORT))
        assertTrue(LicenseGate.allows(app, Stage.WRITE))

        // A project left INTERRUPTED at VOICE makes home offer 继续, and clicking it runs into the
        // gate.
        app.store.save(Project(id = "p1", displayName = "样片", createdAt = 1, updatedAt = 1, sourceSha256 = "ab", sourceBytes = 1,
            durationMs = 1000, width = 16, height = 9, task = TaskState(Stage.VOICE, WorkStatus.INTERRUPTED)))
        // refresh makes home pick up the project saved directly to the store.
        app.refresh()
        waitFor("继续")
        compose.onNodeWithText("继续").performClick()
        waitFor("需要 Pro 才能生成语音")
        compose.onNodeWithText("激活 / 计费").performClick()
        waitFor("免费版：输入激活码解锁全部功能")
        compose.onNodeWithText("激活 Pro").assertExists()
    }

    @Test fun accountRefusesOnlineAndOfflineCodesAndCopiesTheRequestCode() {
        compose.onNodeWithText("⚙").performClick()
        waitFor("账户")
        compose.onNodeWithText("账户").performScrollTo().performClick()
        waitFor("会员与授权")
        compose.onNodeWithText("试用中，剩余 2 天").assertExists()
        // The account screen's single text field, reused for both codes.
        val field = compose.onNode(hasSetTextAction())

        // A code in the online format that the local licence server rejects; the trial stays and
        // isPro is still false.
        field.performTextReplacement("ABCD-EFGH-1234")
        compose.onNodeWithText("立即激活").performClick()
        waitFor("找不到这组激活码，或已被停用，请确认输入是否正确。")
        compose.onNodeWithText("试用 · 剩余 2 天").assertExists()
        assertFalse(LicenseService.manager(app).isPro)

        // Starts with OfflineLicenseVerifier.PREFIX, so isOfflineCode routes it to local
        // activation, and the expected message is the offline configuration one rather than the
        // server's not-found text.
        field.performTextReplacement("CALLANOR-LIC1-e30.AAAA")
        compose.onNodeWithText("立即激活").performClick()
        waitFor("离线授权配置异常，请联系客服。")
        assertFalse(LicenseService.manager(app).isPro)

        // The copied request code must carry the CALLANOR-REQ1- prefix.
        compose.onNodeWithText("复制本机码").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("CALLANOR-REQ1-"))
    }
}
