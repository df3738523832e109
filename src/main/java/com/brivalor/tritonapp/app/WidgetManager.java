package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * Keeps the ordered widget list and the selected index, and notifies listeners of selection and
 * list changes. The index is INVALID_WIDGET_IDX when nothing is selected.
 */
public class WidgetManager {
    private static final String TAG = Log.makeTag("WidgetManager");

    public static final int INVALID_WIDGET_IDX = -1;
    private static final String SAVE_INT_SELECTED_WIDGET_IDX = "SelectedWidgetIdx";
    private static final String SAVE_ARRAYLIST_WIDGETBUNDLE = "WidgetBundleArrayList";

    private int mSelectedWidgetIdx;
    private Context mContext;
    private ArrayList<Bundle> mWidgetList;
    private ArrayList<OnWidgetSelectedListener> mOnWidgetSelectedListeners;
    private ArrayList<OnWidgetListChangedListener> mOnWidgetListChangedListeners;

    /**
     * Constructor
     */
    public WidgetManager(Context context, Bundle savedInstanceState) {
        mSelectedWidgetIdx = INVALID_WIDGET_IDX;
        mWidgetList = new ArrayList<>();
        mContext = context;

        if (savedInstanceState != null) {
            // After restore the list is whatever the bundle held; if the key is absent it can be
            // null, replacing the empty list made above.
            mWidgetList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_WIDGETBUNDLE);
            mSelectedWidgetIdx = savedInstanceState.getInt(SAVE_INT_SELECTED_WIDGET_IDX);
        }
    }

    /**
     * Save the values that we need for the widgets on a configuration change.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(SAVE_ARRAYLIST_WIDGETBUNDLE, mWidgetList);
        outState.putInt(SAVE_INT_SELECTED_WIDGET_IDX, mSelectedWidgetIdx);
    }

    /**
     * Release the references.
     */
    protected void release() {
        if (mOnWidgetSelectedListeners != null) {
            mOnWidgetSelectedListeners.clear();
            mOnWidgetSelectedListeners = null;
        }

        if (mOnWidgetListChangedListeners != null) {
            mOnWidgetListChangedListeners.clear();
            mOnWidgetListChangedListeners = null;
        }

        // After release, setWidgetList passes a null context to FragmentUtil.normalize.
        mContext = null;
    }

    /**
     * Get the widget list.
     */
    public ArrayList<Bundle> getWidgetList() {
        return mWidgetList;
    }

    /**
     * Set the widget list.
     */
    public void setWidgetList(ArrayList<Bundle> widgetList) {
        // Keep a reference on the selected widget
        Bundle selectedWidget = getSelectedWidget();
        String selectedWidgetId = null;
        if (selectedWidget != null) {
            selectedWidgetId = selectedWidget.getString("Id");
        }

        // The list object itself is kept and refilled, so references from getWidgetList stay the
        // same object.
        mWidgetList.clear();

        // Copy the widget list
        if (widgetList != null) {
            for (Bundle widget : widgetList) {
                FragmentUtil.normalize(mContext, widget);
                mWidgetList.add(widget);
            }
        }

        // Listeners hear about the new list before the selection is restored. mSelectedWidgetIdx
        // keeps its old value, so if the widget is at the same index no selection event is sent.
        notifyWidgetListChanged();

        // Select again the previously selected widget; none when the new list doesn't have it
        int selectedWidgetIdx = getWidgetIdxWithId(selectedWidgetId);
        if (selectedWidgetIdx >= 0 && selectedWidgetIdx < getWidgetCount()) {
            selectWidgetByIdx(selectedWidgetIdx);
        } else {
            selectWidgetByIdx(INVALID_WIDGET_IDX);
        }
    }

    /**
     * Notify the listeners that the widget list was modified.
     */
    @SuppressWarnings("unchecked")
    private void notifyWidgetListChanged() {
        if (mOnWidgetListChangedListeners != null && !mOnWidgetListChangedListeners.isEmpty()) {
            // Listeners are called on a copy so one can add or remove listeners during the
            // callback without breaking the loop.
            ArrayList<OnWidgetListChangedListener> listeners =
                    (ArrayList<OnWidgetListChangedListener>) mOnWidgetListChangedListeners.clone();

            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).onWidgetListChanged(this, mWidgetList);
            }
        }
    }

    /**
     * Add an OnWidgetSelectedListener to the listener list.
     */
    public void addOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        if (mOnWidgetSelectedListeners == null) {
            mOnWidgetSelectedListeners = new ArrayList<OnWidgetSelectedListener>();
        }
        // Duplicates are ignored, so each listener is called once per event.
        if (!mOnWidgetSelectedListeners.contains(listener)) {
            mOnWidgetSelectedListeners.add(listener);
        }
    }

    /**
     * Remove an OnWidgetSelectedListener from the listener list.
     */
    public void removeOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        if (mOnWidgetSelectedListeners == null) {
            return;
        }

        mOnWidgetSelectedListeners.remove(listener);
    }

    /**
     * Notify all listeners that a widget has changed.
     */
    @SuppressWarnings("unchecked")
    private void notifyWidgetSelected() {
        if (mOnWidgetSelectedListeners != null && !mOnWidgetSelectedListeners.isEmpty()) {
            ArrayList<OnWidgetSelectedListener> listeners =
                    (ArrayList<OnWidgetSelectedListener>) mOnWidgetSelectedListeners.clone();
            // The widget is null when the index is out of range, yet listeners are still called
            // with that index.
            Bundle selectedWidget = getSelectedWidget();

            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).onWidgetSelected(this, selectedWidget, mSelectedWidgetIdx);
            }
        }
    }

    /**
     * Add an OnWidgetListChangedListener to the listener list.
     */
    public void addOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        if (mOnWidgetListChangedListeners == null) {
            mOnWidgetListChangedListeners = new ArrayList<OnWidgetListChangedListener>();
        }
        if (!mOnWidgetListChangedListeners.contains(listener)) {
            mOnWidgetListChangedListeners.add(listener);
        }
    }

    /**
     * Remove an OnWidgetListChangedListener from the listener list.
     */
    public void removeOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        if (mOnWidgetListChangedListeners == null) {
            return;
        }

        mOnWidgetListChangedListeners.remove(listener);
    }

    /**
     * Get the widget count.
     */
    public int getWidgetCount() {
        return mWidgetList.size();
    }

    /**
     * Get the selected widget.
     */
    public Bundle getSelectedWidget() {
        if (mSelectedWidgetIdx >= 0 && mSelectedWidgetIdx < mWidgetList.size()) {
            return mWidgetList.get(mSelectedWidgetIdx);
        }

        return null;
    }

    /**
     * Get the index of the selected widget.
     */
    public int getWidgetIdx() {
        return mSelectedWidgetIdx;
    }

    /**
     * Select the widget with a specified ID.
     */
    public void selectWidgetById(String widgetId) {
        int widgetIdx = getWidgetIdxWithId(widgetId);
        if (widgetIdx >= 0) {
            selectWidgetByIdx(widgetIdx);
        } else {
            Log.w(TAG, "No widget found with ID: " + widgetId);
        }
    }

    /**
     * Select the widget with a specified index.
     */
    public void selectWidgetByIdx(int widgetIdx) {
        // Reselecting the current index sends no notification. The index is not range checked
        // here.
        if (mSelectedWidgetIdx == widgetIdx) {
            return;
        }

        mSelectedWidgetIdx = widgetIdx;
        notifyWidgetSelected();
    }

    /**
     * Select the first widget that have a specified class.
     */
    public void selectWidgetByClassName(String className) {
        int widgetIdx = getFirstWidgetIdxWithClassName(className);
        if (widgetIdx >= 0) {
            selectWidgetByIdx(widgetIdx);
        } else {
            Log.w(TAG, "No widget found with classname: " + className);
        }
    }

    /**
     * Get the widget at a specified index.
     */
    public Bundle getWidgetAtIdx(int widgetIdx) {
        if (widgetIdx >= 0 && widgetIdx < mWidgetList.size()) {
            return mWidgetList.get(widgetIdx);
        }

        return null;
    }

    /**
     * Get the index of a widget with a specified ID.
     */
    public int getWidgetIdxWithId(String widgetId) {
        // Null or empty IDs never match; the first widget whose "Id" equals the value wins.
        if (!TextUtils.isEmpty(widgetId)) {
            for (int i = 0, n = mWidgetList.size(); i < n; i++) {
                if (widgetId.equals(mWidgetList.get(i).getString("Id"))) {
                    return i;
                }
            }
        }
        return INVALID_WIDGET_IDX;
    }

    /**
     * Get the first widget with a specified fragment class name.
     */
    public int getFirstWidgetIdxWithClassName(String className) {
        int result = INVALID_WIDGET_IDX;

        // Returns the first match in list order, or INVALID_WIDGET_IDX for an empty name or no
        // match.
        if (!TextUtils.isEmpty(className)) {
            for (int i = 0, n = mWidgetList.size(); i < n; ++i) {
                Bundle w = mWidgetList.get(i);
                if (className.equals(w.getString("Class"))) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Listener that's called when another widget is selected.
     */
    public interface OnWidgetSelectedListener {
        void onWidgetSelected(WidgetManager widgetManager, Bundle widget, int idx);
    }

    /**
     * Listener that's called when the widget list is modified.
     */
    public interface OnWidgetListChangedListener {
        void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList);
    }
}
