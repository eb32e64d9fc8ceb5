/*
 * Checks that the pairing QR bitmap decodes back to its URL, and that isTvDevice depends on the UI
 * mode qualifier. The bitmap is turned into ARGB pixels and decoded with ZXing.
 */
package com.example.ui.activation

import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PairingQrCodeTest {

    /** The bitmap the pairing panel shows reads back as the pairing URL. */
    @Test
    fun generatedBitmapDecodesToThePairingUrl() {
        // Any URL-shaped text works here; only the round trip is tested.
        val url = "http://127.0.0.1:8765/pair?token=f3a9c2d1e8b7&code=K7P2QX"
        val bitmap = PairingQrCode.generate(url)
        // Pixel array sized width times height, filled row by row with ARGB ints, the form
        // RGBLuminanceSource takes.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))

        // Exact equality, so any change to the encoded text fails.
        assertEquals(url, decoded.text)
    }

    // isTvDevice picks the activation layout and the splash: television UI mode counts as TV.
    @Test
    fun phoneIsNotTv() {
        // Robolectric's default configuration has no television qualifier.
        assertFalse(isTvDevice(ApplicationProvider.getApplicationContext()))
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionUiModeIsTv() {
        assertTrue(isTvDevice(ApplicationProvider.getApplicationContext()))
    }
}
