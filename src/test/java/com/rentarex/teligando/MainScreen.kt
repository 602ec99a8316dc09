/*
 * Sets up the state a returning user leaves, then launches MainActivity under Robolectric. start
 * gives the update check an unreachable address unless one is already stored, grants every
 * permission ActivityPermissions asks for, sets the accessibility setting and can register a
 * speech engine. The dialog helpers read the Fancy views by id, so tests can see whether the
 * dialog is visible, what it says and its button.
 */
package com.rentarex.teligando

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app's state as a user leaves it, then MainActivity started as the launcher does. */
object MainScreen {

    val app get() = RuntimeEnvironment.getApplication()

    fun setAccessibilityService(on: Boolean) {
        val own = ComponentName(app, Accessibility::class.java).flattenToShortString()
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (on) "com.other/.Service:$own" else "com.other/.Service"
        )
    }

    fun installGoogleSpeechEngine() {
        val resolve = ResolveInfo()
        // The engine is registered as a service answering the TTS service intent, which is how
        // speech engines are found.
        resolve.serviceInfo = ServiceInfo().apply {
            packageName = "com.google.android.tts"
            name = "com.google.android.tts.Service"
            nonLocalizedLabel = "Google"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.tts" }
        }
        shadowOf(app.packageManager)
            .addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), resolve)
    }

    /** The update check goes to a closed port here, unless a test points it elsewhere first. */
    fun start(serviceOn: Boolean = true, googleEngine: Boolean = true): MainActivity {
        val config = Config(app)
        if (!config.config.contains("updateAddress")) config.updateAddress = "https://localhost:1/version.json"
        shadowOf(app).grantPermissions(*ActivityPermissions.PermissionRequired(app).all())
        setAccessibilityService(serviceOn)
        if (googleEngine) installGoogleSpeechEngine()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun dialogShown(activity: MainActivity) =
        activity.findViewById<View>(R.id.fancyOverlay).visibility == View.VISIBLE

    fun dialogButton(activity: MainActivity): TextView = activity.findViewById(R.id.fancyButtonRight)

    fun dialogText(activity: MainActivity) =
        activity.findViewById<TextView>(R.id.fancyText).text.toString()
}
