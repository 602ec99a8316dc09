/*
 * Reads incoming chat notifications aloud through text-to-speech from inside an accessibility
 * service. Notification events pass from onAccessibilityEvent through a package filter into
 * newWhatsAppMessage. That method cleans the ticker title and the last text line, drops repeats
 * seen within two minutes using the blackList timestamps, and queues the result with
 * speakWhatsApp. The speech engine's progress listener then lowers the notification stream while
 * each utterance plays and restores the level kept in previewNotifyVolume. onServiceConnected
 * obtains the AudioManager and builds the engine that these later steps rely on.
 */
package com.rentarex.teligando

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.crashlytics.android.Crashlytics
import com.vdurmont.emoji.EmojiParser
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class Accessibility: AccessibilityService(), TextToSpeech.OnInitListener {

    private val tag = "[ACCESSIBILITY SERVICE]"
    private var am: AudioManager? = null
    private var tts:TextToSpeech? = null
    /**
     * Notification stream level saved when speech starts and restored when it ends; the initial 4
     * is what gets restored if an end callback arrives before any start.
     */
    private var previewNotifyVolume = 4
    /**
     * Maps a message id to the time it was last accepted; it is used to skip repeats, and entries
     * older than 15 minutes are pruned.
     */
    private val blackList = hashMapOf<String,Date>()

    /** Lowers the notification volume while a message is being spoken */
    private val ttsProgressListener = object: UtteranceProgressListener() {
        override fun onStart(utteranceId: String) { startSpeakCallback(utteranceId) }
        override fun onDone(utteranceId: String) { endSpeakCallback(utteranceId) }
        // An error is handled like completion, so the saved volume is restored either way.
        override fun onError(utteranceId: String) { endSpeakCallback(utteranceId) }
    }


    /** SERVICE-EVENTS */
    override fun onInterrupt() {
    }

    /**
     * The initialisation status is not checked, and nothing here waits for it before speaking.
     */
    override fun onInit(status: Int) {
    }

    override fun onServiceConnected() {
        val info = AccessibilityServiceInfo()
        // Only notification state changes are delivered, and notificationTimeout sets a 100 ms
        // minimum gap between events of this type.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK
        info.notificationTimeout = 100
        info.loadDescription(packageManager)
        // Summary loading exists from API 26, so older systems load only the description.
        if (Build.VERSION.SDK_INT >= 26)
            info.loadSummary(packageManager)
        this.serviceInfo = info
        // The audio manager is fetched before the engine starts, so the volume callbacks find it
        // set.
        getAudioManagerService()
        startTtsListener()
    }


    /** IMPLEMENTATION */
    private fun startTtsListener() {
        // Shutting down any earlier engine keeps a reconnect from leaving a second instance
        // running; the third constructor argument asks for a specific engine package.
        tts?.shutdown()
        tts = TextToSpeech(this, this, "com.google.android.tts")
        tts?.setOnUtteranceProgressListener(ttsProgressListener)
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    private fun getAudioManagerService() {
        am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onAccessibilityEvent(accessibilityEvent: AccessibilityEvent) {
        try {
            if (accessibilityEvent.eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                // The version block is checked first, then the case where neither title nor
                // content reading is enabled; either one returns before the notification is
                // touched.
                if (config.blockOldVersion) {
                    Log.d(tag, "Atualização para nova versão é obrigatória")
                    return
                } else if (!config.readWhatsAppTitleMessage && !config.readWhatsAppContentMessage) {
                    Log.d(tag, "USUARIO DESABILITOU A LEITURA COMPLETAMENTE")
                    return
                }
                val parcelableData = accessibilityEvent.parcelableData
                if (parcelableData != null) {
                    // A parcelable that is not a Notification makes this cast throw, and the
                    // surrounding catch only prints it.
                    notifyEventHandler(accessibilityEvent, parcelableData as Notification)
                }
            }
        } catch (p: Exception) {
            p.printStackTrace()
        }
    }

    private fun notifyEventHandler(accessibilityEvent: AccessibilityEvent, notifyData: Notification) {
        val sender = accessibilityEvent.packageName.toString()
        // Three package names route to the same handler; events from any other app are ignored.
        when(sender) {
            "com.whatsapp","com.whatsapp.w4b" -> {
                /** BUSINESS AND PRIVATE CONDITION */
                newWhatsAppMessage(notifyData)
            }
            "com.lbe.parallel.intl" -> { /** TOLERANCE PARALLEL VERSION */
                newWhatsAppMessage(notifyData)
            }
            else -> {}
        }
    }

    private fun newWhatsAppMessage(notifyData: Notification) {
        try {
            if (notifyData.tickerText == null) return // Caso o tickerText venha nulo, não tem como obter informações mais!
            var title = notifyData.tickerText.toString()
            // remover o numero de telefone
            title = title.replace(Regex("\\+\\d{2}\\s\\d{2}\\s\\d{4}-\\d{4}"), " Desconhecido")
            title+=". "
            // verificar se é mensagem de grupo e se no config estiver para não ler, sair
            if (title.contains("@")) if (!config.readWhatsAppGroupMessages) return

            title = EmojiParser.removeAllEmojis(title.replace("@"," no grupo "))

            var message = transformWhatsAppText(getLastWhatsAppMsg(notifyData))
            // quantidade de letras na mensagem
            if (message.length > 500) {
                // truncar
                message = message.substring(0,500)
            }
            // The text is first capped at 500 characters. When long messages are disabled,
            // anything over 140 becomes a fixed phrase, so a 300-character message is either kept
            // whole or replaced.
            if (!config.readWhatsAppLongMessage) {
                message = if (message.length <= 140)
                    message
                else
                    " texto muito longo"
            }
            // The id is built from title and message together and serves both as the blackList key
            // and as the utterance id.
            val messageId = getHelper().uid(title + message)
            val lastFound = blackList[messageId]
            val now = Calendar.getInstance().time
            if (lastFound == null) {
                // inserir na lista
                blacklistOptimize()
                blackList[messageId] = now
            } else {
                // Example: a message accepted at 10:00 that repeats at 10:01 is not after 10:02,
                // so it is dropped. A repeat at 10:03 is spoken, and its time moves to 10:03.
                val sinceLastFound = now.after(addMinutesToDate(2, lastFound))
                if (sinceLastFound) {
                    Log.d("message",message)
                    blackList[messageId] = now
                } else {
                    Log.d("message",message)
                    return
                }
            }
            var toSpeak = ""
            // Each part is added only if its setting is on; the guard in onAccessibilityEvent
            // ensures at least one setting is.
            toSpeak+= if (config.readWhatsAppTitleMessage) title + ". " else ""
            toSpeak+= if (config.readWhatsAppContentMessage) message else ""
            speakWhatsApp(toSpeak, messageId)
        } catch (exception: Exception) {
            exception.printStackTrace()
            Crashlytics.logException(exception)
        }
    }

    private fun getLastWhatsAppMsg(data: Notification): String {
        try {
            // Only the last entry of the expanded text lines is read; without that extra, the
            // method returns an empty string.
            val textLines = data.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            if (textLines != null) {
                var lastTextLine = textLines[textLines.size-1].toString()
                // Removes everything up to the first colon and the whitespace after it, so
                // "remetente: oi" becomes "oi".
                lastTextLine = lastTextLine.replace(Regex("^.*?:\\s+"),"")
                // IMAGEM
                lastTextLine = lastTextLine.toLowerCase().replace(Regex("http.*?\\s+|http.*$")," enviou um link ")
                // These three patterns match only a whole line made of leading non-word
                // characters, whitespace and one keyword.
                lastTextLine = lastTextLine.replace(Regex("^\\W{1,}\\s+foto$")," enviou uma foto ")
                lastTextLine = lastTextLine.replace(Regex("^\\W{1,}\\s+gif$")," enviou imagem animada ")
                lastTextLine = lastTextLine.replace(Regex("^\\W{1,}\\s+localização$")," enviou localização ")

                // AUDIO
                lastTextLine = lastTextLine.replace(Regex("^\\uD83C\\uDFB5.*"),"enviou uma gravação de áudio ")

                // CONTATOS
                lastTextLine = lastTextLine.replace(Regex("^\\uD83D\\uDC64"),"enviou o contato da ")

                // AUDIO | VOICE
                lastTextLine = lastTextLine.replace(Regex("^\\uD83C\\uDFA4.*"),"gravação de voz")

                // DOCS
                lastTextLine = lastTextLine.replace(Regex("^\\uD83D\\uDCC4.*"),"enviou um documento")

                // ter certeza que a ultima mensagem tenha um texto
                if (hasText(lastTextLine)) {
                    // A line that still contains a word keeps its words with emojis removed.
                    lastTextLine = EmojiParser.removeAllEmojis(lastTextLine)
                    return lastTextLine
                } else {
                    // Otherwise runs of two or more non-word characters are deleted, which can
                    // leave an empty string.
                    lastTextLine = lastTextLine.replace(Regex("\\W{2,}"),"")
                    return lastTextLine
                }
            } else {
                return ""
            }
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
            return ""
        }
    }

    private fun transformWhatsAppText(text: String): String {
        // displayLanguage is given in the default locale's own language, so this matches only a
        // Portuguese default locale; other locales get the text back unchanged.
        val language = Locale.getDefault().displayLanguage
        if (language.toLowerCase() != "português") return text
        var message = text
        // Each abbreviation is matched as a whole word, ignoring case, and padded with spaces, so
        // "vc vem hj" becomes " você  vem  hoje ". Three or more k's become a phrase.
        message = message.replace(Regex("(?i)\\bvc\\b")," você ")
            .replace(Regex("(?i)\\bbjs\\b")," beijos ")
            .replace(Regex("(?i)\\btbm\\b")," também ")
            .replace(Regex("(?i)\\bblz\\b")," beleza ")
            .replace(Regex("(?i)\\baki\\b|\\baq\\b")," aqui ")
            .replace(Regex("(?i)\\bobg\\b")," obrigado ")
            .replace(Regex("(?i)\\bagr\\b")," agora ")
            .replace(Regex("(?i)\\btd\\b")," tudo ")
            .replace(Regex("(?i)\\babs\\b")," abraços ")
            .replace(Regex("(?i)\\bvlw\\b")," valeu ")
            .replace(Regex("(?i)\\bflw\\b")," falou ")
            .replace(Regex("(?i)\\bQdo\\b")," quando ")
            .replace(Regex("(?i)\\bMsg\\b")," mensagem ")
            .replace(Regex("(?i)\\bvdd\\b")," verdade ")
            .replace(Regex("(?i)\\bs2\\b")," coração ")
            .replace(Regex("(?i)\\bQrdo\\b")," querido ")
            .replace(Regex("(?i)\\bQrda\\b")," querida ")
            .replace(Regex("(?i)\\bhj\\b")," hoje ")
            .replace(Regex("(?i)\\bpq\\b")," porque ")
            .replace(Regex("(?i)\\bk{3,}\\b")," achei muito engraçado ")
        return message
    }

    private fun blacklistOptimize() {
        // The explicit iterator lets remove() drop the current entry during the walk without a
        // concurrent modification error; any entry older than 15 minutes is removed.
        with(blackList.entries.iterator()) {
            forEach {
                val nowDate = Calendar.getInstance().time
                val hasExpired = nowDate.after(addMinutesToDate(15, it.value))
                if (hasExpired) {
                    remove() /* verifica se o tempo expirou e entao remover da blackList */
                }
            }
        }
    }

    private fun hasText(str: String):Boolean{
        try {
            // Up to two leading non-word characters are stripped first, and then any word
            // character counts as text. For example, "!! ok" has text, while a line of symbols
            // alone does not.
            val stripped = str.replace(Regex("^\\W{1,2}"),"")
            val pattern = Pattern.compile("(?i)\\w+")
            return pattern.matcher(stripped).find()
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
            return false
        }
    }

    private fun speakWhatsApp(toSpeak: String, messageId: String) {
        try {
            // Speech happens only in the normal ringer mode; in silent or vibrate mode the message
            // is dropped.
            if (am != null && am!!.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // From Lollipop on, the utterance id is passed directly; older versions pass it
                // through the params map. Either way it reaches the progress listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts?.speak(
                        toSpeak,
                        TextToSpeech.QUEUE_ADD,
                        null,
                        messageId
                    )
                    // QUEUE_ADD places the message and then a 4000 ms silence behind anything
                    // still queued, so consecutive messages are spaced four seconds apart.
                    tts?.playSilentUtterance(4000, TextToSpeech.QUEUE_ADD, null)
                } else {
                    val params = HashMap<String, String>()
                    params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = messageId
                    tts?.speak(
                        toSpeak,
                        TextToSpeech.QUEUE_ADD,
                        params
                    )
                    tts?.playSilence(4000, TextToSpeech.QUEUE_ADD, null)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            Crashlytics.logException(exception)
        }
    }

    private fun startSpeakCallback(utteranceId: String) {
        Log.d("[Accessibility]", "> startSpeakCallback()"+utteranceId)
        adjustMessageStartTalkVolume()
    }
    private fun endSpeakCallback(utteranceId: String) {
        Log.d("[Accessibility]", "> endSpeakCallback()"+utteranceId)
        adjustMessageEndTalkVolume(utteranceId)
    }

    private fun adjustMessageStartTalkVolume() {
        Log.d("[Accessibility]", "> adjustMessageStartTalkVolume()")
        am!!.apply {
            // The current level is saved before the stream is lowered so the end callback can
            // restore it; am!! relies on onServiceConnected having set the manager.
            previewNotifyVolume = getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            setStreamVolume(AudioManager.STREAM_NOTIFICATION, -100, 0)
        }
    }

    private fun adjustMessageEndTalkVolume(utteranceId: String) {
        am?.apply {
            // Restores whatever level the most recent start callback saved.
            setStreamVolume(AudioManager.STREAM_NOTIFICATION, previewNotifyVolume, 0)
        }
        Log.d("[Accessibility]", "> adjustMessageEndTalkVolume() >$utteranceId")
    }

    private fun addMinutesToDate(minutes: Int, beforeTime: Date): Date {
        // For 2 minutes this adds 120000 ms, and for 15 minutes 900000 ms.
        val ONE_MINUTE = 60000 // 1 minute in milliseconds
        return Date(beforeTime.time + minutes * ONE_MINUTE)
    }

    /**
     * Each access constructs a new Config from this service.
     */
    private val config: Config
        get() = Config(this)

    /**
     * A new Helper is likewise built on every call.
     */
    private fun getHelper() = Helper(this)
}
