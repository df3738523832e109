package com.brivalor.tritonapp.alarm;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the alarm state that AlarmService sends back on ACTION_SYNC; results arriving while no
 * listener is set are dropped.
 */
public class AlarmResultReceiver extends ResultReceiver {
    private Listener mListener;

    /**
     * ResultReceiver runs onReceiveResult on this handler's thread; with a null handler it runs on
     * the thread that sent the result.
     */
    public AlarmResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null && resultData != null) {
            // A missing key reads as 0 or false, because these are the Bundle getter defaults.
            mListener.onAlarmResult(resultData.getLong(AlarmService.EXTRA_LONG_TIMESTAMP),
                    resultData.getBoolean(AlarmService.EXTRA_BOOL_ENABLED));
        }
    }

    public interface Listener {
        void onAlarmResult(long timestamp, boolean isEnabled);
    }
}
