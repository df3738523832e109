/*
 * Marks a bundle as a list section header: normalize sets the ListSection flag and a default Id
 * derived from the Text1 label, and isListSection tests that flag; a null bundle is ignored or
 * answers false.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;

import com.brivalor.tritonapp.data.TdBundle;

/**
 * A section header row of a list: its label is "Text1".
 */
public abstract class ListSectionBundle extends TdBundle {

    public static final String STR_TEXT1 = "Text1";
    public static final String BOOL_LIST_SECTION = "ListSection";

    public static void normalize(Bundle sectionBundle) {
        if (sectionBundle == null) {
            return;
        }

        sectionBundle.putBoolean(BOOL_LIST_SECTION, true);
        putDefaultId(sectionBundle, "ListSectionBundle", sectionBundle.getString(STR_TEXT1));
    }

    public static boolean isListSection(Bundle bundle) {
        return bundle != null && bundle.getBoolean(BOOL_LIST_SECTION);
    }
}
