package com.brivalor.tritonapp.data;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public final class BundleUtil {

    private BundleUtil() {
    }

    /**
     * Fills the one missing value of start, end and duration from the two others.
     *
     * @param bundle      Bundle to normalize, can be null
     * @param startKey    Key of the start timestamp (long, ms)
     * @param endKey      Key of the end timestamp (long, ms)
     * @param durationKey Key of the duration (int, ms)
     */
    public static void normalizeStartEndDuration(Bundle bundle, String startKey, String endKey, String durationKey) {
        // Only a missing value is filled. When all three are present, or fewer than two, the
        // bundle is left unchanged.
        if (bundle == null) {
            return;
        }

        boolean hasStart = bundle.containsKey(startKey);
        boolean hasEnd = bundle.containsKey(endKey);
        boolean hasDuration = bundle.containsKey(durationKey);

        if (hasStart && hasDuration && !hasEnd) {
            // For example, start 1000 and duration 500 give end 1500.
            bundle.putLong(endKey, bundle.getLong(startKey) + bundle.getInt(durationKey));
        }
        else if (hasStart && hasEnd && !hasDuration) {
            // The long difference is cast to int, the type kept for durations.
            bundle.putInt(durationKey, (int) (bundle.getLong(endKey) - bundle.getLong(startKey)));
        }
        else if (hasEnd && hasDuration && !hasStart) {
            bundle.putLong(startKey, bundle.getLong(endKey) - bundle.getInt(durationKey));
        }
    }

    /**
     * Readable text of a bundle, its keys sorted and its sub-bundles expanded.
     */
    public static String bundleToStr(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder("{");
        // Keys are sorted so that equal bundles always print the same text, e.g. "{a=1, b={c=x}}".
        for (String key : new TreeSet<>(bundle.keySet())) {
            // More than the opening brace means an entry has already been written.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(valueToStr(bundle.get(key)));
        }
        return sb.append('}').toString();
    }

    private static String valueToStr(Object value) {
        if (value instanceof Bundle) {
            return bundleToStr((Bundle) value);
        }

        // Arrays, primitive ones included, are turned into lists so that their elements print
        // instead of the array identity.
        if (value != null && value.getClass().isArray()) {
            ArrayList<Object> items = new ArrayList<>();
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                items.add(Array.get(value, i));
            }
            value = items;
        }

        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(valueToStr(item));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }

    /**
     * Deep comparison of two bundles: same keys, and equal values, sub-bundles and lists
     * compared the same way.
     */
    public static boolean bundleEquals(Bundle a, Bundle b) {
        if (a == b) {
            return true;
        }
        else if (a == null || b == null || !a.keySet().equals(b.keySet())) {
            return false;
        }

        for (String key : a.keySet()) {
            if (!valueEquals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof Bundle && b instanceof Bundle) {
            return bundleEquals((Bundle) a, (Bundle) b);
        }
        else if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                if (!valueEquals(listA.get(i), listB.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // deepEquals compares arrays element by element, primitive arrays included. Mixed types
        // fall back to equals.
        return Objects.deepEquals(a, b);
    }
}
