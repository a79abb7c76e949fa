/*
 * A segmented tab bar that turns each inflated child into a tab. After inflation every child gets
 * a selector background, with only the first and last children rounded on their outer corners.
 * TextView children also get text colors that invert when selected. Selection is stored only in
 * each child's isSelected flag. onClick updates those flags, and selectedTabPosition reads them
 * back. Tab events go to the optional TabSelectListener.
 */
package com.selsalix.amara.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.R
import com.selsalix.amara.utilities.px

class RoundTabLayout(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Set in init from attribute index 3.
     */
    private var radius: Float
    /**
     * Init always overwrites these three values, so an unset attribute yields 0 rather than these
     * initial values.
     */
    private var mainColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private var bgColor = Color.WHITE
    private var borderWidth = 1
    /**
     * When this is null, clicks still change the selection but report nothing.
     */
    var listener: TabSelectListener? = null

    init {
        val a: TypedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.RoundTabLayout, 0, 0
        )
        try {
            radius = a.getDimension(3, 0f)
            mainColor = a.getColor(2, 0)
            bgColor = a.getColor(0, 0)
            borderWidth = a.getDimension(1, 0f).toInt()

        } finally {
            a.recycle()
        }
    }

    override fun onFinishInflate() {
        // With a single child, index 0 matches the first branch before lastPos does, so only its
        // left corners are rounded.
        val lastPos = childCount - 1
        repeat(childCount) {
            val view = getChildAt(it)
            when (it) {
                0 -> {
                    setTabBackground(
                            view,
                            mainColor,
                            bgColor,
                            borderWidth,
                            floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius)
                    )
                }

                lastPos -> {
                    setTabBackground(
                            view,
                            mainColor,
                            bgColor,
                            borderWidth,
                            floatArrayOf(0f, 0f, radius, radius, radius, radius, 0f, 0f)
                    )
                }

                else -> {
                    setTabBackground(
                            view,
                            mainColor,
                            bgColor,
                            borderWidth,
                            floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
                    )
                }
            }
            if (view is TextView) {
                setTabTextColor(
                        view, mainColor, bgColor
                )
            }
            view.setOnClickListener(this)
            // The first child starts selected.
            view.isSelected = it == 0
        }
        super.onFinishInflate()
    }

    override fun onClick(view: View) {
        repeat(childCount) {
            // The listener is called before isSelected changes, so it sees the old selection. For
            // example, if tab 0 is selected and tab 1 is clicked, onTabDeselected(0) and then
            // onTabSelected(1) are called.
            handleListenerCalls(view, getChildAt(it), it)
            getChildAt(it).isSelected = view == getChildAt(it)
        }
    }

    private fun handleListenerCalls(clickedView: View, currentView: View, position: Int) {
        listener?.let {
            when {
                // An unselected clicked tab reports selected, and a selected clicked tab reports
                // reselected. Any other tab that was selected reports deselected. Other tabs
                // report nothing.
                !clickedView.isSelected && currentView == clickedView -> {
                    it.onTabSelected(position)
                }
                clickedView.isSelected && currentView == clickedView -> {
                    it.onTabReselected(position)
                }
                currentView.isSelected && currentView != clickedView -> {
                    it.onTabDeselected(position)
                }
                else -> {
                }
            }
        }
    }

    private fun setTabTextColor(view: TextView, mainColor: Int, backgroundColor: Int) {
        // Selected text takes the background color and unselected text takes the main color, the
        // reverse of the tab's fill.
        view.setTextColor(
                ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf(-android.R.attr.state_selected)),
                        intArrayOf(backgroundColor, mainColor)
                )
        )
    }

    private fun setTabBackground(
            view: View,
            mainColor: Int,
            backgroundColor: Int,
            borderWidth: Int = 0.px.toInt(),
            radii: FloatArray
    ) {
        val selectedDrawable = GradientDrawable()
        selectedDrawable.setColors(intArrayOf(mainColor, mainColor))
        selectedDrawable.cornerRadii = radii
        selectedDrawable.setStroke(borderWidth, mainColor)

        // The copy keeps the radii and stroke. mutate gives it its own state, so changing its
        // colors leaves the selected drawable untouched.
        val normalDrawable = selectedDrawable.constantState!!.newDrawable().mutate() as GradientDrawable
        normalDrawable.setColors(intArrayOf(backgroundColor, backgroundColor))

        val selector = StateListDrawable()
        // StateListDrawable uses the first entry whose states match, and every view matches
        // exactly one of these two.
        selector.addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        selector.addState(intArrayOf(-android.R.attr.state_selected), normalDrawable)

        view.background = selector
    }

    /**
     * The first selected child's index, or INVALID_POSITION when no child is selected.
     */
    val selectedTabPosition: Int
        get() = (0 until childCount).filter { getChildAt(it).isSelected }.firstOrNull()
            ?: TabLayout.Tab.INVALID_POSITION

    fun setSelected(position: Int) {
        // Out-of-range positions are ignored. Valid ones go through onClick, so the listener fires
        // just as it does for a tap.
        if (position >= 0 && position < childCount) {
            onClick(getChildAt(position))
        }
    }

    /**
     * Only onTabSelected must be implemented. The other two default to doing nothing.
     */
    interface TabSelectListener {
        fun onTabSelected(position: Int)
        fun onTabReselected(position: Int) {}
        fun onTabDeselected(position: Int) {}
    }
}
