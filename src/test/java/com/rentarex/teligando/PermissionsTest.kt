/*
 * Robolectric tests of the permission screen that MainActivity opens when permissions are missing.
 * openPermissionScreen launches MainActivity with nothing granted, follows the intent it starts
 * and builds ActivityPermissions from that intent. cards waits for the permission cards to fill
 * in. The tests then grant all or some permissions and call onRequestPermissionsResult directly,
 * since Robolectric shows no system dialog.
 */
package com.rentarex.teligando

import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val all = ActivityPermissions.PermissionRequired(app).all()

    /** Starts the app as the launcher does and follows it to the permission screen. */
    private fun openPermissionScreen(): ActivityPermissions {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivityPermissions::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(ActivityPermissions::class.java, next).setup().get()
    }

    private fun cards(activity: ActivityPermissions): LinearLayout {
        val list = activity.findViewById<LinearLayout>(R.id.ListPermissionsState)
        // The cards are added by main-looper work, so idle is repeated until all of them are
        // there. The ten-second cap makes a missing card end in a failed count and not a hang.
        val deadline = System.currentTimeMillis() + 10000
        while (list.childCount < all.size && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        return list
    }

    @Test
    fun allGrantedOpensMainScreen() {
        val screen = openPermissionScreen()
        val list = cards(screen)
        assertEquals(6, list.childCount)
        assertEquals(
            "Estado do telefone",
            list.getChildAt(0).findViewById<TextView>(R.id.permissionText).text.toString()
        )

        screen.findViewById<Button>(R.id.bntVerifyPermissions).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertArrayEquals(all, request.requestedPermissions)

        shadowOf(app).grantPermissions(*all)
        screen.onRequestPermissionsResult(123, all, IntArray(all.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun partlyGrantedStaysAndShowsWhichAreMissing() {
        val screen = openPermissionScreen()
        cards(screen)
        shadowOf(app).grantPermissions(all[0])
        // IntArray(all.size) holds zeros, which equal PERMISSION_GRANTED. The screen still stays
        // and marks five permissions as missing, so it goes by what the app shadow actually
        // grants, here only the first.
        screen.onRequestPermissionsResult(123, all, IntArray(all.size))
        val list = cards(screen)

        assertFalse(screen.isFinishing)
        val icons = (0 until list.childCount).map {
            shadowOf(list.getChildAt(it).findViewById<ImageView>(R.id.permissionIcon).drawable)
                .createdFromResId
        }
        assertEquals(listOf(R.drawable.ic_sucess) + List(5) { R.drawable.ic_alert }, icons)
    }
}
