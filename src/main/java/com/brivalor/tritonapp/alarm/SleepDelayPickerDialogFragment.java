package com.brivalor.tritonapp.alarm;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.view.TdCircularSeekBar;

/**
 * Sleep delay picker dialog fragment.
 */
public class SleepDelayPickerDialogFragment extends TdDialogFragment {

    protected static final String ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS = "DefaultSleepDelayTimeMillis";

    private static final int PROGRESS_DEFAULT = 15;
    private static final int PROGRESS_MAX = 60;
    private static final String SAVED_PROGRESS = "ProgressSaved";

    private TdCircularSeekBar mCircularSeekBar;
    private int mProgress = PROGRESS_DEFAULT;
    private TextView mSleepTimeView;
    private int mDefaultLayoutId;


    /**
     * Called when the dialog is starting.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read the layout resource argument
        long defaultSleepDelayTimeMillis = -1L;
        Bundle args = getArguments();
        if (args != null) {

            mDefaultLayoutId = args.getInt(ARG_LAYOUT_ID);
            defaultSleepDelayTimeMillis = args.getLong(ARG_DEFAULT_SLEEP_DELAY_TIME_MILLIS);
        }

        // Default progress, unless the user's progress was saved before a recreation
        if (defaultSleepDelayTimeMillis > 0 && savedInstanceState == null) {

            // Converts milliseconds to whole minutes; example: 1800000 ms gives 30. Any seconds
            // remainder is dropped.
            mProgress = (int) (defaultSleepDelayTimeMillis / 60000L);

        } else if (savedInstanceState != null) {

            mProgress = savedInstanceState.getInt(SAVED_PROGRESS, PROGRESS_DEFAULT);
        }
    }


    /**
     * Return the resource ID of the dialog title.
     *
     * @return A resource ID, or 0 for no title.
     */
    @Override
    public int getTitleResourceId() {

        return R.string.tritonApp_alarm_sleepDelayPicker_title;
    }


    /**
     * @return The circular sleep delay view.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        View view = inflater.inflate(mDefaultLayoutId, null);

        if (view != null) {

            // Circular seek bar
            mCircularSeekBar = view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
            mCircularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

                @Override
                public void onProgressChanged( CircularSeekBar circularSeekBar, int progress, boolean fromUser) {

                    mProgress = progress;
                    updateSleepTimeView();
                }
            });
            // The max is set before the progress, so a stored value up to 60 is not clamped by an
            // earlier, smaller max.
            mCircularSeekBar.setMax(PROGRESS_MAX);
            mCircularSeekBar.setProgress(mProgress);

            // Sleep timer view
            mSleepTimeView = view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time);

            // Cancel button
            Button cancelButton = view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_cancel);
            if (cancelButton != null) {

                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick( View v) {

                        dismiss();
                    }
                });
            }

            // 'OK' button
            Button okButton = view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set);
            if (okButton != null) {

                okButton.setText(R.string.tritonApp_common_ok);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick( View v) {

                        if (mCircularSeekBar != null) {

                            // Progress is in minutes; example: 20 gives 1200000 ms.
                            long delayMillis = mCircularSeekBar.getProgress() * 60000L;

                            Intent serviceIntent = new Intent(getActivity(), SleepService.class);
                            serviceIntent.setAction(SleepService.ACTION_ENABLE);
                            serviceIntent.putExtra(SleepService.EXTRA_DELAY, delayMillis);
                            getActivity().startService(serviceIntent);
                        }
                        dismiss();
                    }
                });
            }
        }

        return view;
    }


    /**
     * Called when the dialog's activity has been created
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // This runs after the view is built, so mSleepTimeView exists and shows the initial
        // progress.
        updateSleepTimeView();

        if (mCircularSeekBar != null) {

            mCircularSeekBar.updateSkin();
        }
    }


    /**
     * Called to ask the fragment to save its current dynamic state, so it can later be reconstructed in a new instance.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // The value is restored in onCreate, ahead of any default delay argument.
        savedInstanceState.putInt(SAVED_PROGRESS, mProgress);
    }


    /**
     * Update the sleep time view.
     */
    private void updateSleepTimeView() {

        if (mSleepTimeView != null) {

            Resources res = getResources();
            // The plural form and the number shown both use the minute count; example: 1 picks the
            // singular "minute" string.
            String timeStr = res.getQuantityString(
                    R.plurals.tritonApp_alarm_sleepDelayTime,
                    mProgress,
                    mProgress);
            mSleepTimeView.setText(timeStr);
        }
    }
}
