/*
 * Starts the main activity on a station through the Device helper and checks the app's Td views.
 * It covers three things: a station's skin reaches the drawer row and the alarm toggle and is
 * redone on a station change, the alarm toggle queues enable or disable work only on clicks, and
 * the custom views build their content from either constructor. It also checks that an image whose
 * load was cut off by a detach still loads.
 */
package com.brivalor.tritonapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.brivalor.stdapp.Device;
import com.brivalor.stdapp.DeviceJobs;
import com.brivalor.stdapp.MainActivity;
import com.brivalor.stdapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TdViewTest {

    @Test
    public void stationSkinReachesTheDrawersViews() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");

        // The drawer's station row, a TdTextView: the station's primary colour and the foreground
        // that suits it replace the layout's colours
        TdTextView stationRow = (TdTextView) Device.drawerList(activity).getChildAt(0);
        // The background is the station's skin colour, and the text colour is compared with the
        // app resource chosen for that background.
        assertEquals(0xFF0B3D91, ((ColorDrawable) stationRow.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.stdapp_bright_foreground_dark), stationRow.getCurrentTextColor());

        // The alarm toggle's background is the skin's selector: checked, it draws the secondary colour
        TdCompoundImageButton alarm = activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        alarm.setChecked(true);
        // The background is a state-list selector, so getCurrent() returns the drawable for the
        // checked state.
        assertEquals(0xFFF2A900, ((ColorDrawable) alarm.getBackground().getCurrent()).getColor());
        alarm.setChecked(false);
        device.settle();

        // Another station re-skins the views on screen
        activity.selectStation("KTGOAM");
        device.settle();
        stationRow = (TdTextView) Device.drawerList(activity).getChildAt(0);
        // The second station's colours differ in both background and text, so a view left with the
        // first skin fails here.
        assertEquals(0xFF7A1C2C, ((ColorDrawable) stationRow.getBackground()).getColor());
        assertEquals(0xFFFFF4D6, stationRow.getCurrentTextColor());
        alarm.setChecked(true);
        // The checked drawable also follows the new skin, so the selector has been rebuilt rather
        // than kept.
        assertEquals(0xFFE6E6E6, ((ColorDrawable) alarm.getBackground().getCurrent()).getColor());
    }

    @Test
    public void aClickTogglesFromTheUserSetCheckedNot() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        TdCompoundImageButton alarm = activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        // This same list is checked after each step, so it follows the work the app queues. The
        // settle below empties it, which is why it is empty after setChecked(false).
        List<Intent> work = Device.pendingWork();
        assertFalse(alarm.isChecked());

        // The drawer asks AlarmService to enable the alarm only for a change the user made
        alarm.performClick();
        assertTrue(alarm.isChecked());
        // One click queues exactly one request.
        assertEquals(1, work.size());
        assertEquals("com.brivalor.alarm.ACTION_ENABLE", work.get(0).getAction());
        device.settle();
        // Running the queued enable work leaves the toggle checked.
        assertTrue(alarm.isChecked());

        // A change made in code unchecks the toggle but queues no work.
        alarm.setChecked(false);
        assertFalse(alarm.isChecked());
        assertTrue(work.isEmpty());

        // From unchecked, the first click checks and queues the enable request as the first entry.
        // The second click unchecks and queues the disable request as the second entry.
        alarm.performClick();
        alarm.performClick();
        assertFalse(alarm.isChecked());
        assertEquals("com.brivalor.alarm.ACTION_DISABLE", work.get(1).getAction());
    }

    @Test
    public void pickerAndRadioButtonBuiltAsTheirConstructorsAreCalled() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");

        // From code: the time picker has its hour and minute pickers
        TdTimePicker picker = new TdTimePicker(activity);
        // The one-argument constructor must already inflate the picker's children, found here by
        // the minute picker's id.
        assertNotNull(picker.findViewById(R.id.tritonApp_alarm_numberpicker_minute));

        // As the layout inflater builds it: a radio button, with its radio mark
        TdRadioButton radio = new TdRadioButton(activity, null);
        assertNotNull(radio.getButtonDrawable());
    }

    @Test
    public void anImageDetachedWhileLoadingLoadsWhenAttachedAgain() throws Exception {
        Device device = new Device();
        MainActivity activity = device.start("KTGOFM");
        FrameLayout parent = activity.findViewById(R.id.stdApp_main_viewGroup_widgetContainer);
        TdImageView image = new TdImageView(activity);
        parent.addView(image);

        // The first load starts while the view is attached; the removal and re-adding below
        // interrupt it.
        image.setMainImageUrl("http://localhost:8642/covers/wind-across-the-plains/512x512bb.jpg", 0);
        parent.removeView(image);
        parent.addView(image);
        // The same URL is set again after re-attaching, so a repeat of a URL whose load was cut
        // off must not be skipped.
        image.setMainImageUrl("http://localhost:8642/covers/wind-across-the-plains/512x512bb.jpg", 0);
        // settleUntil reports whether the drawable became a bitmap before it gave up.
        assertTrue(device.settleUntil(() -> image.getDrawable() instanceof BitmapDrawable));
    }
}
