package com.brivalor.tritonapp.data;

import android.os.Bundle;

/**
 * A sort choice of a list: "Id" is the item key to sort on, "Label" the string resource of its
 * name.
 */
public abstract class SortBundle extends TdBundle {

    public static final String INT_LABEL = "Label";

    public static void normalize(Bundle sortBundle) {
        if (sortBundle == null) {
            return;
        }

        // An absent Label reads as 0, which gives "0" here.
        putDefaultId(sortBundle, "SortBundle", String.valueOf(sortBundle.getInt(INT_LABEL)));
    }
}
