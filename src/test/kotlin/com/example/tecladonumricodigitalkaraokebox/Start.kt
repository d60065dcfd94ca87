package com.example.tecladonumricodigitalkaraokebox

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start (README): runs the app on Robolectric, its Android host here, as a user runs it on the
 * box, until Ctrl-C. Not a test: the test command leaves it out.
 */
fun main() {
    JUnitCore.runClasses(KaraokeBoxStart::class.java)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = BOX_SCREEN)
class KaraokeBoxStart {
    @Test
    fun run() {
        val field = openWithKeyboard()
        screenViews(field.context as Activity).filter { it is TextView && it !is Button && it !is EditText }
            .forEach { println((it as TextView).text) }
        var shown: String? = null
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (field.text.toString() != shown) {
                shown = field.text.toString()
                println("Campo de teste: $shown")
            }
            Thread.sleep(50)
        }
    }
}

/** A screen large enough for MainActivity's layout, so that its test field can take focus. */
const val BOX_SCREEN = "w1080dp-h1920dp"

/** The views of MainActivity's screen, in the order that it adds them. */
fun screenViews(activity: Activity): List<View> {
    val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until layout.childCount).map { layout.getChildAt(it) }
}

/**
 * Opens MainActivity, focuses its test field as a tap would, and makes WifiKeyboardService the
 * keyboard on that field, as Android does with the active keyboard. Returns the field.
 */
fun openWithKeyboard(): EditText {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.windowFocusChanged(true)
    val field = screenViews(controller.get()).filterIsInstance<EditText>().single()
    field.requestFocus()
    val service = Robolectric.setupService(WifiKeyboardService::class.java)
    val info = EditorInfo()
    (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
    return field
}
