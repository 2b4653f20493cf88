/*
 * Puts a full-screen accessibility window over a blocked app and keeps its texts current. The
 * first show builds an OverlayViews tree and adds it through the service's WindowManager, and
 * later calls only rebind that tree to the new target and time. The shown field is the state both
 * paths share: hide clears it before removing the window, and the tree's detach listener acts only
 * while its tree is still the current one, which is how a removal by the system is told apart from
 * hide. The label, icon and button actions all come from the caller's lambdas.
 */
package com.meldavel.zumoblock.blocking

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldavel.zumoblock.R

/**
 * The full-screen window that covers a blocked app, built in code as an accessibility overlay, so
 * it needs no overlay permission. onDismissed runs when the system removes the window, not when
 * hide does.
 */
class AccessibilityBlockingOverlay(
    private val service: AccessibilityService,
    private val labelFor: (packageName: String) -> String,
    private val iconFor: (packageName: String) -> Drawable?,
    private val onCloseTapped: () -> Unit,
    private val onOpenTapped: () -> Unit,
    private val onDismissed: () -> Unit,
) {
    /**
     * Taken from the accessibility service's context, which is the context that can add
     * TYPE_ACCESSIBILITY_OVERLAY windows.
     */
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Non-null while a window is believed attached; hide and the detach listener both set it to
     * null, so whichever runs first wins and onDismissed fires at most once per window.
     */
    private var shown: OverlayViews? = null

    /**
     * Adds the window on the first call and afterwards only refreshes its texts, once a second
     * while the countdown runs.
     */
    fun show(target: OverlayTarget, now: Long) {
        // The new tree is stored in shown before addView, so the detach listener finds this tree
        // current once it is attached.
        val views = shown ?: OverlayViews().also { views ->
            shown = views
            // MATCH_PARENT in both directions with FLAG_LAYOUT_IN_SCREEN spreads the window over
            // the whole screen; OPAQUE matches the root's solid background.
            windowManager.addView(
                views.root,
                WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.OPAQUE,
                ),
            )
        }
        // Runs on the first call and on every later call, so a repeated show with a new target or
        // time rewrites the icon, name, title and countdown in place.
        views.bind(target, now)
    }

    fun hide() {
        val views = shown ?: return
        // Cleared first, so the detach that removeView causes is not reported as a dismissal.
        shown = null
        windowManager.removeView(views.root)
    }

    /**
     * An inner class, so the views can reach the service, the caller's lambdas and shown of the
     * enclosing overlay; one instance stands for one added window.
     */
    private inner class OverlayViews {
        private val appIcon = ImageView(service)
        private val appName = text(22f)
        private val title = text(28f)
        private val timeLeft = text(18f)
        val root = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(3, 7, 18))
            setPadding(48, 48, 48, 48)
            // LinearLayout.LayoutParams takes pixels, so the 160 and 96 icon sizes look smaller on
            // denser displays.
            addView(ImageView(service).apply { setImageResource(R.drawable.ic_focus_shield) }, LinearLayout.LayoutParams(160, 160))
            addView(appIcon, LinearLayout.LayoutParams(96, 96).apply { topMargin = 32 })
            addView(appName)
            addView(title)
            addView(timeLeft)
            addView(text(16f).apply { setText(R.string.overlay_encouragement) })
            addView(Button(service).apply {
                setText(R.string.overlay_back)
                setOnClickListener { onCloseTapped() }
            })
            addView(Button(service).apply {
                setText(R.string.overlay_open)
                setOnClickListener { onOpenTapped() }
            })
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit

                override fun onViewDetachedFromWindow(view: View) {
                    // An identity check: once hide has cleared shown, or a newer tree has replaced
                    // it, this detach is ignored, and only the current tree's detach counts as a
                    // dismissal.
                    if (shown === this@OverlayViews) {
                        shown = null
                        onDismissed()
                    }
                }
            })
        }

        fun bind(target: OverlayTarget, now: Long) {
            val icon = iconFor(target.packageName)
            appIcon.setImageDrawable(icon)
            // GONE rather than INVISIBLE, so an app without an icon leaves no empty gap in the
            // column.
            appIcon.visibility = if (icon == null) View.GONE else View.VISIBLE
            appName.text = labelFor(target.packageName)
            // Any reason other than Focus, which here is DailyLimit, gets the daily title and the
            // reset wording.
            val focus = target.reason == BlockingReason.Focus
            title.setText(if (focus) R.string.overlay_title else R.string.overlay_daily_title)
            // For example, expiresAtMillis 90_500 ms after now rounds up to 91 s, and "1 min 31 s"
            // is put into the chosen string.
            timeLeft.text = service.getString(
                if (focus) R.string.overlay_time_remaining else R.string.overlay_daily_reset,
                formatTimeLeft(target.expiresAtMillis - now),
            )
        }

        private fun text(size: Float) = TextView(service).apply {
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(0, 16, 0, 16)
        }
    }

    private companion object {
        /**
         * Rounded up to whole seconds, so 1 ms left shows "0 min 1 s"; from one hour on seconds are
         * dropped, as in the app's session card.
         */
        fun formatTimeLeft(millis: Long): String {
            // Negative time is clamped to zero first, so an expired target shows "0 min 0 s".
            // Worked example: 3_600_001 ms gives (3_600_001 + 999) / 1000 = 3601 s, printed as "1
            // h 0 min".
            val seconds = (millis.coerceAtLeast(0L) + 999) / 1000
            return if (seconds >= 3600) {
                "${seconds / 3600} h ${(seconds % 3600) / 60} min"
            } else {
                "${seconds / 60} min ${seconds % 60} s"
            }
        }
    }
}
