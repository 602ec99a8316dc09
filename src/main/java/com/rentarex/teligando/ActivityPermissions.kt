/*
 * Shows the call-related runtime permissions the app needs as a list of cards, each marked granted
 * or missing, and asks for all of them when the button is tapped. PermissionRequired supplies the
 * permission list and the all-granted check. emitListView rebuilds the cards from that list on
 * every onStart and after each permission dialog returns. As soon as every permission is granted,
 * it opens MainActivity and finishes this screen; the request code ties the dialog result back to
 * that rebuild.
 */
package com.rentarex.teligando

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.AsyncLayoutInflater
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ActivityPermissions : AppCompatActivity() {

    /**
     * Only compared in onRequestPermissionsResult; any other request code is passed to the
     * superclass.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permissions)

        val bntVerifyPermissions = findViewById<Button>(R.id.bntVerifyPermissions)
        bntVerifyPermissions.setOnClickListener {
            // The card list is not refreshed here but when the system dialog answers, through
            // onRequestPermissionsResult.
            this.checkAllPermission()
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back from system settings shows the current grant state
        // and can move straight on to MainActivity.
        this.emitListView()
    }

    @Suppress("DEPRECATION")
    private fun getPermissionName(permission: String): String {

        // Maps a permission string to the label shown on its card; a permission not listed here
        // gets an empty label, and two entries use fixed text instead of string resources.
        return when (permission) {
            Manifest.permission.INTERNET
            -> resources.getString(R.string.ActivityPermissionNameInternet)

            Manifest.permission.WRITE_CONTACTS
            -> resources.getString(R.string.ActivityPermissionNameWriteContacts)

            Manifest.permission.READ_PHONE_STATE
            -> resources.getString(R.string.ActivityPermissionNamePhoneState)

            Manifest.permission.READ_CONTACTS
            -> resources.getString(R.string.ActivityPermissionNameReadContacts)

            Manifest.permission.MODIFY_AUDIO_SETTINGS
            -> resources.getString(R.string.ActivityPermissionNameModifyAudioSettings)

            Manifest.permission.MODIFY_AUDIO_SETTINGS
            -> resources.getString(R.string.ActivityPermissionNameModifyAudioSettings)

            Manifest.permission.ACCESS_FINE_LOCATION
            -> resources.getString(R.string.ActivityPermissionNameGpsFine)

            Manifest.permission.ACCESS_COARSE_LOCATION
            -> resources.getString(R.string.ActivityPermissionNameGpsCorse)

            Manifest.permission.ACCESS_WIFI_STATE
            -> resources.getString(R.string.ActivityPermissionNameWifiState)

            Manifest.permission.ACCESS_NETWORK_STATE
            -> resources.getString(R.string.ActivityPermissionNameNetworkState)

            Manifest.permission.VIBRATE
            -> resources.getString(R.string.ActivityPermissionNameVibrate)

            Manifest.permission.READ_EXTERNAL_STORAGE
            -> resources.getString(R.string.ActivityPermissionNameReadExternalStorage)

            Manifest.permission.WRITE_EXTERNAL_STORAGE
            -> resources.getString(R.string.ActivityPermissionNameWriteExternalStorage)

            Manifest.permission.CLEAR_APP_CACHE
            -> resources.getString(R.string.ActivityPermissionNameClearCache)

            Manifest.permission.GET_ACCOUNTS
            -> resources.getString(R.string.ActivityPermissionNameGetAccounts)

            Manifest.permission.RECEIVE_BOOT_COMPLETED
            -> resources.getString(R.string.ActivityPermissionNameBootComplete)

            Manifest.permission.READ_CALL_LOG
            -> resources.getString(R.string.ActivityPermissionNameReadCallLog)

            Manifest.permission.ANSWER_PHONE_CALLS
            -> resources.getString(R.string.ActivityPermissionNameAnswerPhoneCalls)

            Manifest.permission.ACCESS_NOTIFICATION_POLICY
            -> "Acesso as configurações de notificações"

            Manifest.permission.CALL_PHONE
            -> "Bloquear chamadas"

            else
            -> ""
        }
    }

    private fun emitListView() {

        val listPermissionsState = findViewById<LinearLayout>(R.id.ListPermissionsState)

        // Clears the cards from the previous call, since this runs on each onStart and each dialog
        // result and would otherwise add duplicate cards.
        listPermissionsState.removeAllViews()

        PermissionRequired(this).all().forEach {

            // Below Android M no cards are built at all; ready() then returns true, so the screen
            // goes straight on to MainActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Each card is inflated off the main thread and added in the callback, so the
                // cards appear after this method has already returned.
                AsyncLayoutInflater(this)
                        .inflate(R.layout.card_permission_inflater, null) { view, _, _ ->

                            val permissionIcon = view.findViewById<ImageView>(R.id.permissionIcon)
                            val permissionText = view.findViewById<TextView>(R.id.permissionText)

                            // The grant state is read fresh for each card rather than taken from
                            // the dialog results.
                            val resource =
                                    if (checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) { R.drawable.ic_sucess }
                                    else { R.drawable.ic_alert }

                            permissionIcon.setImageDrawable(ContextCompat.getDrawable(this, resource))

                            permissionText.text = this.getPermissionName(it)

                            listPermissionsState.addView(view)
                        }
            }
        }

        // Checked at once, not after the cards finish inflating; when it holds, the activity
        // leaves, so the cards may never be seen.
        if (PermissionRequired(this).ready()) {

            val mainIntent = Intent(this, MainActivity::class.java)
            this.startActivity(mainIntent)
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            this.finish()
        }
    }

    private fun checkAllPermission() {

        try {

            // Requests the whole list from PermissionRequired, already granted entries included;
            // the answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityCompat.requestPermissions(
                        this,
                        PermissionRequired(this).all(),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
                )
            }

        } catch (e: Exception) {
            // On failure the list is rebuilt anyway, so the cards still show the current state.
            e.printStackTrace()
            this.emitListView()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // grantResults are not read; emitListView queries each permission again instead.
        when (requestCode) {

            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> this.emitListView()

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Builds the permission list and the all-granted check from the given context; it holds no
     * other state, so a new instance is made wherever one is needed.
     */
    class PermissionRequired(private val appContext: Context) {

        fun all(): Array<String> {
             val permissionsRequired = arrayOf(
                     Manifest.permission.READ_PHONE_STATE,
                     Manifest.permission.CALL_PHONE,
                     Manifest.permission.READ_CONTACTS,
                     Manifest.permission.READ_CALL_LOG,
                     Manifest.permission.WRITE_CONTACTS
             )

            // For example, on Android O or later this returns six entries, the five above plus
            // ANSWER_PHONE_CALLS; earlier versions get the five.
            return  when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                true -> permissionsRequired.plus(Manifest.permission.ANSWER_PHONE_CALLS)

                else -> permissionsRequired
            }
        }

        fun ready(): Boolean {

            // Runtime grants start at Android M; on older versions permissions are granted at
            // install, so this counts as ready.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true
            }

            // Stops at the first permission not granted, so true means every entry of all() is
            // granted.
            this.all().forEach {
                if (ContextCompat.checkSelfPermission(this.appContext, it) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }

            return true
        }
    }
}
