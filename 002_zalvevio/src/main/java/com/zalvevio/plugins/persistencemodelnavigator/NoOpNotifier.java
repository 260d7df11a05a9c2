/*
 * Implements the navigator's Notifier with a done method that does nothing; the navigator
 * reference is only stored.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

class NoOpNotifier implements PersistenceModelNavigator.Notifier {

    final PersistenceModelNavigator navigator;

    NoOpNotifier(final PersistenceModelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void done() {
    }

}
