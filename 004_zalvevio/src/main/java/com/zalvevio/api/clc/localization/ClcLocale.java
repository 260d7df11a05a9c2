package com.zalvevio.api.clc.localization;

import java.util.Locale;

/**
 * A wrapper class for the {@link Locale} class.
 *
 *
 */
public final class ClcLocale {

    /**
     * Set once by each constructor; getLocale is package-private, so only this package can read
     * the wrapped Locale.
     */
    private final Locale locale;

    /**
     * Locale for the biomedical field.
     */
    public static final ClcLocale BIOMEDICAL = new ClcLocale("biomedical");

    /**
     * Locale for the genomics field.
     */
    public static final ClcLocale GENOMICS = new ClcLocale("genomics");

    /**
     * Language-independent root locale.
     */
    public static final ClcLocale DEFAULT = new ClcLocale();

    /**
     * Creates a new instance of the {@link ClcLocale} class with the specified language code
     * and country code.
     *
     * @param languageCode language code (see {@link Locale})
     * @param countryCode country code (see {@link Locale})
     */
    public ClcLocale(final String languageCode, final String countryCode) {
        // Locale lowercases the language and uppercases the country, so arguments differing only
        // in case give equal locales.
        locale = new Locale(languageCode, countryCode);
    }

    /**
     * Creates a new instance of the {@link ClcLocale} class with the specified language code.
     *
     * @param languageCode language code (see {@link Locale})
     */
    public ClcLocale(final String languageCode) {
        locale = new Locale(languageCode);
    }

    /**
     * Creates a new instance of the {@link ClcLocale} class set to the language-independent locale.
     */
    public ClcLocale() {
        // Every no-argument instance, DEFAULT included, wraps the shared Locale.ROOT constant.
        locale = Locale.ROOT;
    }

    /**
     * Gives access to the underlying {@link Locale}.
     *
     * @return an instance of the {@link Locale} class
     */
    final Locale getLocale() {
        return locale;
    }

}
