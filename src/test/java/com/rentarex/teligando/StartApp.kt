/*
 * Launches MainActivity from the package's launch intent with every permission granted, then
 * prints the visible view tree. Each view takes one line with its class, resource entry name and
 * any text, and children are indented two spaces.
 */
package com.rentarex.teligando

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the app in Robolectric as the launcher does, with the permissions granted as
 * the user would, and prints what the screen shows. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*ActivityPermissions.PermissionRequired(app).all())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("${activity.javaClass.simpleName}, ${activity.title}:")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // A view that is not visible is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // A view without an id has View.NO_ID, which is -1, so only positive ids are looked up as
        // resource names.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
