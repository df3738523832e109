package com.brivalor.tritonapp.util;

import java.text.Normalizer;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Turns a text into a string that is safe as an ID, a cache key or a fragment tag: accents are
     * dropped and every character other than a letter, a digit or '_' becomes '_'.
     * Example: "Céline Dion_My Heart" gives "Celine_Dion_My_Heart".
     */
    public static String scrubString(String str) {
        // A null text gives an empty string, never null.
        if (str == null) {
            return "";
        }

        // NFD splits "é" into "e" plus a combining mark, which \p{M} then removes.
        String folded = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return folded.replaceAll("[^A-Za-z0-9_]", "_");
    }
}
