/*
 * Robolectric tests of how the Accessibility service handles notification events. The service is
 * connected before each test with the default locale set to Brazilian Portuguese, and the locale
 * is restored afterwards. notify sends one event, and spoken collects everything the last
 * TextToSpeech instance said, so each test compares the whole list. The expected strings fix the
 * exact spacing and word substitutions the service produces.
 */
package com.rentarex.teligando

import android.app.Notification
import android.media.AudioManager
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.rentarex.teligando.MainScreen.app
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {

    private val locale = Locale.getDefault()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val config = Config(app)
    private val service = Robolectric.buildService(Accessibility::class.java).create().get()

    @Before
    fun connect() {
        Locale.setDefault(Locale("pt", "BR"))
        // onServiceConnected is protected, so it is called by reflection; JUnit builds a new test
        // instance, and with it a new service, for each test.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun notify(title: String, line: String, sender: String = "com.whatsapp") {
        val notification = Notification()
        notification.tickerText = title
        // The expected results show that only the last of these lines is read, never the older
        // one.
        notification.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, arrayOf("antiga", line))
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
        event.packageName = sender
        event.parcelableData = notification
        service.onAccessibilityEvent(event)
    }

    /**
     * Gives an empty list when no TextToSpeech instance was ever created, so tests that expect
     * silence still compare lists.
     */
    private fun spoken() =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    @Test
    fun whatsAppMessageIsSpokenWithTheNotificationVolumeLowered() {
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        notify("+55 11 9999-9999 \uD83D\uDE00", "+55 11 9999-9999: Vc viu http://x.example hoje ?")
        assertEquals(listOf(" Desconhecido . .  você  viu  enviou um link hoje ?"), spoken())

        // The service leaves two main-looper tasks: the first lowers the notification stream to 0
        // and the second puts back the earlier 5. They run one at a time so each state can be
        // checked.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
    }

    @Test
    fun switchesChooseWhatIsRead() {
        config.readWhatsAppGroupMessages = false
        notify("Ana @ Família", "Ana: oi")
        config.readWhatsAppTitleMessage = false
        notify("Bia", "Bia: tudo bem")
        config.readWhatsAppTitleMessage = true
        config.readWhatsAppContentMessage = false
        notify("Caio", "Caio: olá")
        config.readWhatsAppContentMessage = true
        config.readWhatsAppLongMessage = false
        notify("Davi", "Davi: " + "a".repeat(141))
        config.readWhatsAppTitleMessage = false
        config.readWhatsAppContentMessage = false
        notify("Eva", "Eva: oi")
        // Only the second, third and fourth events are spoken. The first has @ in its title and
        // group messages are off, and the last has both title and content off. A body of 141
        // characters counts as long and is replaced by a fixed phrase.
        assertEquals(listOf("tudo bem", "Caio. . ", "Davi. .  texto muito longo"), spoken())
    }

    @Test
    fun aRepeatWithinTwoMinutesIsNotSpokenAgain() {
        notify("Ana", "Ana: oi")
        notify("Ana", "Ana: oi")
        notify("Ana", "Ana: tchau")
        assertEquals(listOf("Ana. . oi", "Ana. . tchau"), spoken())
    }

    @Test
    fun nothingIsReadFromOtherAppsWhenBlockedOrWithTheRingerSilent() {
        notify("Ana", "Ana: oi", sender = "com.other")
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        notify("Bia", "Bia: oi")
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        config.blockOldVersion = true
        notify("Caio", "Caio: oi")
        assertEquals(emptyList<String>(), spoken())
    }
}
