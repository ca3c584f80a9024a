package com.callanor.android

import android.content.Context
import com.callanor.core.Stage

/** Voicing and export are Pro (see LicenseGateDialog); import, recognition, analysis, writing and checks are free. */
object LicenseGate {
    private val covered = setOf(Stage.VOICE, Stage.EXPORT)

    fun allows(context: Context, stage: Stage): Boolean {
        if (stage !in covered) return true
        val mgr = LicenseService.manager(context)
        // Re-reads the trial record against the clock, so an ended trial stops here.
        mgr.reevaluateTrial()
        return mgr.hasProAccess
    }
}
