package com.brivalor.tritonapp.station;

import com.brivalor.tritonapp.data.TdBundle;

import java.util.Locale;

/**
 * A station of the app config; two stations are the same when their "Id" is.
 */
public abstract class StationBundle extends TdBundle {

    /**
     * The station name of a stream mount: the mount less its codec or variant suffix,
     * e.g. "KTGOFMAAC" and "KTGOFM_SC" give "KTGOFM".
     */
    public static String mountToName(String mount) {
        if (mount == null) {
            return null;
        }

        // Locale.ROOT keeps the upper-casing the same whatever the device language.
        String name = mount.trim().toUpperCase(Locale.ROOT);
        // Cut at the first '_' only when it is not the first character, so "_X" stays whole.
        int variantIdx = name.indexOf('_');
        if (variantIdx > 0) {
            name = name.substring(0, variantIdx);
        }
        // Runs after the '_' cut, e.g. " ktgofmaac_sc " gives "KTGOFMAAC", then "KTGOFM". The
        // length check keeps "AAC" from becoming empty.
        if (name.endsWith("AAC") && name.length() > 3) {
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }
}
