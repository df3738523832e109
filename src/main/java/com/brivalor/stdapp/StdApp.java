/*
 * Starts analytics when the application is created and turns a station's colors into the skin
 * colors and drawables registered with the base class. initStationSkinColors derives opaque
 * primary and secondary colors, translucent variants, three-stop gradients and foregrounds, stores
 * them in fields and maps theme placeholder colors to them with putSkinColor.
 * initStationSkinDrawables then builds plain, tinted, gradient and state-list drawables from those
 * fields. The state lists fetch plain drawables registered moments earlier, so the color step has
 * to run first and the plain drawables have to exist before the selectors.
 */
package com.brivalor.stdapp;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.util.AnalyticsTracker;

public class StdApp extends TritonApp {

    final static private int[] STATE_ENABLED = {android.R.attr.state_enabled};
    /**
     * An empty state set matches every state, so it is added last to a selector as the fallback.
     */
    final static private int[] STATE_DISABLED = {};
    final static private int[] STATE_ENABLED_CHECKED = {android.R.attr.state_enabled, android.R.attr.state_checked};
    final static private int[] STATE_ENABLED_ACTIVATED = {android.R.attr.state_enabled, android.R.attr.state_activated};
    final static private int[] STATE_ENABLED_PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};

    // Alpha flags constants
    private final static int ALPHA_FLAG_ENABLED = 0xFF000000;
    /**
     * Alpha bytes ORed onto a 24-bit RGB value: ENABLED makes the color opaque, while DISABLED and
     * OVERLAY both give alpha 0x2C, so the color stays see-through.
     */
    private final static int ALPHA_FLAG_DISABLED = 0x2C000000;
    private final static int ALPHA_FLAG_OVERLAY = 0x2C000000;

    // Skin colors
    private final int[] mPrimaryColorGradient = new int[3];
    /**
     * Three stops each: index 1 is the base color, index 0 is lightened by 0.10 and index 2 by
     * -0.10, used as the start, middle and end of a gradient.
     */
    private final int[] mSecondaryColorGradient = new int[3];
    private int mPrimaryColor;
    private int mPrimaryColorDisabled;
    private int mSecondaryColor;
    private int mSecondaryColorOverlay;

    @Override
    public void onCreate() {

        super.onCreate();

        // Initialize the analytics tracker
        AnalyticsTracker tracker = AnalyticsTracker.getTracker(this, true);
        // Runs in Application.onCreate, so the tracker is initialized before any activity starts.
        tracker.initialize();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Skin (Color)
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void initStationSkinColors(Bundle station) {

        // Without a station nothing is recomputed, and the fields keep their previous values, or
        // zero if no station was ever applied.
        if(station == null)
            return;

        Resources res = getResources();

        // Default theme foreground colors
        int darkForeground = res.getColor(R.color.stdapp_bright_foreground_dark) & 0xFFFFFF;
        int lightForeground = res.getColor(R.color.stdapp_bright_foreground_light) & 0xFFFFFF;

        // Primary color
        int primaryColor = station.getInt("PrimaryColor") & 0xFFFFFF;
        // A missing key returns -1, which picks the dark or light default foreground by how dark
        // the primary color is; a supplied value only has its alpha stripped.
        int primaryColorFg = station.getInt("PrimaryForegroundColor", -1);
        if (primaryColorFg == -1)
            primaryColorFg = ColorUtil.isDark(primaryColor) ? darkForeground : lightForeground;    // Decide which foreground to use based on primary color brightness
        else
            primaryColorFg &= 0xFFFFFF; // Remove alpha because we will add full alpha ahead

        // Secondary color
        int secondaryColor = station.getInt("SecondaryColor") & 0xFFFFFF;
        int secondaryColorFg = station.getInt("SecondaryForegroundColor", -1);
        if (secondaryColorFg == -1)
            secondaryColorFg = ColorUtil.isDark(secondaryColor) ? darkForeground : lightForeground;    // Decide which foreground to use based on secondary color brightness
        else
            secondaryColorFg &= 0xFFFFFF;   // Remove alpha because we will add full alpha ahead

        // Foreground colors with full alpha
        int primaryColorFgOpaque = primaryColorFg | ALPHA_FLAG_ENABLED;
        int secondaryColorFgOpaque = secondaryColorFg | ALPHA_FLAG_ENABLED;

        // Example: a PrimaryColor of 0x80336699 was masked to 0x336699, becomes 0xFF336699 here
        // and 0x2C336699 as the disabled variant.
        primaryColor = primaryColor | ALPHA_FLAG_ENABLED;
        mPrimaryColor = primaryColor;
        mPrimaryColorDisabled = (primaryColor & 0xFFFFFF) | ALPHA_FLAG_DISABLED;

        mPrimaryColorGradient[1] = mPrimaryColor;
        mPrimaryColorGradient[0] = ColorUtil.lighten(mPrimaryColorGradient[1], 0.10f);
        mPrimaryColorGradient[2] = ColorUtil.lighten(mPrimaryColorGradient[1], -0.10f);

        secondaryColor = secondaryColor | ALPHA_FLAG_ENABLED;
        mSecondaryColor = secondaryColor;
        mSecondaryColorOverlay = (secondaryColor & 0xFFFFFF) | ALPHA_FLAG_OVERLAY;

        mSecondaryColorGradient[1] = mSecondaryColor;
        mSecondaryColorGradient[0] = ColorUtil.lighten(mSecondaryColorGradient[1], 0.10f);
        mSecondaryColorGradient[2] = ColorUtil.lighten(mSecondaryColorGradient[1], -0.10f);

        // Put colors to skins map
        putSkinColor(res.getColor(R.color.stdapp_station_primary), mPrimaryColor);
        putSkinColor(res.getColor(R.color.stdapp_station_primary_foreground), primaryColorFgOpaque);
        putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_start), mPrimaryColorGradient[0]);
        putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_end), mPrimaryColorGradient[2]);

        putSkinColor(res.getColor(R.color.stdapp_station_secondary), mSecondaryColor);
        putSkinColor(res.getColor(R.color.stdapp_station_secondary_foreground), secondaryColorFgOpaque);
        putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_start), mSecondaryColorGradient[0]);
        putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_end), mSecondaryColorGradient[2]);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Skin (Drawable)
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void initStationSkinDrawables(Bundle station) {

        // The plain drawables come first because the selectors fetch them with getSkinDrawable;
        // moving a selector above them would make it read drawables not yet built for this
        // station.
        initSkin_stdapp_frame_station_secondary();
        initSkin_stdapp_btn_state_disabled_station();
        initSkin_stdapp_btn_state_normal_station();
        initSkin_stdapp_btn_state_pressed();
        initSkin_stdapp_btn_state_pressed_overlay();
        initSkin_stdapp_gradient_station_primary();
        initSkin_stdapp_btn_selector_checkable_station();
        initSkin_stdapp_btn_selector_checkable_station_overlay();
        initSkin_stdapp_btn_selector_checkable_station_transparent();
        initSkin_stdapp_btn_selector_station();
        initSkin_stdapp_btn_selector_station_transparent();
    }

    /**
     * Tints the secondary frame drawable with the secondary color.
     */
    private void initSkin_stdapp_frame_station_secondary() {

        final Drawable drawable = getResources().getDrawable(R.drawable.stdapp_frame_station_secondary);
        // SRC_ATOP paints the secondary color only where the drawable already has pixels, keeping
        // its shape and alpha.
        drawable.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);

        putSkinDrawable(R.drawable.stdapp_frame_station_secondary, drawable);
    }

    private void initSkin_stdapp_btn_state_disabled_station() {
        ColorDrawable colorDrawable = new ColorDrawable(mPrimaryColorDisabled);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_station, colorDrawable);
    }

    private void initSkin_stdapp_btn_state_normal_station() {
        ColorDrawable colorDrawable = new ColorDrawable(mPrimaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_normal_station, colorDrawable);
    }

    private void initSkin_stdapp_btn_state_pressed() {
        ColorDrawable colorDrawable = new ColorDrawable(mSecondaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed, colorDrawable);
    }

    private void initSkin_stdapp_btn_state_pressed_overlay() {
        ColorDrawable colorDrawable = new ColorDrawable(mSecondaryColorOverlay);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay, colorDrawable);
    }

    private void initSkin_stdapp_gradient_station_primary() {
        // TOP_BOTTOM places index 0 at the top, index 1 in the middle and index 2 at the bottom.
        GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mPrimaryColorGradient);
        putSkinDrawable(R.drawable.stdapp_gradient_station_primary, gradDrawable);
    }

    private void initSkin_stdapp_btn_selector_checkable_station() {
        // A StateListDrawable uses the first entry the view's state matches, so pressed, activated
        // and checked precede the plain enabled entry, and the empty set, which matches anything,
        // stays last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        drawable.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station, drawable);
    }

    private void initSkin_stdapp_btn_selector_checkable_station_overlay() {
        // With no enabled or fallback entry, any other state matches nothing and no drawable is
        // drawn, so the content shows through except under the translucent pressed color.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        drawable.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        drawable.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_overlay, drawable);
    }

    private void initSkin_stdapp_btn_selector_checkable_station_transparent() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_transparent, drawable);
    }

    private void initSkin_stdapp_btn_selector_station() {
        // Activated and checked are not listed, so an enabled button in those states matches
        // STATE_ENABLED and shows the normal primary color.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        drawable.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station, drawable);
    }

    private void initSkin_stdapp_btn_selector_station_transparent() {
        // Only pressed while enabled draws the secondary color; any other state draws nothing.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station_transparent, drawable);
    }
}
