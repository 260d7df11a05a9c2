package com.zalvevio.plugins.preferences;

/**
 * Simple runnable to ensure UI refresh in UI thread
 */
class UiRefresher implements Runnable {

    final LocaleLoader loader;

    UiRefresher(LocaleLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Runs on the event thread after availableLocales is filled, so updateUI builds the full
        // list.
        loader.preference.updateUI();
    }
}
