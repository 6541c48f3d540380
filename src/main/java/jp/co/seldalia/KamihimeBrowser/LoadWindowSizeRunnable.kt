package jp.co.seldalia.KamihimeBrowser

/**
 * Records the window size from the first keyboard report: the height of the root view without a
 * keyboard, and the room the window showed then.
 */
class LoadWindowSizeRunnable(private val activity: WebviewActivity, private val height: Int) : Runnable {
    override fun run() {
        val root = activity.mChildOfContent?.rootView ?: return
        activity.screenHeight = root.height.toFloat()
        activity.gameInnerHeight = activity.screenHeight - height
        activity.isLoadWindowSize = true
    }
}
