/*
 * Runs on its own thread to fill the owning LocalePreference's availableLocales with the
 * NumberFormat locales, sorted by display name, and sets loading while it works. It then queues a
 * UiRefresher, so the combo box is rebuilt on the Swing event thread.
 */
package com.zalvevio.plugins.preferences;

import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
	 * Utility class for loading locales in a background thread
	 */
	class LocaleLoader extends Thread {
        final LocalePreference preference;

        LocaleLoader(LocalePreference preference) {
            this.preference = preference;
        }

		public void run() {
			super.run();
			preference.loading = true;

			preference.availableLocales = NumberFormat.getAvailableLocales();
			Arrays.sort(preference.availableLocales,new DisplayNameComparator(this) );
			SwingUtilities.invokeLater(new UiRefresher(this)); // to ensure UI thread
			preference.loading = false;
		}
	}
