/*
 * Binds each String[] item to Android's built-in two-line row. The first element fills the upper
 * line and the second element, when the array has one, fills the lower line. A row handed back by
 * the list for reuse is refilled instead of inflating a new one.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Two-line rows for the test screens: each item is {title, text}; the text may be null.
 */
public class SimpleListItem2Adapter extends ArrayAdapter<String[]> {

    public SimpleListItem2Adapter(Context context, List<String[]> items) {
        super(context, android.R.layout.simple_list_item_2, items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a row the list is recycling. A new row is inflated only when there is
        // none, and attachToRoot is false because the list adds the row itself.
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);

        String[] item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item[0]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.length > 1 ? item[1] : null);
        return view;
    }
}
