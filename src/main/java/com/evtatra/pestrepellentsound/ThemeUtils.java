package com.evtatra.pestrepellentsound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Values read from the theme, and from a style such as the one toolbar_theme names.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    static int getAttributeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The style's primary and secondary text colours, read once by getTextColor or
     * getSecondaryColor.
     */
    static TypedArray getStyleAttributes(Context context, int style)
    {
        return context.obtainStyledAttributes(style, new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getTextColor(TypedArray attributes)
    {
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    static int getSecondaryColor(TypedArray attributes, int fallback)
    {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }
}
