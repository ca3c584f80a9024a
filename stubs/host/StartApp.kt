// The README's start command, the host's part only: Robolectric stands in for the Android device.
// It launches MainActivity as the app joins it, prints the texts the home screen shows and saves a
// screenshot (Robolectric's native graphics) to app/target/home.png. Not a test: surefire's default
// includes skip it; run it with  mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.callanor.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) { (rule.activity.application as VoiceoverApplication).ready.value }
        rule.waitForIdle()
        println("── home screen ──")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node -> node.config[SemanticsProperties.Text].forEach { println(it) } }
        val png = File("target/home.png").absoluteFile
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }
}
