package com.callevex.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ListView

/**
 * A ListView whose height is capped by a separate maximum for portrait and for landscape.
 */
class MaxListView : ListView {


    /**
     * Heights are in pixels. -1 means unset, and no cap is applied until both values are set.
     */
    var maxHeightPortrait: Int = -1
    var maxHeightLandscape: Int = -1

    /**
     * Initializes with the context that the view is running in.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    /*
     * Initializes with the context and set of attributes from XML.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     *
     * @param attrs A collection of attributes from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    /**
     * Initializes with the context and set of attributes from XML, with the
     * specified default style applied.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs A collection of attributes from XML.
     * @param defStyle The default style to apply to this view. If 0, no style
     * will be applied (beyond what is included in the theme). This may either
     * be an attribute resource, whose value will be retrieved from the current
     * theme, or an explicit style resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /*
    * Initializes with the context and set of attributes from XML, default
    * style applied, and additional style.
    *
    * @param context The Context the view is running in, through which it can
    * access the current theme, resources, etc.
    *
    * @param attrs A collection of attributes from XML. *
    * @param defStyleAttr The attribute with default style to apply to this view. If 0, no style
    * will be applied (beyond what is included in the theme). This may either be an attribute
    * resource, whose value will be retrieved from the current theme, or an explicit style
    *
    * @param defStyleRes A resource identifier of a style resource that supplies default values for
    * the view, used only if defStyle is 0 or can not be found in the theme. Can be 0 to not look
    * for defaults.
    */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    fun init(ctx: Context) {
    }


    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A null configuration gives a null orientation, which is handled as portrait.
        val orientation = newConfig?.orientation
        updateHeight(orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Content below the cap keeps WRAP_CONTENT, otherwise the height is fixed to the cap. For
     * example, with a cap of 600, a measured height of 450 wraps and 900 becomes 600, which then
     * measures 600 and stays. The params are set again only when the height changes. The view
     * must already have layout params. Nothing changes until both caps are set.
     */
    private fun updateHeight(isLand: Boolean) {
        if (maxHeightLandscape == -1 || maxHeightPortrait == -1) {
            return
        }
        val height = if (isLand) maxHeightLandscape else maxHeightPortrait
        val params = layoutParams
        val newHeight = if (measuredHeight < height) ViewGroup.LayoutParams.WRAP_CONTENT else height
        if (params.height == newHeight) {
            return
        }
        params.height = newHeight
        layoutParams = params
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs after the base measure so measuredHeight reflects the list content.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val currentOrientation = context.resources.configuration.orientation
        updateHeight(
            currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    && currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        )
    }

}
