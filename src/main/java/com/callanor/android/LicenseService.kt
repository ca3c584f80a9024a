package com.callanor.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.callanor.core.licensing.DeviceIdentity
import com.callanor.core.licensing.LicenseCache
import com.callanor.core.licensing.LicenseEnvironment
import com.callanor.core.licensing.LicenseManager
import com.callanor.core.licensing.OfflineLicenseVerifier
import com.callanor.core.licensing.ProtectedSlot
import com.callanor.core.licensing.TrialStore
import java.io.File
import java.time.Instant

/** Outcome of an activation or unbind from the Account screen. */
class LicenseActionResult(val success: Boolean, val message: String?, val keyToStore: String? = null)

/** The app's one LicenseManager and the Account screen's licence actions. */
object LicenseService {
    /** Placeholder address of the CallaNor licence service; runs point "license" elsewhere in AiPreferences. */
    const val DEFAULT_BASE_URL = "https://license.callanor.example"

    private var owner: Context? = null
    private var current: LicenseManager? = null

    /** One manager per process (per Application instance). */
    @Synchronized
    fun manager(context: Context): LicenseManager {
        val app = context.applicationContext
        current?.takeIf { owner === app }?.let { return it }
        current?.close()
        return LicenseManager(environment(app)).also { current = it; owner = app }
    }

    /** The same record kept in app storage and in no-backup storage; the stores merge or repair them. */
    internal fun slots(context: Context, name: String): List<ProtectedSlot> =
        listOf(context.filesDir, context.noBackupFilesDir).map { FileSlot(File(it, "license/$name")) }

    private fun environment(context: Context): LicenseEnvironment {
        val log: (String) -> Unit = { Log.i("AVO-License", it) }
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
        val device = DeviceIdentity(
            androidId = { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "" },
            model = { Build.MODEL ?: "" },
            abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
            installationSlots = slots(context, "installation"),
            fallbackIdSlots = slots(context, "fallback-id"),
        )
        return LicenseEnvironment(
            now = Instant::now,
            trial = TrialStore(slots(context, "trial"), log),
            cache = LicenseCache(slots(context, "cache").first(), log),
            device = device,
            backend = HttpLicenseBackend({ AiPreferences(context).baseUrl("license", DEFAULT_BASE_URL) }, version),
            // No issuer key ships with the app, so every offline code is refused.
            offline = OfflineLicenseVerifier(null),
            appVersion = version,
            log = log,
        )
    }

    /** Activates [key]; keyToStore is the text the input keeps (cleared once Pro). */
    suspend fun activateLicenseKey(mgr: LicenseManager, key: String): LicenseActionResult {
        val code = mutableStateOf(key)
        submitLicense(mgr, mutableStateOf(null), code)
        return LicenseActionResult(mgr.isPro, mgr.phase.text, code.value)
    }

    /** Unbinds this device; message is the server's sync notice on success or the refusal. */
    suspend fun unbindThisDevice(mgr: LicenseManager): LicenseActionResult {
        val notice = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        deactivateDevice(mgr, notice, error, mutableStateOf(true))
        return LicenseActionResult(error.value == null, error.value ?: notice.value)
    }
}
