package com.brivalor.tritonapp.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows a list of weather bundles, each in a {@link WeatherViewHolder} on the given item layout.
 * The list is the caller's own: it refills it and calls notifyDataSetChanged.
 */
public class WeatherAdapter extends RecyclerView.Adapter<WeatherViewHolder> {
    private final int mItemLayoutId;
    private final ArrayList<Bundle> mItems;


    public WeatherAdapter(int itemLayoutId, @NonNull ArrayList<Bundle> items) {
        mItemLayoutId = itemLayoutId;
        // The list is kept, not copied, so the caller's changes show after notifyDataSetChanged.
        mItems = items;
    }


    @NonNull
    @Override
    public WeatherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, so RecyclerView adds the view itself and the parent's layout
        // params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutId, parent, false);
        return new WeatherViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull WeatherViewHolder holder, int position) {
        holder.update(mItems.get(position));
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
