/*
 * Builds the app's only screen in code, with no layout XML, after starting the Wi-Fi keyboard
 * server. It shows the server URL, including its token, both as a QR code and as text, so a phone
 * can scan or type it. Two buttons open the system keyboard picker and the input-method settings,
 * where the user must select this app's keyboard. An edit box at the bottom gives that keyboard a
 * focused field to type into while testing.
 */
package com.example.tecladonumricodigitalkaraokebox

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicia o servidor
        WifiKeyboardService.startServer(this)

        // Views are added top to bottom in the order below, and the whole tree is only shown by
        // setContentView at the end.
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.parseColor("#121212"))
        // setPadding takes raw pixels, not dp, so the spacing varies with screen density.
        layout.setPadding(30, 30, 30, 30)

        val title = TextView(this).apply {
            text = "SERVIDOR ONLINE"
            setTextColor(Color.GREEN)
            textSize = 24f
            gravity = Gravity.CENTER
        }
        layout.addView(title)

        // QR Code
        val ip = WifiKeyboardService.getIpAddress(this)
        // The QR code and the visible text both show this one URL, so they always match. The port
        // is the server's PORT.
        val url = "http://$ip:${WifiKeyboardService.PORT}/?token=${WifiKeyboardService.token}"

        val qrImageView = ImageView(this)
        // The QR bitmap is 500 by 500 pixels. If encoding throws, the stack trace is printed and
        // the blank ImageView is still added, so the URL text below remains usable.
        try {
            val barcodeEncoder = BarcodeEncoder()
            val bitmap = barcodeEncoder.encodeBitmap(url, BarcodeFormat.QR_CODE, 500, 500)
            qrImageView.setImageBitmap(bitmap)
        } catch (e: Exception) { e.printStackTrace() }
        layout.addView(qrImageView)

        val ipText = TextView(this).apply {
            text = url
            setTextColor(Color.CYAN)
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 30)
        }
        layout.addView(ipText)

        val aviso = TextView(this).apply {
            text = "Para os comandos funcionarem, selecione o Teclado KaraokeBox abaixo e clique na caixa de teste."
            setTextColor(Color.LTGRAY)
            gravity = Gravity.CENTER
        }
        layout.addView(aviso)

        // Botão Seletor
        val btnSelect = Button(this).apply {
            text = "Selecionar Teclado"
            setOnClickListener {
                val imeManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The picker only lists keyboards already enabled in settings, so btnEnable may be
                // needed first.
                imeManager.showInputMethodPicker()
            }
        }
        layout.addView(btnSelect)

        // Botão Atalho Configuração
        val btnEnable = Button(this).apply {
            text = "Ativar nas Configurações"
            // A transparent background makes this a less prominent second option than btnSelect.
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener {
                startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }
        }
        layout.addView(btnEnable)

        // --- CAMPO DE TESTE ---
        val testBox = EditText(this).apply {
            hint = "CLIQUE AQUI PARA TESTAR"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            setBackgroundColor(Color.parseColor("#333333"))
            setPadding(30, 30, 30, 30)
            gravity = Gravity.CENTER
            // Força o foco
            requestFocus()
        }
        layout.addView(testBox)

        setContentView(layout)
    }

}
