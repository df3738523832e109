package com.brivalor.tritonapp.station;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.adapter.BundleArrayAdapter;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * The stations of the app config ("Bundles"), sorted on the key that the "SortBundle" names:
 * DisplayName, Genre, City, or Coordinates (nearest first). A tap goes to the parent's
 * OnListItemSelectedListener.
 */
public abstract class StationListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int itemLayoutId, ArrayList<Bundle> items) {
        return new BundleArrayAdapter(context, itemLayoutId, items) {
            @Override
            protected ViewHolder createItemViewHolder(View view) {
                return new StationViewHolder(view);
            }
        };
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        // A new comparator for each list, bound to the activity's context.
        return new StationComparator(getActivity());
    }


    /**
     * Orders stations on the sort id; stations that are equal on it, or lack it, go by name.
     */
    public static class StationComparator extends TdBundle.Comparator {
        private final Context mContext;
        private Location mLocation;

        public StationComparator(Context context) {
            // Only the application context is kept, so the comparator holds no reference to the
            // activity.
            mContext = context.getApplicationContext();
        }

        @Override
        public void setSortBundle(Bundle sortBundle) {
            super.setSortBundle(sortBundle);
            // The location is read once per sort, so every pair is measured from the same place.
            mLocation = LocationUtil.getLastKnownNetworkLocation(mContext);
        }

        @Override
        protected int internalCompare(Bundle a, Bundle b) {
            String sortId = getSortId();
            int rc;

            if ("Coordinates".equals(sortId)) {
                // MAX_VALUE distances compare equal, so stations without a distance fall back to
                // the name.
                rc = Double.compare(getDistance(a), getDistance(b));
            } else {
                // Any other sort id is compared as a string field, e.g. Genre or City.
                rc = compareStrField(a, b, sortId);
            }

            if (rc == 0) {
                // DisplayName breaks ties, so the order is stable for stations equal on the sort
                // id.
                rc = compareStrField(a, b, "DisplayName");
            }

            return rc;
        }

        /**
         * Metres from the last known location; stations without coordinates, or with no known
         * location, sort last.
         */
        private double getDistance(Bundle station) {
            double[] coords = station.getDoubleArray("Coordinates");
            // Only the first two entries are read, latitude then longitude.
            if (mLocation == null || coords == null || coords.length < 2) {
                return Double.MAX_VALUE;
            }

            // distanceBetween writes the distance in metres into results[0], so one slot is
            // enough.
            float[] results = new float[1];
            Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), coords[0], coords[1], results);
            return results[0];
        }
    }


    /**
     * Row of a station: its name, genre and city.
     */
    public static class StationViewHolder extends ViewHolder {

        public StationViewHolder(View rootView) {
            super(rootView);
        }

        @Override
        protected String makeTag() {
            return Log.makeTag("StationViewHolder");
        }

        @Override
        protected void addNestedWidgets(@NonNull View rootView) {
            // Nothing to do.
        }

        @Override
        protected void addViewUpdaters() {
            // The same keys the comparator sorts on: DisplayName, Genre and City.
            addTextViewUpdater(R.id.tritonApp_stationList_textView_name, "DisplayName");
            addTextViewUpdater(R.id.tritonApp_stationList_textView_genre, "Genre");
            addTextViewUpdater(R.id.tritonApp_stationList_textView_city, "City");
        }
    }
}
