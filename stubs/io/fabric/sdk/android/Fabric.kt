// Stand-in for the crash-report service's starter, which no registry serves: there is no service to
// start, so it only notes the kits in the Android log.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        Log.d("Fabric", "with ${kits.size} kit(s) for ${context.packageName}")
    }
}
