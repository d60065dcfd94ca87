/*
 * Turns HTTP requests from a browser on the local network into key presses and text for whatever
 * editor this input method is bound to. The companion object keeps the live service instance,
 * which onCreate sets and onDestroy clears, and one NanoHTTPD server that startServer and
 * stopServer manage. The server answers /type by checking the token and posting the key to the
 * main thread. There, processKey turns it into key events or committed text on
 * currentInputConnection. Other paths return two bundled assets or a remote-control page whose
 * script makes those /type calls.
 */
package com.example.tecladonumricodigitalkaraokebox

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputConnection
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.security.SecureRandom

/**
 * Keys reach an app only while this input method is the selected keyboard and an editor is
 * attached, because all injection goes through currentInputConnection. The HTTP server lives in
 * the companion, and neither onCreate nor onDestroy starts or stops it.
 */
class WifiKeyboardService : InputMethodService() {

    /**
     * The service runs on the main thread and serve runs on NanoHTTPD request threads, and both
     * use this state, so work that touches the editor crosses threads through uiHandler.
     */
    companion object {
        /**
         * The web server reaches the keyboard through this. It is null before the service is
         * created and after it is destroyed, and then a key posted from /type is dropped by the
         * safe call in serve.
         */
        var currentInstance: WifiKeyboardService? = null
        /**
         * Listening port for the embedded server, passed to a new WebServer on each successful
         * startServer call.
         */
        const val PORT = 8080
        /**
         * Main-looper handler. serve runs on a worker thread, so processKey is posted here and its
         * InputConnection calls happen on the main thread, one after another in the order the
         * posts were made.
         */
        val uiHandler = Handler(Looper.getMainLooper())
        /**
         * At most one server per process. If start fails, the reference stays set but not alive,
         * which lets the next startServer replace it.
         */
        private var webServer: WebServer? = null
        // Shown only in the URL and QR code on the box's screen; /type types nothing without it
        val token: String = "%016x".format(SecureRandom().nextLong())

        fun startServer(context: Context) {
            // Returns early only when a server exists and is still alive. Repeat calls are
            // therefore harmless, while a server that stopped or failed to bind is replaced by a
            // new one.
            if (webServer != null && webServer!!.isAlive()) return
            // start opens the listening socket and throws IOException if the port cannot be bound,
            // for example when another process already holds it. The error is printed and not
            // rethrown, so the server stays down until the next startServer call.
            try {
                webServer = WebServer(PORT)
                webServer?.start()
            } catch (e: IOException) { e.printStackTrace() }
        }

        fun stopServer() {
            // stop closes the listening socket. Clearing the reference afterwards makes the next
            // startServer build a fresh server instead of finding a stopped one. With no server,
            // both lines do nothing.
            webServer?.stop()
            webServer = null
        }

        /**
         * The address comes from WifiManager alone, so it reflects the Wi-Fi connection and
         * nothing else.
         */
        fun getIpAddress(context: Context): String {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // connectionInfo reports the IPv4 address as a 32-bit int, or 0 when the Wi-Fi
            // connection has no address.
            val ipAddress = wifiManager.connectionInfo.ipAddress
            if (ipAddress == 0) return "127.0.0.1"
            // The address is stored with the first octet in the lowest byte
            return String.format("%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registers this instance so requests handled on the web server's threads can reach the
        // live keyboard.
        currentInstance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared reference only if it still points here, so a newer instance created
        // before this one is destroyed keeps receiving keys.
        if (currentInstance == this) currentInstance = null
    }

    override fun onCreateInputView(): View {
        // A plain View with no content, so the keyboard draws no keys of its own and all input
        // arrives from the web page.
        return View(this)
    }

    /**
     * Called on the main thread through uiHandler. When no editor is attached,
     * currentInputConnection is null and the key is dropped without effect.
     */
    fun processKey(key: String) {
        val ic = currentInputConnection ?: return
        // Named keys become key events. VOL+/VOLUP, VOL-/VOLDOWN and BACK/BACKBTN are aliases for
        // the same codes, and single digits go as keycodes rather than text. Anything else is
        // committed verbatim with the cursor placed after it. For example, "abc" inserts abc, "12"
        // is not a key name and goes in as text, and matching is case-sensitive, so "ok" is typed
        // as text too. An empty key commits nothing.
        when (key) {
            "0" -> pressKey(ic, KeyEvent.KEYCODE_0)
            "1" -> pressKey(ic, KeyEvent.KEYCODE_1)
            "2" -> pressKey(ic, KeyEvent.KEYCODE_2)
            "3" -> pressKey(ic, KeyEvent.KEYCODE_3)
            "4" -> pressKey(ic, KeyEvent.KEYCODE_4)
            "5" -> pressKey(ic, KeyEvent.KEYCODE_5)
            "6" -> pressKey(ic, KeyEvent.KEYCODE_6)
            "7" -> pressKey(ic, KeyEvent.KEYCODE_7)
            "8" -> pressKey(ic, KeyEvent.KEYCODE_8)
            "9" -> pressKey(ic, KeyEvent.KEYCODE_9)
            "UP" -> pressKey(ic, KeyEvent.KEYCODE_DPAD_UP)
            "DOWN" -> pressKey(ic, KeyEvent.KEYCODE_DPAD_DOWN)
            "LEFT" -> pressKey(ic, KeyEvent.KEYCODE_DPAD_LEFT)
            "RIGHT" -> pressKey(ic, KeyEvent.KEYCODE_DPAD_RIGHT)
            "OK" -> pressKey(ic, KeyEvent.KEYCODE_DPAD_CENTER)
            "MENU" -> pressKey(ic, KeyEvent.KEYCODE_MENU)
            "BACK" -> pressKey(ic, KeyEvent.KEYCODE_BACK)
            "VOL+" -> pressKey(ic, KeyEvent.KEYCODE_VOLUME_UP)
            "VOL-" -> pressKey(ic, KeyEvent.KEYCODE_VOLUME_DOWN)
            "VOLUP" -> pressKey(ic, KeyEvent.KEYCODE_VOLUME_UP)
            "VOLDOWN" -> pressKey(ic, KeyEvent.KEYCODE_VOLUME_DOWN)
            "BACKBTN" -> pressKey(ic, KeyEvent.KEYCODE_BACK)
            "CANTAR" -> pressKey(ic, KeyEvent.KEYCODE_ENTER)
            "DEL" -> pressKey(ic, KeyEvent.KEYCODE_DEL)
            else -> ic.commitText(key, 1)
        }
    }

    // Sends a full key press (down followed by up)
    private fun pressKey(ic: InputConnection, code: Int) {
        // Down is sent before up with no delay between them, so the target sees one complete press
        // even when it reacts on release.
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * A nested class rather than an inner one: it reaches the service only through the companion's
     * currentInstance. serve is called on NanoHTTPD's request threads, never on the main thread.
     */
    class WebServer(port: Int) : NanoHTTPD(port) {
        /**
         * Routes on the exact path. Any path not listed, and /type without a key, gets the HTML
         * page, so opening the server's root address shows the remote.
         */
        override fun serve(session: IHTTPSession): Response {
            // uri holds the path without the query string, so /type?key=1&token=x matches "/type".
            val uri = session.uri
            // parms holds one value per parameter name, already URL-decoded by NanoHTTPD.
            val params = session.parms

            // Both asset routes read through currentInstance, so they require that the service has
            // been created.
            if (uri == "/logo.png") {
                return try {
                    val stream = currentInstance!!.assets.open("logo.png")
                    // Streams the asset with chunked encoding because its length is not known up
                    // front.
                    newChunkedResponse(Response.Status.OK, "image/png", stream)
                } catch (e: IOException) {
                    // A missing asset throws IOException, and the client gets a plain "Erro" body
                    // with status 200 and the default HTML type.
                    newFixedLengthResponse("Erro")
                }
            }
            else if (uri == "/musicas.txt") {
                return try {
                    val stream = currentInstance!!.assets.open("musicas.txt")
                    // Declared ISO-8859-1 to match the TextDecoder the page uses for this file.
                    // The bytes are passed through unchanged, and a read failure answers "Erro" as
                    // with the logo.
                    newChunkedResponse(Response.Status.OK, "text/plain; charset=ISO-8859-1", stream)
                } catch (e: IOException) {
                    newFixedLengthResponse("Erro")
                }
            }
            else if (uri == "/type") {
                val key = params["key"]
                // Without a key parameter the request falls through to the HTML page instead of
                // being refused.
                if (key != null) {
                    // A missing or different token gets 403 before anything is posted. Example:
                    // /type?key=5&token=<token> types 5, while /type?key=5 alone is refused.
                    if (params["token"] != token) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Erro")
                    // NanoHTTPD has already decoded the query; decoding it again would turn "+" into a space
                    uiHandler.post { currentInstance?.processKey(key) }
                    // The OK reply goes out as soon as the key is posted, before processKey runs,
                    // so it confirms receipt rather than delivery into the editor.
                    val resp = newFixedLengthResponse("OK")
                    // The wildcard CORS header lets scripts on other origins read this reply. Only
                    // the successful /type response carries it.
                    resp.addHeader("Access-Control-Allow-Origin", "*")
                    return resp
                }
            }

            // Fallback for every other request, including the root path the phone opens first.
            return newFixedLengthResponse(getHtmlPage())
        }

        /**
         * Builds the remote-control page. Every button calls s(k), which plays a short tone
         * falling from 600 Hz to 100 Hz, vibrates for 20 ms where supported, and fetches /type.
         * The key is URL-encoded and the token is copied from the page's own query string, so keys
         * work only when the page was opened with the token in its address. Fetch failures are
         * swallowed and nothing waits for the reply. The last-code box restarts its flash by
         * removing the class, reading offsetWidth to force a reflow, then adding it back.
         */
        private fun getHtmlPage(): String {
            // The catalog fetches /musicas.txt, reloading on each open while the list is empty,
            // decodes it as ISO-8859-1 and splits it on "***". It skips blocks under 5 characters
            // and those with no code from [digits] or Arquivo=. Artista= and Musica= are optional.
            // Search needs at least 2 characters, matches a lowercase code-artist-title string,
            // and shows at most 50 entries. Confirming queues each character of the code, then
            // CANTAR. For code 1234 that sends 1,2,3,4,CANTAR about 600 ms apart, while an overlay
            // blocks taps until the queue empties.
            return """
<!DOCTYPE html>
<html lang="pt-br">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
    <title>Karaoke</title>
    <style>
        * { box-sizing: border-box; -webkit-tap-highlight-color: transparent; user-select: none; touch-action: manipulation; }
        html, body { height: 100%; width: 100%; margin: 0; padding: 0; overflow: hidden; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif; background: radial-gradient(circle at top, #3b0077 0%, transparent 55%), radial-gradient(circle at bottom, #ff00c8 0%, transparent 55%), linear-gradient(135deg, #05000a 0%, #070019 40%, #020008 100%); color: #f5f5ff; display: flex; justify-content: center; align-items: center; }
        .remote-container { width: 96%; height: 96%; max-width: 380px; max-height: 720px; display: flex; flex-direction: column; padding: 12px; border-radius: 24px; background: linear-gradient(145deg, rgba(9, 2, 25, 0.96), rgba(3, 0, 15, 0.98)); border: 1px solid rgba(255, 255, 255, 0.10); box-shadow: 0 0 25px rgba(0, 0, 0, 0.9), 0 0 35px rgba(178, 0, 255, 0.45); position: relative; overflow: hidden; }
        .remote-container::before { content: ""; position: absolute; inset: -2px; border-radius: inherit; background: linear-gradient(135deg, #ff00c8, #7d3cff, #00e5ff); opacity: 0.17; z-index: -1; filter: blur(6px); }
        .header { flex: 0 0 auto; display: flex; align-items: center; justify-content: space-between; margin-bottom: 8px; }
        .logo-wrap { display: flex; align-items: center; gap: 8px; }
        .logo { height: 40px; width: auto; filter: drop-shadow(0 0 3px rgba(255,255,255,0.6)); }
        .app-title { font-size: 16px; font-weight: 700; letter-spacing: 0.08em; text-transform: uppercase; color: #ffffff; }
        .app-subtitle { font-size: 11px; text-transform: uppercase; letter-spacing: 0.16em; color: #b6b6ff; opacity: 0.9; }
        .status-pill { padding: 4px 10px; border-radius: 999px; font-size: 10px; text-transform: uppercase; background: rgba(0, 229, 255, 0.12); border: 1px solid rgba(0, 229, 255, 0.6); display: inline-flex; align-items: center; gap: 6px; color: #e0faff; }
        .status-dot { width: 6px; height: 6px; border-radius: 50%; background: #00ff9d; box-shadow: 0 0 6px #00ff9d; }
        
        .row-menu { display: grid; grid-template-columns: repeat(4, 1fr); gap: 8px; margin-bottom: 10px; }
        .row-dpad { flex: 0 0 auto; display: grid; grid-template-columns: 1fr 1fr 1fr; grid-template-rows: 1fr 1fr 1fr; gap: 6px; margin-bottom: 8px; padding: 8px 12px; border-radius: 18px; background: radial-gradient(circle at center, rgba(82, 45, 139, 0.35) 0%, rgba(5, 2, 20, 0.9) 70%); border: 1px solid rgba(132, 94, 247, 0.38); }
        .btn-catalog-wrapper { margin-top: 2px; margin-bottom: 6px; }
        .btn-catalog { width: 100%; background: linear-gradient(to right, #0984e3, #00b894); box-shadow: 0 5px 0 #005f4b; text-transform: uppercase; letter-spacing: 1px; font-size: 14px; }
        .btn-catalog:active { box-shadow: 0 0 0; top: 3px; }

        .code-display{
            flex: 0 0 auto;
            margin: 4px 0 8px;
            padding: 8px 10px;
            border-radius: 12px;
            background: radial-gradient(circle at top left, rgba(0,255,157,0.12), transparent 55%), 
                        linear-gradient(135deg, rgba(10,10,30,0.9), rgba(15,0,35,0.95));
            border: 1px solid rgba(0, 255, 157, 0.4);
            display: flex;
            justify-content: space-between;
            align-items: baseline;
            gap: 8px;
            box-shadow: 0 0 14px rgba(0,0,0,.6);
        }
        .code-label{
            font-size: 10px;
            text-transform: uppercase;
            letter-spacing: 0.14em;
            color: #9affd4;
            opacity: .9;
        }
        .code-value{
            font-family: "Courier New", monospace;
            font-size: 22px;
            letter-spacing: 0.32em;
            color: #00ff9d;
            text-shadow: 0 0 10px rgba(0,255,157,.9);
        }
        .code-display.flash{
            animation: codeFlash 0.55s ease-out 0s 1;
        }
        @keyframes codeFlash{
            0%{ box-shadow: 0 0 14px rgba(0,255,157,.6); }
            50%{ box-shadow: 0 0 26px rgba(255,255,255,1); }
            100%{ box-shadow: 0 0 14px rgba(0,255,157,.5); }
        }

        .row-numpad { flex: 1; display: grid; grid-template-columns: repeat(3, 1fr); gap: 8px; }
        
        button { position: relative; border: none; border-radius: 14px; color: #ffffff; font-weight: 600; font-size: 15px; cursor: pointer; display: flex; align-items: center; justify-content: center; padding: 10px 8px; transition: transform 0.04s, box-shadow 0.04s, filter 0.04s; outline: none; box-shadow: 0 5px 0 rgba(0,0,0,0.85); top: 0; }
        button:active { transform: translateY(3px); box-shadow: 0 2px 0 rgba(0,0,0,0.9); filter: brightness(1.05); }

        .row-numpad button.btn-gray{
            font-size: 28px;
            font-weight: 900;
            letter-spacing: 1px;
            text-shadow: 0 0 8px rgba(0,0,0,.8);
            height: 56px;
            min-height: 56px;
        }
        
        .btn-gray { background: linear-gradient(145deg, #303547, #151824); border: 1px solid rgba(255,255,255,0.06); }
        .btn-purple { background: radial-gradient(circle at 0% 0%, #ff7bff 0%, #8e44ad 40%, #3a0f63 100%); border: 1px solid rgba(255, 153, 255, 0.7); font-size: 12px; text-transform: uppercase; }
        .btn-green { background: linear-gradient(145deg, #00b894, #00996f); border: 1px solid rgba(0, 255, 197, 0.7); }
        .btn-red { background: linear-gradient(145deg, #ff4b4b, #b31217); border: 1px solid rgba(255, 158, 158, 0.8); }
        .btn-blue { background: linear-gradient(145deg, #2980b9, #1b4f72); border: 1px solid rgba(144, 210, 255, 0.7); box-shadow: 0 5px 0 rgba(0,50,120,.9), 0 0 12px rgba(0,170,255,.7); }
        .btn-neon { background: radial-gradient(circle at 10% 0%, #ffe600 0%, #ff00c8 30%, #5b16ff 80%); border: 1px solid rgba(255, 255, 255, 0.9); color: #ffffff; text-shadow: 0 0 8px rgba(0,0,0,0.7); box-shadow: 0 5px 0 rgba(37, 0, 80, 0.9), 0 0 20px rgba(255, 0, 200, 0.9); }
        .btn-neon:active { box-shadow: 0 2px 0 rgba(37, 0, 80, 0.95), 0 0 10px rgba(255, 0, 200, 0.9); }

        button.auto-active {
            transform: translateY(3px) !important;
            box-shadow: 0 2px 0 rgba(0,0,0,0.9) !important;
            background: #ffffff !important; 
            color: #000 !important;
            filter: brightness(1.5) !important;
            border: 2px solid #00ff9d !important;
        }

        .cantar-anim {
            animation: cantarPulse 0.7s ease-out 0s 2;
        }

        @keyframes cantarPulse {
            0% {
                transform: translateY(3px) scale(1);
                box-shadow:
                    0 2px 0 rgba(37, 0, 80, 0.95),
                    0 0 10px rgba(255, 0, 200, 0.9);
            }
            50% {
                transform: translateY(1px) scale(1.12);
                box-shadow:
                    0 0 0 rgba(37, 0, 80, 0.95),
                    0 0 26px rgba(255, 255, 255, 1);
                filter: brightness(1.35);
            }
            100% {
                transform: translateY(3px) scale(1);
                box-shadow:
                    0 2px 0 rgba(37, 0, 80, 0.95),
                    0 0 12px rgba(255, 0, 200, 0.9);
            }
        }

        .empty { background: transparent; box-shadow: none; pointer-events: none; }
        .btn-ok { border-radius: 999px; width: 62px; height: 62px; justify-self: center; align-self: center; background: radial-gradient(circle at 30% 0%, #ffffff 0%, #ff9bff 12%, #8e44ad 45%, #240046 100%); border: 1px solid rgba(255, 255, 255, 0.75); box-shadow: 0 5px 0 rgba(22, 2, 39, 0.95), 0 0 12px rgba(255, 170, 255, 0.9); }
        .btn-ok:active { box-shadow: 0 2px 0 rgba(22, 2, 39, 0.98), 0 0 8px rgba(255, 170, 255, 1); }
        .dpad-arrow { font-size: 18px; }
        .footer { flex: 0 0 auto; display: flex; justify-content: center; align-items: center; margin-top: 8px; font-size: 10px; color: #c7c7ff; opacity: 0.9; letter-spacing: 0.09em; text-transform: uppercase; }
        .footer-dot { width: 6px; height: 6px; border-radius: 50%; background: #ff00c8; margin-right: 6px; box-shadow: 0 0 8px #ff00c8; }

        .btn-pular-dpad{
            font-size: 18px;
            font-weight: 800;
            flex-direction: column;
        }
        .btn-pular-dpad .sub{
            font-size: 9px;
            letter-spacing: 1px;
            opacity: .9;
            text-transform: uppercase;
        }

        .catalog-overlay { position: absolute; top: 0; left: 0; width: 100%; height: 100%; background: rgba(10, 5, 20, 0.98); z-index: 1000; display: none; flex-direction: column; padding: 15px; animation: slideUp 0.3s ease-out; }
        @keyframes slideUp { from { transform: translateY(100%); } to { transform: translateY(0); } }
        .catalog-header { display: flex; justify-content: space-between; align-items: center; margin-bottom: 10px; }
        .search-bar { width: 100%; padding: 12px; border-radius: 8px; border: 1px solid #7d3cff; background: #220033; color: white; margin-bottom: 10px; font-size: 16px; }
        .song-list { flex: 1; overflow-y: auto; display: flex; flex-direction: column; gap: 8px; }
        .song-item { background: rgba(255,255,255,0.05); padding: 12px; border-radius: 10px; border-left: 3px solid #ff00c8; cursor: pointer; }
        .song-item:active { background: rgba(255,0,200,0.2); }
        .s-code { color: #00e5ff; font-weight: bold; font-size: 14px; }
        .s-name { font-weight: bold; font-size: 15px; margin-top: 2px; color: white; }
        .s-artist { color: #b6b6ff; font-size: 12px; text-transform: uppercase; }

        .confirm-modal { position: absolute; bottom: 0; left: 0; width: 100%; background: #1a0033; border-top: 2px solid #ff00c8; padding: 20px; display: none; flex-direction: column; gap: 10px; animation: slideUp 0.2s; box-shadow: 0 -10px 30px #000; }
        .btn-action-cantar { background: #00ff9d; color: black; font-weight: 800; width: 100%; height: 45px; text-transform: uppercase; box-shadow: 0 5px 0 #008f58; }
        .btn-action-cantar:active { box-shadow: 0 0 0; top: 3px; }

        .screen-lock { position:absolute; top:0; left:0; width:100%; height:100%; z-index:5000; display:none; }
    </style>
</head>
<body>
    <div class="remote-container">
        <div id="screenLock" class="screen-lock"></div>

        <div class="header">
            <div class="logo-wrap">
                <img src="/logo.png" alt="KaraokeBox" class="logo">
                <div>
                    <div class="app-title">KaraokeBox</div>
                    <div class="app-subtitle">Controle remoto</div>
                </div>
            </div>
            <div class="status-pill"><span class="status-dot"></span><span>Online</span></div>
        </div>

        <div class="row-menu">
            <button class="btn-purple" onclick="s('VOLDOWN')">VOL-</button>
            <button class="btn-purple" onclick="s('MENU')">MENU</button>
            <button class="btn-purple" onclick="s('BACKBTN')">VOLTAR</button>
            <button class="btn-purple" onclick="s('VOLUP')">VOL+</button>
        </div>

        <div class="row-dpad">
            <div class="empty"></div>
            <button class="btn-gray" onclick="s('UP')"><span class="dpad-arrow">▲</span></button>
            <div class="empty"></div>
            
            <button class="btn-gray" onclick="s('LEFT')"><span class="dpad-arrow">◀</span></button>
            <button class="btn-green btn-ok" onclick="s('OK')">OK</button>
            <button class="btn-blue btn-pular-dpad" data-key="RIGHT" onclick="s('RIGHT')">
                ⏩
                <span class="sub">PULAR</span>
            </button>
            
            <div class="empty"></div>
            <button class="btn-gray" onclick="s('DOWN')"><span class="dpad-arrow">▼</span></button>
            <div class="empty"></div>
        </div>

        <div class="btn-catalog-wrapper">
            <button class="btn-catalog" onclick="openCatalog()">📂 LISTA DE MÚSICAS</button>
        </div>

        <div class="code-display">
            <div class="code-label">Último código enviado</div>
            <div id="lastCodeDisplay" class="code-value">----</div>
        </div>

        <div class="row-numpad">
            <button class="btn-gray" data-key="1" onclick="s('1')">1</button>
            <button class="btn-gray" data-key="2" onclick="s('2')">2</button>
            <button class="btn-gray" data-key="3" onclick="s('3')">3</button>
            
            <button class="btn-gray" data-key="4" onclick="s('4')">4</button>
            <button class="btn-gray" data-key="5" onclick="s('5')">5</button>
            <button class="btn-gray" data-key="6" onclick="s('6')">6</button>
            
            <button class="btn-gray" data-key="7" onclick="s('7')">7</button>
            <button class="btn-gray" data-key="8" onclick="s('8')">8</button>
            <button class="btn-gray" data-key="9" onclick="s('9')">9</button>
            
            <button class="btn-red" onclick="s('DEL')">⌫</button>
            <button class="btn-gray" data-key="0" onclick="s('0')">0</button>
            
            <button class="btn-neon" data-key="CANTAR" onclick="s('CANTAR')">🎤 CANTAR</button>
        </div>

        <div class="footer"><div class="footer-dot"></div><span>KaraokeBox • Ready to Sing</span></div>

        <div id="catalogOverlay" class="catalog-overlay">
            <div class="catalog-header">
                <span style="color:#00ff9d; font-weight:bold; font-size:18px;">LISTA DE MÚSICAS</span>
                <button class="btn-red" style="width:35px; height:35px; border-radius:50%;" onclick="closeCatalog()">✕</button>
            </div>
            <input type="text" id="searchInput" class="search-bar" placeholder="Pesquisar cantor ou música..." onkeyup="filterSongs()">
            <div id="songList" class="song-list"><div style="text-align:center; color:#888; margin-top:30px">Toque para carregar...</div></div>
            
            <div id="confirmPanel" class="confirm-modal">
                <div style="text-align:center; color:#ccc; font-size:12px">CONFIRMAR MÚSICA:</div>
                <div id="selectedSongName" style="text-align:center; color:#fff; font-weight:bold; font-size:16px; margin-bottom:10px;">...</div>
                <div style="display:flex; gap:10px;">
                    <button class="btn-red" style="flex:1" onclick="closeConfirm()">CANCELAR</button>
                    <button class="btn-action-cantar" style="flex:2" onclick="startQueue()">🎤 CANTAR</button>
                </div>
            </div>
        </div>
    </div>

    <script>
        var audioCtx = new (window.AudioContext || window.webkitAudioContext)();
        var allSongs = [];
        var selectedCode = "";
        var queue = [];
        var lastCodeSent = "";

        function playSound() {
            if (audioCtx.state === 'suspended') audioCtx.resume();
            var osc = audioCtx.createOscillator();
            var gain = audioCtx.createGain();
            osc.type = 'sine';
            osc.frequency.setValueAtTime(600, audioCtx.currentTime);
            osc.frequency.exponentialRampToValueAtTime(100, audioCtx.currentTime + 0.15);
            gain.gain.setValueAtTime(0.1, audioCtx.currentTime);
            gain.gain.exponentialRampToValueAtTime(0.01, audioCtx.currentTime + 0.1);
            osc.connect(gain);
            gain.connect(audioCtx.destination);
            osc.start();
            osc.stop(audioCtx.currentTime + 0.15);
        }

        function s(k) { 
            playSound();
            if (navigator.vibrate) navigator.vibrate(20);
            fetch('/type?key=' + encodeURIComponent(k) + '&token=' + new URLSearchParams(location.search).get('token')).catch(function(){});
        }

        function updateLastCodeDisplay() {
            var el = document.getElementById('lastCodeDisplay');
            if (!el) return;
            el.textContent = (lastCodeSent && lastCodeSent.trim() !== "") ? lastCodeSent : "----";

            var box = document.querySelector('.code-display');
            if (box) {
                box.classList.remove('flash');
                void box.offsetWidth;
                box.classList.add('flash');
            }
        }

        function startQueue() {
            if (!selectedCode) return;

            var code = selectedCode;

            lastCodeSent = code;
            updateLastCodeDisplay();

            closeCatalog();

            document.getElementById('screenLock').style.display = 'block';

            var chars = code.split('');
            queue = [];
            for (var i = 0; i < chars.length; i++) {
                queue.push(chars[i]);
            }
            queue.push('CANTAR');

            processNext();
        }

        function processNext() {
            if (queue.length === 0) {
                document.getElementById('screenLock').style.display = 'none';
                return;
            }

            var cmd = queue.shift();
            var btn = document.querySelector('button[data-key="' + cmd + '"]');

            if (btn) {
                btn.classList.add('auto-active');
                if (cmd === 'CANTAR') {
                    btn.classList.add('cantar-anim');
                }
            }

            s(cmd);

            setTimeout(function() {
                if (btn) {
                    btn.classList.remove('auto-active');
                    btn.classList.remove('cantar-anim');
                }
                setTimeout(processNext, 400);
            }, 200);
        }

        function openCatalog() {
            document.getElementById('catalogOverlay').style.display = 'flex';
            if (allSongs.length === 0) loadSongs();
        }
        function closeCatalog() {
            document.getElementById('catalogOverlay').style.display = 'none';
            closeConfirm();
        }

        function loadSongs() {
            document.getElementById('songList').innerHTML = '<div style="text-align:center;color:#888;margin-top:30px">Lendo arquivo...</div>';
            fetch('/musicas.txt')
                .then(function(r) { return r.arrayBuffer(); })
                .then(function(b) { return new TextDecoder('iso-8859-1').decode(b); })
                .then(function(text) {
                    allSongs = [];
                    var blocks = text.split('***');
                    for (var i = 0; i < blocks.length; i++) {
                        var block = blocks[i].trim();
                        if (block.length < 5) continue;
                        
                        var codeMatch = block.match(/\[(\d+)\]/);
                        if (!codeMatch) codeMatch = block.match(/Arquivo=\s*(\d+)/);
                        
                        var artistMatch = block.match(/Artista=\s*(.*)/);
                        var songMatch = block.match(/Musica=\s*(.*)/);

                        if (codeMatch) {
                            var code = codeMatch[1];
                            var artist = artistMatch ? artistMatch[1].trim() : "";
                            var song = songMatch ? songMatch[1].trim() : "";
                            allSongs.push({
                                c: code,
                                a: artist,
                                s: song,
                                f: (code + " " + artist + " " + song).toLowerCase()
                            });
                        }
                    }
                    renderSongs(allSongs.slice(0, 50));
                })
                .catch(function() {
                    document.getElementById('songList').innerHTML = 'Erro ao ler musicas.txt';
                });
        }

        function renderSongs(list) {
            var container = document.getElementById('songList');
            container.innerHTML = '';
            if (list.length === 0) {
                container.innerHTML = '<div style="text-align:center;color:#666">Nada encontrado</div>';
                return;
            }
            for (var i = 0; i < list.length; i++) {
                (function(item) {
                    var div = document.createElement('div');
                    div.className = 'song-item';
                    div.onclick = function() { showConfirm(item); };
                    div.innerHTML =
                        '<div class="s-code">COD: ' + item.c + '</div>' +
                        '<div class="s-name">' + item.s + '</div>' +
                        '<div class="s-artist">' + item.a + '</div>';
                    container.appendChild(div);
                })(list[i]);
            }
        }

        function filterSongs() {
            var term = document.getElementById('searchInput').value.toLowerCase();
            if (term.length < 2) {
                renderSongs(allSongs.slice(0, 50));
                return;
            }
            var filtered = allSongs
                .filter(function(x) { return x.f.indexOf(term) !== -1; })
                .slice(0, 50);
            renderSongs(filtered);
        }

        function showConfirm(item) {
            selectedCode = item.c;
            document.getElementById('selectedSongName').innerText = item.a + ' - ' + item.s;
            document.getElementById('confirmPanel').style.display = 'flex';
        }
        function closeConfirm() {
            document.getElementById('confirmPanel').style.display = 'none';
            selectedCode = "";
        }

        updateLastCodeDisplay();
    </script>
</body>
</html>
            """.trimIndent()
        }
    }
}
