/*
 * Checks and normalizes ISO country and language codes, and turns codes into display names in the
 * device's default locale. The two normalizers report bad input through Assert.fail and return
 * null if that call returns.
 */
package com.brivalor.tritonapp.util;

import android.text.TextUtils;

import com.brivalor.util.Assert;

import java.util.Locale;

public abstract class LocaleUtil {
    private static final String TAG = "LocaleUtil";

    /**
     * Whitespace is trimmed only when the input is longer than two characters, and exactly two
     * characters must remain. For example, " us " trims to "us" and comes back as "US", while
     * "USA" is rejected.
     */
    public static String NormalizeCountryCode(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            Assert.fail("LocaleUtil: Country code is empty or null.");
            return null;
        }

        if (countryCode.length() > 2)
            countryCode = countryCode.trim();

        if (countryCode.length() != 2) {
            Assert.fail("LocaleUtil: ISO3166-2 country codes must be exactly 2 characters: \"" + countryCode + "\"");
            return null;
        }

        // Uppercased in the root locale, so a Turkish i doesn't become a dotted capital.
        return countryCode.toUpperCase(Locale.ROOT);
    }

    /**
     * Accepts a two-letter language, or a five-character language plus region. The first two
     * characters are lowercased. For five characters, the third is replaced by an underscore
     * whatever it was and the last two are uppercased, so "EN-us" becomes "en_US".
     */
    public static String NormalizeLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            Assert.fail("LocaleUtil: Locale code is empty or null.");
            return null;
        }
        if (language.length() > 2) {
            language = language.trim();
        }
        if ((language.length() != 2) && (language.length() != 5)) {
            Assert.fail("LocaleUtil: ISO639-1 language codes must be exactly 2 or 5 characters: \"" + language + "\"");

            return null;
        }
        StringBuilder normalizedLanguage = new StringBuilder(language);

        // Make the lang part lower case
        normalizedLanguage.setCharAt(0, Character.toLowerCase(normalizedLanguage.charAt(0)));
        normalizedLanguage.setCharAt(1, Character.toLowerCase(normalizedLanguage.charAt(1)));

        // Country code
        if (normalizedLanguage.length() == 5) {
            normalizedLanguage.setCharAt(2, '_');
            normalizedLanguage.setCharAt(3, Character.toUpperCase(normalizedLanguage.charAt(3)));
            normalizedLanguage.setCharAt(4, Character.toUpperCase(normalizedLanguage.charAt(4)));
        }

        return normalizedLanguage.toString();
    }

    public static String getLocalizedCountry(String iso3166) {
        // No country defined
        if (iso3166 == null)
            return null;

        Locale currentLocale = Locale.getDefault();
        // Only the country part affects the result, because getDisplayCountry names the country in
        // the default display locale; "DE" on an English device gives "Germany".
        Locale locale = new Locale(currentLocale.getLanguage(), iso3166);
        return locale.getDisplayCountry();
    }

    public static String getLocalizedLanguage(final String language) {
        // No lang defined
        if (language == null)
            return null;

        // Get the language name
        Locale locale = new Locale(language);
        String name = locale.getDisplayLanguage();

        // Capitalize its first letter.
        if (Character.isLowerCase(name.charAt(0)))
            name = name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);

        return name;
    }
}
