/*
 * Wraps the app's private preferences file named teligando as typed properties. Each getter reads
 * the file again and falls back to a default for an absent key, and each setter writes one key
 * with apply(). The WhatsApp reading options and talkNewCallReceiver default to true, and
 * blockOldVersion defaults to false.
 */
package com.rentarex.teligando

import android.content.Context
import android.content.SharedPreferences

class Config(private val appContext: Context) {

    /**
     * Fetched on each access rather than cached; the system returns the same preferences object
     * for the same name.
     */
    val config: SharedPreferences
        get() = appContext.getSharedPreferences("teligando", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after a
     * set already sees the new value.
     */
    internal var blockOldVersion: Boolean
        get() = config.getBoolean("blockOldVersion", false)
        set(boolVal) = config.edit().putBoolean("blockOldVersion", boolVal).apply()

    /**
     * The update service that Helper.CheckUpdate asks for minVersion.
     */
    internal var updateAddress: String
        get() = config.getString("updateAddress", "https://shop.example/version.json")!!
        set(stringVal) = config.edit().putString("updateAddress", stringVal).apply()

    internal var readWhatsAppContentMessage: Boolean
        get() = config.getBoolean("readWhatsAppContentMessage", true)
        set(boolVal) = config.edit().putBoolean("readWhatsAppContentMessage", boolVal).apply()

    internal var readWhatsAppLongMessage: Boolean
        get() = config.getBoolean("readWhatsAppLongMessage", true)
        set(boolVal) = config.edit().putBoolean("readWhatsAppLongMessage", boolVal).apply()

    internal var readWhatsAppGroupMessages: Boolean
        get() = config.getBoolean("readWhatsAppGroupMessages", true)
        set(boolVal) = config.edit().putBoolean("readWhatsAppGroupMessages", boolVal).apply()

    internal var readWhatsAppTitleMessage: Boolean
        get() = config.getBoolean("readWhatsAppTitleMessage", true)
        set(boolVal) = config.edit().putBoolean("readWhatsAppTitleMessage", boolVal).apply()

    /**
     * Read by CallReceiver on every ringing call, so a change takes effect on the next call
     * without a restart.
     */
    internal var talkNewCallReceiver: Boolean

        get() = config.getBoolean("talkNewCallReceiver", true)

        set(boolVal) = config.edit().putBoolean("talkNewCallReceiver", boolVal).apply()
}
