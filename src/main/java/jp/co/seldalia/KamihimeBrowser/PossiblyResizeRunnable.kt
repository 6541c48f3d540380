package jp.co.seldalia.KamihimeBrowser

/**
 * Sizes the content view to the room the software keyboard leaves, or to the full height once the
 * keyboard is down (a difference of a quarter of the screen or less).
 */
class PossiblyResizeRunnable(private val activity: WebviewActivity, private val heightDifference: Int) : Runnable {
    override fun run() {
        val params = activity.frameLayoutParams ?: return
        val usableHeightSansKeyboard = activity.screenHeight.toInt()
        if (heightDifference > usableHeightSansKeyboard / 4) {
            params.height = usableHeightSansKeyboard - heightDifference
        } else {
            params.height = usableHeightSansKeyboard
        }
        activity.mChildOfContent?.requestLayout()
    }
}
