package jp.co.seldalia.KamihimeBrowser

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * On each global layout, reports the part of the root view that the window's visible frame leaves
 * out; more than a quarter of the root view counts as the software keyboard being up.
 */
class KeyboardLayoutListener(private val view: View, private val listener: OnKeyboardVisibilityListener) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val visibleFrame = Rect()
        view.getWindowVisibleDisplayFrame(visibleFrame)
        val rootHeight = view.rootView.height
        val heightDifference = rootHeight - visibleFrame.height()
        listener.onVisibilityChanged(heightDifference > rootHeight / 4, heightDifference)
    }
}
