// Stand-in for the Johren SDK's drawer view: a DrawerLayout holding one plain menu panel at the
// start edge.
package com.johren.game.sdk.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

class JohrenDrawerLayout(context: Context, attrs: AttributeSet?) : DrawerLayout(context, attrs) {
    init {
        val menu = TextView(context)
        menu.text = "Menu"
        menu.setTextColor(Color.WHITE)
        menu.setBackgroundColor(Color.rgb(32, 48, 96))
        val width = (240 * resources.displayMetrics.density).toInt()
        addView(menu, LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
    }
}
