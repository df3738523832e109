/*
 * Shows a panel-styled dialog with a live clock and two choices for the alarm: Snooze or OK.
 * showDialog builds the fragment through newInstance, which stores the layout resource ID as an
 * argument. onCreate reads that ID, and onCreateContentView inflates it. A runtime receiver for
 * the per-minute time tick is registered on the activity in onActivityCreated and unregistered in
 * onDestroyView. Snooze pauses PlayerService and enqueues ACTION_SNOOZE to AlarmService. OK
 * enqueues ACTION_DISABLE. Both buttons then dismiss the dialog.
 */
package com.brivalor.tritonapp.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.Date;

public class AlarmSnoozeDialogFragment extends TdDialogFragment {

    public static final String ARG_LAYOUT = "Layout";

    private TextView mCurrentTimeView;
    private BroadcastReceiver mTimeTickReceiver;
    private int mLayoutId;


    /**
     * Instantiate a new AlarmSnoozeDialogFragment.
     */
    private static AlarmSnoozeDialogFragment newInstance(int layoutId) {

        // newInstance is private and showDialog is its only caller, so every dialog shown this way
        // carries the layout argument.
        AlarmSnoozeDialogFragment fragment = new AlarmSnoozeDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutId);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Display a dialog.
     */
    public static void showDialog(@NonNull FragmentActivity fragmentActivity, int layoutId) {

        AlarmSnoozeDialogFragment dialogFragment = newInstance(layoutId);
        dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "AlarmSnoozeDialogFragment");
    }


    /**
     * Called when the dialog is starting.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Style
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        // Read the layout resource argument
        Bundle args = getArguments();
        // The arguments bundle is kept when the framework recreates the fragment, so the layout ID
        // is read again after recreation.
        if (args != null) {

            mLayoutId = args.getInt(ARG_LAYOUT);
        }
    }


    /**
     * Called when the view hierarchy of the dialog is being detached.
     */
    @Override
    public void onDestroyView() {

        if (mTimeTickReceiver != null) {

            // The receiver was registered on the activity, so it must be unregistered there,
            // before super.onDestroyView.
            getActivity().unregisterReceiver(mTimeTickReceiver);
        }

        // Clearing the reference makes any later tick a no-op in refreshCurrentTimeView, because
        // that method checks for null.
        mCurrentTimeView = null;

        super.onDestroyView();
    }


    /**
     * Return the resource ID of the dialog title. 
     * 
     * @return A resource ID, or 0 for no title.
     */
    @Override
    public int getTitleResourceId() {

        return R.string.tritonApp_alarm_snooze;
    }


    /**
     * Called when the dialog's activity has been created
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mTimeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent) {

                refreshCurrentTimeView();
            }
        };
        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at runtime.
        // It keeps the clock label current while the dialog is open.
        getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }


    /**
     * Called to inflate the dialog's view.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        View view = inflater.inflate(mLayoutId, null);

        if (view != null) {

            // Current time
            mCurrentTimeView = view.findViewById(R.id.tritonApp_alarm_snoozePopup_textView_currentTime);
            // This fills the label at once, since the first tick can be up to a minute away.
            refreshCurrentTimeView();

            // "Snooze" button
            Button snoozeButton = view.findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze);
            if (snoozeButton != null) {

                snoozeButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        onSnoozeClick();
                    }
                });
            }

            // "OK" button
            Button okButton = view.findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok);
            if (okButton != null) {

                okButton.setText(R.string.tritonApp_common_ok);

                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick( View v) {

                        onOkClick();
                    }
                });
            }
        }

        return view;
    }


    /**
     * Called when the "OK" button is clicked.
     */
    private void onOkClick() {

        // Disable the alarm
        Intent serviceIntent = new Intent(getActivity(), AlarmService.class);
        serviceIntent.setAction(AlarmService.ACTION_DISABLE);
        // AlarmService acts on this only if the alarm is enabled. It then cancels the pending
        // broadcast it shares with the snooze event and sends ACTION_DISABLED.
        AlarmService.enqueueWork(getActivity(), serviceIntent);

        dismiss();
    }


    /**
     * Called when the "Snooze" button is clicked.
     */
    private void onSnoozeClick() {

        Activity activity = getActivity();

        // Pause the player
        Intent pauseIntent = new Intent(getActivity(), PlayerService.class);
        pauseIntent.setAction(PlayerService.ACTION_PAUSE);
        // The pause request goes to PlayerService as a started service, separate from the alarm
        // work queue.
        activity.startService(pauseIntent);

        // Snooze the alarm
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.setAction(AlarmService.ACTION_SNOOZE);
        // The snooze alarm uses the same PendingIntent as the daily alarm, so AlarmManager
        // replaces the scheduled event with one five minutes from now.
        AlarmService.enqueueWork(getContext(), intent);

        dismiss();

        // With SNOOZE_DELAY_MINUTES at 5, the toast reads the snooze title followed by " : 5
        // mins".
        Toast.makeText(activity, getResources().getString(R.string.tritonApp_alarm_snooze) + " : " + AlarmService.SNOOZE_DELAY_MINUTES + " mins", Toast.LENGTH_LONG).show();
    }


    /**
     * Refresh the time label.
     */
    private void refreshCurrentTimeView() {

        if (mCurrentTimeView != null) {

            String timeStr = DateFormat.getTimeFormat(getActivity()).format(new Date());
            mCurrentTimeView.setText(timeStr);
        }
    }
}
