/*
 * Launches MainActivity under Robolectric against the StandIns servers and checks the first screen
 * a new device reaches. Setup calls forgetAndroidViewModelFactory before StandIns.start, and
 * teardown stops StandIns after every test. Each test launches MainActivity through
 * ActivityScenario, and the empty compose rule then finds whatever composition that activity sets.
 * The first test waits for the device id and the pairing QR code, draws the window's decor view
 * into a bitmap and writes it as a PNG. The second test repeats the wait on a narrow TV
 * configuration.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.StandIns
import com.example.testutil.forgetAndroidViewModelFactory
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the stand-ins of stubs/ are started first, the app's admin base URL
 * is pointed at them, MainActivity starts as the launcher starts it, and the first screen it
 * reaches is saved as BUILD_DIR/screenshots/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    /**
     * An empty rule hosts no activity of its own, so it attaches to the one ActivityScenario
     * launches inside each test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var standIns: StandIns

    @Before
    fun startStandIns() {
        forgetAndroidViewModelFactory()
        standIns = StandIns.start(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stopStandIns() = standIns.stop()

    @Test
    fun newDeviceStartsOnActivationWithItsIdKeyAndPairingQrCode() {
        // use closes the scenario and destroys the activity even when a wait or assertion throws.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) {
                // Both nodes must exist at the same time. waitUntil polls this for up to 20 000 ms
                // and throws a timeout if they never appear together.
                compose.onAllNodesWithTag("device_id").fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodesWithContentDescription("QR Code de pareamento").fetchSemanticsNodes().isNotEmpty()
            }
            // Lets pending recomposition and layout settle, so the drawn frame shows the nodes
            // just found.
            compose.waitForIdle()
            // The buildDir system property picks the output root. Without it, screenshots go under
            // target, relative to the working directory.
            val dir = File(System.getProperty("buildDir", "target"), "screenshots").apply { mkdirs() }
            val shot = File(dir, "first-screen.png")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, so the view must already be
                // laid out. A zero width or height would make createBitmap throw.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                // NATIVE graphics mode lets this draw produce real pixels on the JVM.
                root.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value of 100 has no effect.
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Only checks that bytes were written, not what the image shows.
            assertTrue(shot.length() > 0)
        }
    }

    /** A TV window narrower than the two-pane breakpoint stacks the panes: both still show. */
    @Test
    @Config(qualifiers = "w540dp-h960dp-television")
    fun narrowTvStacksTheActivationPanesAndShowsBoth() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) {
                // Only the QR code is awaited here. The device id is then asserted to be
                // displayed, which fails if the stacked layout leaves it off screen.
                compose.onAllNodesWithContentDescription("QR Code de pareamento").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithTag("device_id").assertIsDisplayed()
            compose.onNodeWithContentDescription("QR Code de pareamento").assertIsDisplayed()
        }
    }
}
