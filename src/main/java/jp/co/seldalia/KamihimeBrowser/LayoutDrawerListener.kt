package jp.co.seldalia.KamihimeBrowser

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

/**
 * Brings the view in front of the WebView while the platform drawer slides and once it is open.
 */
class LayoutDrawerListener(private val view: View, private val drawerLayout: DrawerLayout) : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        bringToFront()
    }

    override fun onDrawerOpened(drawerView: View) {
        bringToFront()
    }

    private fun bringToFront() {
        view.bringToFront()
        drawerLayout.requestLayout()
    }
}
