/*
 * Callback receiving whether the keyboard is visible, together with a height.
 */
package jp.co.seldalia.KamihimeBrowser

interface OnKeyboardVisibilityListener {
    fun onVisibilityChanged(visible: Boolean, height: Int)
}
