/*
 * Hosts the main settings screen for spoken call and WhatsApp alerts and walks the user through
 * setup before the switches are usable. onCreate first diverts to ActivityPermissions when
 * permissions are missing. Otherwise it starts an update check and branches on
 * config.blockOldVersion: either a blocking update dialog, or a chain that checks the
 * accessibility service, then the speech engine, and finally binds the switches to Config. Request
 * code 1 ties the return from system accessibility settings back into that chain. The tts field is
 * created during the engine check and released in onDestroy.
 */
package com.rentarex.teligando

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

class MainActivity : AppCompatActivity(),
    TextToSpeech.OnInitListener {
    /**
     * A new Config is built on every read, so each switch read or write goes through a fresh
     * instance and the activity keeps no copy of the settings.
     */
    private val config: Config
        get() = Config(this)

    private val helper: Helper
        get() = Helper(this)

    /**
     * Each read builds a new Fancy over the same dialog views of activity_main.
     */
    private val fancy: Fancy
        get() = Fancy(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        val permissionRequired = ActivityPermissions.PermissionRequired(this)
        // Returns before setContentView, so no views are looked up on this path; this activity is
        // not finished and stays beneath ActivityPermissions.
        if (!permissionRequired.ready()) {
            startActivity(Intent(applicationContext, ActivityPermissions::class.java))
            return
        }
        setContentView(R.layout.activity_main)
        // execute() returns straight away, and the blockOldVersion check below runs without
        // waiting for this update check.
        helper.CheckUpdate().execute()
        // When the old-version flag is set, only the update dialog appears: no accessibility or
        // engine check runs and the switches are never bound.
        if (config.blockOldVersion) {
            showOldVersionAlert()
        } else {
            checkAccessibilityService()
            updateSwitchState()
        }
    }

    /**
     * The checked states are set before addButtonEvents attaches any listener, so filling in the
     * initial values does not write them back into Config.
     */
    private fun updateSwitchState() {
        findViewById<Switch>(R.id.switchTalkPhoneCall).isChecked = config.talkNewCallReceiver
        findViewById<Switch>(R.id.switchTalkWhatsAppMessageTitle).isChecked =
            config.readWhatsAppTitleMessage
        findViewById<Switch>(R.id.switchTalkWhatsAppMessageContent).isChecked =
            config.readWhatsAppContentMessage
        findViewById<Switch>(R.id.switchTalkWhatsAppLongMessage).isChecked =
            config.readWhatsAppLongMessage
        findViewById<Switch>(R.id.switchTalkWhatsAppGroupsMessage).isChecked =
            config.readWhatsAppGroupMessages
        addButtonEvents()
    }

    /**
     * Each switch writes its new boolean directly into the matching Config property, so a change
     * takes effect on toggle with no save step.
     */
    private fun addButtonEvents() {
        findViewById<Switch>(R.id.switchTalkPhoneCall).setOnCheckedChangeListener { _, b ->
            config.talkNewCallReceiver = b
        }
        findViewById<Switch>(R.id.switchTalkWhatsAppMessageTitle).setOnCheckedChangeListener { _, b ->
            config.readWhatsAppTitleMessage = b
        }
        findViewById<Switch>(R.id.switchTalkWhatsAppMessageContent).setOnCheckedChangeListener { _, b ->
            config.readWhatsAppContentMessage = b
        }
        findViewById<Switch>(R.id.switchTalkWhatsAppLongMessage).setOnCheckedChangeListener { _, b ->
            config.readWhatsAppLongMessage = b
        }
        findViewById<Switch>(R.id.switchTalkWhatsAppGroupsMessage).setOnCheckedChangeListener { _, b ->
            config.readWhatsAppGroupMessages = b
        }
        // startActivity throws when no app can handle ACTION_VIEW; the catch turns that into a
        // toast instead of a crash.
        findViewById<LinearLayout>(R.id.bntForunSupport).setOnClickListener {
            try {
                val myIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/#/appInfo/decd6b1fa7"))
                startActivity(myIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    applicationContext,
                    "Instale um navegador para usar essa função!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        findViewById<LinearLayout>(R.id.bntOpenAds).setOnClickListener {
            try {
                // The button listener is set before the dialog is configured and locked; only this
                // button calls unLocked before hide, so it is the way out of the dialog.
                fancy.buttonRight.setOnClickListener {
                    fancy.unLocked().hide()
                }
                fancy
                    .text("Estamos felizes que está gostando do aplicativo! \r\n\r\nExiste duas maneiras de ajudar \r\n\r\n1) Compartilhando o aplicativo com seus amigos \r\n\r\n2) Se deseja fazer uma doação em dinheiro, entre em contato pelo e-mail contact@company.example \r\n\r\nAGRADECEMOS DE CORAÇÃO.")
                    .buttonRight("OK")
                    .setDrawable(
                        R.drawable.ic_heart,
                        100
                    )
                    .fadeIn()
                    .bounce()
                    .locked()
            } catch (e: Exception) {
                // If building the dialog throws, it is hidden so it does not stay on screen
                // half-configured.
                fancy
                    .hide()
            }
        }
        // Shows troubleshooting steps in the same locked dialog pattern; a failure is reported
        // with a toast rather than by hiding the dialog.
        findViewById<LinearLayout>(R.id.bntRentarexPromo).setOnClickListener {
            try {
                fancy.buttonRight.setOnClickListener {
                    fancy.unLocked().hide()
                }
                fancy
                    .buttonRight("Entendi")
                    .text("1 - Verificar se você não silenciou as notificações do Whats App.\r\n\r\n2 - Verificar se o volume das notificações não está baixo. \r\n\r\n3 - Verificar se instalou algum outro aplicativo recentemente, talvez o novo aplicativo está interferindo no funcionamento.\r\n\r\nSe mesmo assim o aplicativo não estiver funcionado, desinstale o aplicativo (Te Ligando), reinicie seu dispositivo e instale novamente.")
                    .setDrawable(
                        R.drawable.ic_info,
                        50
                    )
                    .fadeIn()
                    .locked()
            } catch (e: Exception) {
                Toast.makeText(
                    applicationContext,
                    "Instale um navegador para usar essa função!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Stays null until checkBestSpeakEngine runs, which happens only after the accessibility
     * service is enabled; onInit is empty, so the instance is used only to list installed engines
     * and is released by stopTTS.
     */
    private var tts: TextToSpeech? = null

    // Offers to install the Google speech engine when it is not present
    private fun checkBestSpeakEngine() {
        // The engine list is read straight after construction, without waiting for onInit. If any
        // entry is named com.google.android.tts the flag becomes true and no dialog appears; an
        // empty or null list leaves it false and the install dialog is shown.
        tts = TextToSpeech(this, this)
        var hasGoogleEngine = false
        val values = tts?.engines
        if (tts != null && values != null) {
            for (engine in values) {
                if (engine.name == "com.google.android.tts") {
                    hasGoogleEngine = true
                }
            }
        }
        if (!hasGoogleEngine) {
            // The intent is started from applicationContext, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required; the activity then finishes.
            fancy.buttonRight.setOnClickListener {
                fancy.unLocked().hide()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")
                applicationContext.startActivity(intent)
                finish()
            }
            fancy
                .buttonRight("INSTALAR")
                .text("Seu dispositivo não possui mecanismo (Síntese de voz Google) deseja baixar?")
                .setDrawable(
                    R.drawable.ic_playstore
                )
                .fadeIn()
                .locked()
        }
    }

    /**
     * Returning from the settings opened with request code 1 re-runs the check. The dialog
     * reappears until the service is enabled, and then the engine check runs; other request codes
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> checkAccessibilityService()
        }
    }

    private fun startAccessibilitySettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        startActivityForResult(intent, 1)
    }

    private fun checkAccessibilityService() {
        // The early return delays the engine check until the service is on, so the two dialogs
        // never appear together.
        if (!helper.isAppOwnerAccessibilityService) {
            fancy.buttonRight.setOnClickListener {
                fancy.unLocked().hide()
                startAccessibilitySettings()
            }
            fancy
                .buttonRight("ATIVAR")
                .text("Para o aplicativo funcionar corretamente é preciso ativar o serviço de acessibilidade.\r\n\r\nNa lista a seguir, procure pelo serviço (Te Ligando) e habilite. \r\n\r\nAs vezes é necessário reiniciar o dispostivo e tentar novamente.")
                .setDrawable(
                    R.drawable.ic_accebilidade,
                    150
                )
                .fadeIn()
                .locked()
            return
        }
        checkBestSpeakEngine()
    }

    /**
     * The single button opens the download page in a new task and finishes this activity, so the
     * app cannot be used past this dialog.
     */
    private fun showOldVersionAlert() {
        fancy.buttonRight.setOnClickListener {
            fancy.unLocked().hide()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("https://apps.example/#/appInfo/decd6b1fa7")
            applicationContext.startActivity(intent)
            finish()
        }
        fancy
            .buttonRight("Baixar nova versão")
            .text("Uma atualização importante está disponível, você precisa atualizar o aplicativo para continuar usando.")
            .setDrawable(
                R.drawable.ic_info,
                100
            )
            .fadeIn()
            .locked()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops and shuts down the engine created by checkBestSpeakEngine; with the null-aware
        // calls this does nothing if that check never ran.
        stopTTS()
    }

    /**
     * Left empty because the engine is only used to read its engine list and never speaks here.
     */
    override fun onInit(status: Int) {}

    private fun stopTTS() {
        // Any exception from stop or shutdown is swallowed, so onDestroy completes even if the
        // engine is in a bad state.
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
        }
    }
}
