/*
 * The code is built on three lookups. resolveAttr turns a theme attribute into a resource id,
 * getThemedContext lays a theme over a context, and resolveColor reads a colour attribute.
 * getPrimaryColor feeds resolveColor with textColorPrimary, and getInactiveColor dims such a
 * colour by an alpha. Most public methods are one-line aliases of these, so a change to one of
 * these lookups reaches every alias. Some overloads share a name but not a meaning, such as
 * getThemeColor and getTextColor, so the argument list decides which lookup runs.
 */
package com.mivorio.dev710560.app822050;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours the audio screens take from their themes: the player controls follow the toolbar theme
 * (the attribute toolbar_theme), the repeat indicator the theme's colorPrimary.
 */
public class ThemeUtils {

    /** The resource an attribute of the context's theme points at; 0 when the theme has none. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the end; a theme without the attribute makes
        // resolveAttribute return false, and the method then returns 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * This and the eight methods after it, down to resolveThemeRes, return what resolveAttr
     * returns.
     */
    public static int resolveResourceId(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int getAttrResourceId(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int resolveThemeAttr(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int resolveThemeId(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int resolveThemeAttribute(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int getResourceId(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int getThemeAttr(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int getThemeResId(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    public static int resolveThemeRes(Context context, int attr) {
        return resolveAttr(context, attr);
    }

    /** The context with the theme (a style resource) laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        // Each call makes a new wrapper; the given context keeps its own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Returns the themed context, not colours. The six methods after it, loadTheme and obtainTheme
     * do the same.
     */
    public static Context getThemeColors(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context getTheme(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context withTheme(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context resolveTheme(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    /** The primary text colour of the theme (a style resource) laid over the context's. */
    public static int getTextColor(Context context, int themeResId) {
        // Themes first and then reads textColorPrimary, so the colour comes from the given style;
        // the toolbar theme, for example, gives the control colour.
        return getPrimaryColor(getThemedContext(context, themeResId));
    }

    public static int getThemeStyle(Context context, int themeResId) {
        // Returns a colour int, the same as getTextColor(Context, int), not a style.
        return getTextColor(context, themeResId);
    }

    public static Context loadTheme(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    public static Context obtainTheme(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * This and the five methods after it, down to resolveThemeColor, return what
     * getPrimaryColor(Context) returns.
     */
    public static int getPrimaryTextColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int getForegroundColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int getBaseColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int getTitleColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int accentOf(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int resolveThemeColor(Context themed) {
        return getPrimaryColor(themed);
    }

    /** The colour of active controls, given the theme's text colour: that colour itself. */
    public static int getIconColor(int textColor) {
        // Returns its argument unchanged; getPrimaryColor(int) is the same identity.
        return textColor;
    }

    public static int getPrimaryColor(int textColor) {
        return getIconColor(textColor);
    }

    /**
     * Unlike getTextColor(Context, int), this reads the context's own theme with no style laid
     * over it.
     */
    public static int getTextColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int getThemeColor(Context themed) {
        // The one-argument overload always reads textColorPrimary; getThemeColor(Context, int)
        // below resolves the attribute it is given.
        return getPrimaryColor(themed);
    }

    public static int getControlColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int getActiveColor(Context themed) {
        return getPrimaryColor(themed);
    }

    public static int contrastColor(Context themed) {
        return getPrimaryColor(themed);
    }

    /** The active colour dimmed by the theme's disabledAlpha: the colour of controls that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Falls back to half opacity when the theme has no disabledAlpha.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return dim(activeColor, alpha);
    }

    /** The active colour dimmed by half, given the theme's text colour instead of the theme. */
    public static int getInactiveColor(int textColor, int activeColor) {
        // The fixed factor is one half: 0xFF112233 gives 0x80112233.
        return dim(activeColor, 0.5f);
    }

    private static int dim(int color, float alpha) {
        // Scales only the alpha byte and keeps the RGB bits. For 0xFF112233 at 0.5: 255 × 0.5 =
        // 127.5, which rounds to 128 (0x80), giving 0x80112233. The unsigned shift keeps a set top
        // bit from turning the alpha negative.
        return (color & 0x00ffffff) | (Math.round((color >>> 24) * alpha) << 24);
    }

    /**
     * This and the seven methods after it, down to tintColor, return getInactiveColor(Context,
     * int).
     */
    public static int getSecondaryColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int getSecondaryTextColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int getTintColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int getAccentColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int adjustFor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int getDimmedColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int deriveColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    public static int tintColor(Context themed, int activeColor) {
        return getInactiveColor(themed, activeColor);
    }

    /** The colour an attribute of the context's theme gives (a colour or a colour resource). */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // A missing attribute gives 0, fully transparent black.
            return 0;
        }
        // The theme holds a colour literal, so its data is the colour; otherwise the attribute
        // points at a resource that ContextCompat resolves to a colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * This and the four methods after it, down to getColorAttr, return what resolveColor returns.
     */
    public static int resolveColorAttr(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getColorAttr(Context context, int attr) {
        return resolveColor(context, attr);
    }
}
