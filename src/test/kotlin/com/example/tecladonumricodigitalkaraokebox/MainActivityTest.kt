package com.example.tecladonumricodigitalkaraokebox

import android.graphics.drawable.BitmapDrawable
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowWifiInfo

/** A GET to the app's server on this machine. */
fun get(path: String) = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection

/** Records the keyboard picker that Android would show. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    /**
     * In Robolectric this replaces the platform method, so a call sets the flag instead of showing
     * anything.
     */
    @Implementation
    protected fun showInputMethodPicker() { pickerShown = true }

    /**
     * The flag is static and shared across tests, and the shadow never clears it, so a test must
     * reset it before clicking.
     */
    companion object { var pickerShown = false }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class MainActivityTest {
    @After
    fun stopServer() = WifiKeyboardService.stopServer()

    @Test
    fun mainScreenShowsTheServerAddressAndItsQrCode() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // By the assertions below, index 0 is the status text, 1 the QR image and 2 the address
        // text.
        val views = screenViews(controller.get())
        assertEquals("SERVIDOR ONLINE", (views[0] as TextView).text)
        // This test sets no Wi-Fi connection info, and it expects the loopback address.
        val url = "http://127.0.0.1:8080/?token=${WifiKeyboardService.token}"
        assertEquals(url, (views[2] as TextView).text)

        val bitmap = ((views[1] as ImageView).drawable as BitmapDrawable).bitmap
        // The ARGB pixels become luminance, then black and white through HybridBinarizer, before
        // QRCodeReader can decode them.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val qr = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        assertEquals(url, QRCodeReader().decode(qr).text)

        // With the token from the screen, the server answers with the HTML page.
        assertTrue(get("/?token=${WifiKeyboardService.token}").inputStream.reader().readText().contains("<title>Karaoke</title>"))

        // a second server would fail to bind and be the one that stopServer stops
        controller.recreate()
        WifiKeyboardService.stopServer()
        // ConnectException means nothing is listening on 8080 any more.
        assertThrows(ConnectException::class.java) { get("/").responseCode }
    }

    @Test
    fun addressShowsTheWifiOctetsInOrder() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            // Kotlin bytes are signed, so 192.toByte() wraps to -64. The expected text checks that
            // the octets come out in the order given here, not reversed.
            shadowOf(it).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 0, 2, 45)))
        })
        val views = screenViews(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("http://192.0.2.45:8080/?token=${WifiKeyboardService.token}", (views[2] as TextView).text)
    }

    @Test
    fun buttonsOpenTheKeyboardPickerAndSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Buttons are keyed by label, and getValue throws if a label is missing, which fails the
        // test.
        val buttons = screenViews(activity).filterIsInstance<Button>().associateBy { it.text.toString() }
        PickerShadow.pickerShown = false
        buttons.getValue("Selecionar Teclado").performClick()
        assertTrue(PickerShadow.pickerShown)

        buttons.getValue("Ativar nas Configurações").performClick()
        // Robolectric records started intents instead of opening Settings, so the action can be
        // read back.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
