package com.zalvevio.plugins.preferences;

import java.util.Comparator;
import java.util.Locale;

/**
 * Class for sorting the locales based on the name displayed to the user
 */
class DisplayNameComparator implements Comparator<Locale> {
    final LocaleLoader loader;

    DisplayNameComparator(LocaleLoader loader) {
        this.loader = loader;
    }

    @Override
    public int compare(Locale first, Locale second) {
        // Both display names are lowercased, so the order ignores case. The names are in the
        // default display locale.
        return first.getDisplayName().toLowerCase().compareTo(second.getDisplayName().toLowerCase());
    }
}
