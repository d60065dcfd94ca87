/*
 * Robolectric tests of WifiKeyboardService's HTTP server. Keys sent to /type reach the field that
 * openWithKeyboard focuses, and a request without the token gets 403. Other paths serve the remote
 * page, and asset files come back with their content types. After each request the main looper is
 * idled, so that any work the server posted to the main thread has run before the field is read.
 * closeApp stops the server and destroys any current service instance, so no test inherits a bound
 * port or a service.
 */
package com.example.tecladonumricodigitalkaraokebox

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.InputMethod
import java.io.File
import java.net.ConnectException
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = BOX_SCREEN)
class WifiKeyboardServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeApp() {
        WifiKeyboardService.stopServer()
        // The safe call skips tests that never created the service.
        WifiKeyboardService.currentInstance?.onDestroy()
    }

    @Test
    fun remoteKeysTypeIntoTheFocusedField() {
        // single() also asserts that exactly one service answers the input method intent.
        val declared = app.packageManager.queryIntentServices(Intent(InputMethod.SERVICE_INTERFACE), 0).single()
        assertEquals("Teclado KaraokeBox", declared.loadLabel(app.packageManager))

        val field = openWithKeyboard()
        // Traced: 1 and 2 are typed, DEL removes the 2, CANTAR adds a newline, and pop+rock is
        // typed as is, giving "1\npop+rock". URLEncoder turns + into %2B, so the server receives a
        // plus sign, not a space.
        for (key in listOf("1", "2", "DEL", "CANTAR", "pop+rock")) {
            val response = get("/type?key=" + URLEncoder.encode(key, "UTF-8") + "&token=" + WifiKeyboardService.token)
            assertEquals("OK", response.inputStream.reader().readText())
            assertEquals("*", response.getHeaderField("Access-Control-Allow-Origin"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("1\npop+rock", field.text.toString())

        // a request without the token shown on the box's screen types nothing
        assertEquals(403, get("/type?key=9").responseCode)
        // The looper is idled again, so a key that had been wrongly accepted would show up in the
        // field.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1\npop+rock", field.text.toString())
    }

    @Test
    fun typeWithNoKeyAndOtherPathsServeTheRemotePage() {
        WifiKeyboardService.startServer(app)
        for (path in listOf("/type", "/musicas")) {
            // A /type with no key and an unknown path both return the page with the CANTAR button.
            assertTrue(get(path).inputStream.reader().readText().contains("onclick=\"s('CANTAR')\""))
        }
    }

    @Test
    fun logoComesFromTheAssets() {
        Robolectric.setupService(WifiKeyboardService::class.java)
        WifiKeyboardService.startServer(app)
        val response = get("/logo.png")
        assertEquals("image/png", response.contentType)
        // The path is relative, so the test must run with the module directory as the working
        // directory.
        assertArrayEquals(File("src/main/assets/logo.png").readBytes(), response.inputStream.readBytes())
    }

    @Test
    fun songListComesFromTheAssetsAsIso88591() {
        Robolectric.setupService(WifiKeyboardService::class.java)
        WifiKeyboardService.startServer(app)
        val response = get("/musicas.txt")
        assertEquals("text/plain; charset=ISO-8859-1", response.contentType)
        // The reader uses ISO-8859-1 to match the declared charset. Only then does ã in "João"
        // decode correctly.
        assertTrue(response.inputStream.reader(Charsets.ISO_8859_1).readText().contains("Musica= João e Maria"))
    }

    @Test
    fun stopServerStopsItAndStartServerStartsItAgain() {
        WifiKeyboardService.startServer(app)
        WifiKeyboardService.stopServer()
        assertThrows(ConnectException::class.java) { get("/").responseCode }
        WifiKeyboardService.startServer(app)
        assertEquals(200, get("/").responseCode)
    }
}
