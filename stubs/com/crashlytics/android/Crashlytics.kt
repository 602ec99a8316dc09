// Stand-in for the crash-report kit, which no registry serves: it writes each exception to the
// Android log instead of sending it.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e("Crashlytics", "logException", throwable)
        }
    }
}
