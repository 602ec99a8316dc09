/*
 * Robolectric tests of MainActivity as the user sees it. Each test starts it through
 * MainScreen.start with all permissions granted and, by default, the accessibility service on and
 * a speech engine installed. The tests check that the five switches start on and persist in
 * Config, and that the support link falls back to a toast when no browser exists. They also check
 * that the help buttons open the shared dialog and its button closes it, and the order of the
 * setup dialogs when the service or the engine is missing.
 */
package com.rentarex.teligando

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Switch
import com.rentarex.teligando.MainScreen.app
import com.rentarex.teligando.MainScreen.dialogButton
import com.rentarex.teligando.MainScreen.dialogShown
import com.rentarex.teligando.MainScreen.dialogText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The order matches the list of expected checked states in switchesAreStoredAndShownAgain.
     */
    private val switches = listOf(
        R.id.switchTalkPhoneCall,
        R.id.switchTalkWhatsAppMessageTitle,
        R.id.switchTalkWhatsAppMessageContent,
        R.id.switchTalkWhatsAppLongMessage,
        R.id.switchTalkWhatsAppGroupsMessage
    )

    @Test
    fun switchesAreStoredAndShownAgain() {
        val activity = MainScreen.start()
        assertFalse(dialogShown(activity))
        assertTrue(switches.all { activity.findViewById<Switch>(it).isChecked })

        activity.findViewById<Switch>(R.id.switchTalkPhoneCall).performClick()
        activity.findViewById<Switch>(R.id.switchTalkWhatsAppGroupsMessage).performClick()
        val config = Config(app)
        assertFalse(config.talkNewCallReceiver)
        assertFalse(config.readWhatsAppGroupMessages)
        assertTrue(config.readWhatsAppTitleMessage && config.readWhatsAppContentMessage && config.readWhatsAppLongMessage)

        // A second activity reads the stored values, so the first and last switches come back off.
        val again = MainScreen.start()
        assertEquals(
            listOf(false, true, true, true, false),
            switches.map { again.findViewById<Switch>(it).isChecked }
        )
    }

    @Test
    fun supportLinkOpensBrowserOrTellsToInstallOne() {
        val activity = MainScreen.start()
        // checkActivities makes startActivity fail when nothing resolves the intent, and that
        // failure leads to the toast.
        shadowOf(app).checkActivities(true)
        val support = activity.findViewById<LinearLayout>(R.id.bntForunSupport)

        support.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Instale um navegador para usar essa função!", ShadowToast.getTextOfLatestToast())

        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/#/appInfo/decd6b1fa7"))
        // Registering a resolver for that exact intent lets the second click start the page.
        shadowOf(app.packageManager).addResolveInfoForIntent(page, ResolveInfo())
        support.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(page.data, opened.data)
    }

    @Test
    fun helpDialogsOpenAndCloseByTheirButton() {
        val activity = MainScreen.start()

        // Both help buttons fill the same Fancy views, so dialogShown and dialogButton read
        // whichever dialog is open.
        activity.findViewById<LinearLayout>(R.id.bntOpenAds).performClick()
        assertTrue(dialogShown(activity))
        assertTrue(dialogText(activity).endsWith("AGRADECEMOS DE CORAÇÃO."))
        assertEquals("OK", dialogButton(activity).text.toString())
        dialogButton(activity).performClick()
        assertFalse(dialogShown(activity))

        activity.findViewById<LinearLayout>(R.id.bntRentarexPromo).performClick()
        assertTrue(dialogShown(activity))
        assertEquals("Entendi", dialogButton(activity).text.toString())
        dialogButton(activity).performClick()
        assertFalse(dialogShown(activity))
    }

    @Test
    fun accessibilityServiceOffAsksToTurnItOnAndChecksAgainOnReturn() {
        val activity = MainScreen.start(serviceOn = false, googleEngine = false)
        assertTrue(dialogShown(activity))
        assertEquals("ATIVAR", dialogButton(activity).text.toString())

        dialogButton(activity).performClick()
        assertFalse(dialogShown(activity))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.action)
        assertEquals(1, settings.requestCode)

        // A return while the service is still off shows the ATIVAR dialog again. Once the service
        // is on, the next return moves to the INSTALAR dialog, since this activity started without
        // a speech engine.
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        assertEquals("ATIVAR", dialogButton(activity).text.toString())

        MainScreen.setAccessibilityService(true)
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        assertTrue(dialogShown(activity))
        assertEquals("INSTALAR", dialogButton(activity).text.toString())
    }

    @Test
    fun missingSpeechEngineOffersTheStorePage() {
        val activity = MainScreen.start(googleEngine = false)
        assertTrue(dialogShown(activity))
        dialogButton(activity).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts", store.dataString)
        assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(activity.isFinishing)

        assertFalse(dialogShown(MainScreen.start(googleEngine = true)))
    }
}
