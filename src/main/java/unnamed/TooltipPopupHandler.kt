/*
 * Builds a hover and long-press tooltip from a PopupWindow and coordinates all instances through
 * two shared slots. show clears the pending slot, hides any active tooltip and posts hideTask, so
 * at most one tooltip shows at a time. hide dismisses the popup and frees the active slot only
 * when this instance holds it. Everything runs on the anchor's UI thread through its posted
 * callbacks.
 */
package unnamed

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * setTooltip's tooltip before API 26: the anchor view shows text in a small popup on long click, and
 * on hover after the long-press delay. The popup hides when the hover leaves or after HIDE_MS.
 * pendingHandler is the one waiting to show, activeHandler the one shown.
 */
class TooltipPopupHandler(anchor: View?, private val text: CharSequence?) :
    View.OnLongClickListener, View.OnHoverListener {

    /**
     * A null anchor throws here, at construction.
     */
    val anchorView: View = anchor!!
    private val showTask = Runnable { show() }
    private val hideTask = Runnable { hide() }
    private var popup: PopupWindow? = null

    init {
        anchorView.setOnLongClickListener(this)
        anchorView.setOnHoverListener(this)
    }

    override fun onLongClick(v: View): Boolean {
        show()
        // Returning true consumes the long click, so no click follows it.
        return true
    }

    override fun onHover(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // While popup is shown or this handler already waits, hover moves do not repost the
            // show, so the long-press delay counts from the first move.
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE ->
                if (popup == null && pendingHandler !== this) setPendingHandler(this)
            MotionEvent.ACTION_HOVER_EXIT -> {
                if (pendingHandler === this) setPendingHandler(null)
                // Also hides a tooltip already shown by hover or by long click.
                hide()
            }
        }
        // Returning false leaves the hover event to the view's own handling.
        return false
    }

    private fun show() {
        if (pendingHandler === this) setPendingHandler(null)
        // Hides the previous tooltip before popup is overwritten. That may be this one after a
        // second long click, whose old popup would otherwise stay on screen.
        activeHandler?.hide()
        val label = TextView(anchorView.context).apply {
            text = this@TooltipPopupHandler.text
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setPadding(16, 8, 16, 8)
        }
        popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { showAsDropDown(anchorView) }
        activeHandler = this
        // Each show posts its own hideTask, and hide removes it, so an early hide cancels the
        // timer.
        anchorView.postDelayed(hideTask, HIDE_MS)
    }

    fun hide() {
        anchorView.removeCallbacks(hideTask)
        popup?.dismiss()
        popup = null
        if (activeHandler === this) activeHandler = null
    }

    companion object {
        private const val HIDE_MS = 2500L

        @JvmStatic
        var pendingHandler: TooltipPopupHandler? = null
            private set

        @JvmStatic
        var activeHandler: TooltipPopupHandler? = null
            private set

        /** Makes handler the one waiting to show, dropping the show of the one that waited. */
        @JvmStatic
        fun setPendingHandler(handler: TooltipPopupHandler?) {
            // Cancels the earlier pending show first, so at most one delayed show is posted; null
            // only clears the slot.
            pendingHandler?.let { it.anchorView.removeCallbacks(it.showTask) }
            pendingHandler = handler
            handler?.let { it.anchorView.postDelayed(it.showTask, ViewConfiguration.getLongPressTimeout().toLong()) }
        }
    }
}
