/*
 * Checks the screen handling that WebviewActivity installs: resizing the content for the software
 * keyboard, hiding the navigation bar again, bringing the drawer in front of the WebView, and
 * behaviour on back and pause.
 */
package jp.co.seldalia.KamihimeBrowser

import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.johren.game.sdk.view.JohrenDrawerLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

class ScreenTest : AppTest() {
    @Test
    fun contentShrinksToTheRoomTheKeyboardLeavesAndGrowsBack() {
        val activity = launchGame()
        val fullHeight = activity.window.decorView.height
        // screenHeight must already be stored, since the resize is measured against it. A 200
        // pixel difference resizes only above a quarter of that height; on a 600 pixel screen, 200
        // > 150 gives 400.
        assertTrue(activity.isLoadWindowSize)

        // The software keyboard takes the lower 200 pixels of the window's visible frame.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        display.setHeight(fullHeight - 200)
        activity.webView!!.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
        assertEquals(fullHeight - 200, activity.mChildOfContent!!.height)

        display.setHeight(fullHeight)
        activity.webView!!.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
        assertEquals(fullHeight, activity.mChildOfContent!!.height)
    }

    @Test
    fun navigationIsHiddenAgainWhenTheSystemBarsComeBack() {
        val decorView = launchGame().window.decorView
        // Showing the bars makes SystemUiVisibilityListener put the hide-navigation flag back.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE)
        assertTrue(decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    }

    @Test
    fun openingDrawerComesInFrontOfTheWebView() {
        val activity = launchGame()
        val drawer = activity.findViewById<JohrenDrawerLayout>(R.id.activity_drawer_button_root)
        val parent = drawer.parent as ViewGroup
        assertSame(activity.webView, parent.getChildAt(parent.childCount - 1))

        // Opening without animation still reaches onDrawerOpened, which moves the drawer to the
        // last, topmost child.
        drawer.openDrawer(Gravity.START, false)
        assertSame(drawer, parent.getChildAt(parent.childCount - 1))
    }

    @Test
    fun backDoesNothingAndTheWebViewHidesWhilePaused() {
        // Built without the splash's intent, since back and the pause and resume visibility are
        // checked without sign-in.
        val controller = Robolectric.buildActivity(WebviewActivity::class.java).setup()
        val activity = controller.get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        controller.pause()
        assertEquals(View.INVISIBLE, activity.webView!!.visibility)
        controller.resume()
        assertEquals(View.VISIBLE, activity.webView!!.visibility)
    }
}
