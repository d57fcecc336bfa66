/*
 * A LinearLayout that inflates splash_screen_layout into itself when it is built. It fails early
 * if that layout lacks its image view, and it can fade itself out on request.
 */
package co.dordenia.gc_proto_dev

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewbinding.ViewBindings

class SplashScreenView(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.splash_screen_layout, this, false)
        addView(view)
        // The layout must contain its image view
        if (ViewBindings.findChildViewById<ImageView>(view, 2131230961) == null) {

            // The resource name makes the missing view identifiable in the error message.
            val resourceName = view.resources.getResourceName(2131230961)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // Throws ClassCastException if the inflated root is not a LinearLayout.
        view as LinearLayout
    }

    /**
     * Animates this view's alpha to 0 over 500 ms; the view stays attached and only becomes
     * transparent.
     */
    fun fadeOut() {
        // Clear any previous listener before the fade-out
        animate().alpha(0.0f).setDuration(500).setListener(null)
        animate().alpha(0.0f).setDuration(500).setListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
            }
        })
    }
}
