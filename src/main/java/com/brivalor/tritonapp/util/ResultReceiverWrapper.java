/*
 * Lets a caller receive a ResultReceiver's results through a listener set after construction, with
 * no subclassing needed. Results that arrive while no listener is set are dropped.
 */
package com.brivalor.tritonapp.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResultReceiverWrapper extends ResultReceiver {
    private OnReceiveResultListener mOnReceiveResultListener;

    public ResultReceiverWrapper() {
        // The no-argument Handler binds to the calling thread's looper, so results are delivered
        // on that thread.
        this(new Handler());
    }

    public ResultReceiverWrapper(Handler handler) {
        super(handler);
    }


    public void setListener(OnReceiveResultListener listener) {
        mOnReceiveResultListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mOnReceiveResultListener != null)
            mOnReceiveResultListener.onReceiveResult(this, resultCode, resultData);
    }

    public interface OnReceiveResultListener {
        void onReceiveResult(ResultReceiverWrapper receiver, int resultCode, Bundle resultData);
    }
}
