/*
 * Drives a dialog built into the activity's layout: an overlay that holds a card with an image, a
 * text and one right button, all found once when the Fancy is built. Each call returns the same
 * Fancy, so text, buttonRight, fadeIn and bounce can be chained in one expression. The views
 * belong to the activity, so every Fancy built on it works on the same dialog. The lock flag is
 * kept in the overlay's tag, so it is shared as well, and hide does nothing while that tag is
 * true.
 */
package com.rentarex.teligando

import android.app.Activity
import android.view.View
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * The dialog of activity_main. Every Fancy of one activity works on the same views, and the locked
 * state is kept in the overlay's tag, so it is shared by them too.
 */
class Fancy(activity: Activity) {

    private val overlay = activity.findViewById<View>(R.id.fancyOverlay)
    private val card = activity.findViewById<View>(R.id.fancyCard)
    private val image = activity.findViewById<ImageView>(R.id.fancyImage)
    private val textView = activity.findViewById<TextView>(R.id.fancyText)
    val buttonRight: Button = activity.findViewById(R.id.fancyButtonRight)

    fun text(text: String): Fancy {
        textView.text = text
        return this
    }

    fun buttonRight(text: String): Fancy {
        buttonRight.text = text
        return this
    }

    fun setDrawable(resId: Int, size: Int = 100): Fancy {
        // The size is in density-independent units, so on a screen density of 2.0 the default 100
        // becomes 200 pixels for both width and height.
        val px = (size * image.resources.displayMetrics.density).toInt()
        image.setImageResource(resId)
        image.layoutParams = image.layoutParams.apply {
            width = px
            height = px
        }
        return this
    }

    fun fadeIn(): Fancy {
        overlay.alpha = 0f
        overlay.visibility = View.VISIBLE
        overlay.animate().alpha(1f).setDuration(300).start()
        return this
    }

    fun bounce(): Fancy {
        val center = Animation.RELATIVE_TO_SELF
        val animation = ScaleAnimation(0.8f, 1f, 0.8f, 1f, center, 0.5f, center, 0.5f)
        animation.interpolator = BounceInterpolator()
        animation.duration = 600
        card.startAnimation(animation)
        return this
    }

    fun locked(): Fancy {
        overlay.tag = true
        return this
    }

    fun unLocked(): Fancy {
        overlay.tag = false
        return this
    }

    fun hide(): Fancy {
        if (overlay.tag != true) {
            overlay.visibility = View.GONE
        }
        return this
    }
}
