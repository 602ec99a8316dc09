/*
 * Reports whether the system has enabled this app's Accessibility service, and checks through
 * CheckUpdate whether the installed version is too old. CheckUpdate fetches JSON in doInBackground
 * and writes Config.blockOldVersion from onPostExecute. uid gives a name-based UUID, so equal
 * texts always give equal ids.
 */
package com.rentarex.teligando

import android.content.ComponentName
import android.content.Context
import android.os.AsyncTask
import android.provider.Settings
import com.midavia.stachniak.teligando.Request
import org.json.JSONObject
import java.util.UUID

class Helper(private val appContext: Context) {

    /**
     * True when the system lists this app's own Accessibility service among the enabled ones.
     */
    val isAppOwnerAccessibilityService: Boolean
        get() {
            val enabled = Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val own = ComponentName(appContext, Accessibility::class.java)
            // The setting is a colon-separated list of flattened component names. Parsing each
            // entry matches both the short and the full class form, and an entry that does not
            // parse gives null, which never equals own.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == own }
        }

    fun uid(text: String): String = UUID.nameUUIDFromBytes(text.toByteArray()).toString()

    /**
     * Asks the update service for minVersion and blocks this version when it is below it; an empty
     * answer leaves blockOldVersion as it is.
     */
    @Suppress("DEPRECATION")
    inner class CheckUpdate : AsyncTask<Void, Void, JSONObject>() {

        override fun doInBackground(vararg params: Void?): JSONObject =
            Request().getJson(Config(appContext).updateAddress)

        override fun onPostExecute(result: JSONObject) {
            if (result.has("minVersion")) {
                val versionCode =
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
                Config(appContext).blockOldVersion = versionCode < result.getInt("minVersion")
            }
        }
    }
}
