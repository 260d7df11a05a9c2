/*
 * A Notifier that lets several expansions share one AtomicInteger and forwards completion to the
 * parent notifier once.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.util.concurrent.atomic.AtomicInteger;

class CountdownNotifier implements PersistenceModelNavigator.Notifier {

    final AtomicInteger elementsLeftToExpand;
    final PersistenceModelNavigator.Notifier notifier;
    final PersistenceModelNavigator navigator;

    CountdownNotifier(final PersistenceModelNavigator navigator, final AtomicInteger ecountdown, final PersistenceModelNavigator.Notifier notifierParent) {
        this.navigator = navigator;
        this.elementsLeftToExpand = ecountdown;
        this.notifier = notifierParent;
    }

    @Override
    public void done() {
        // Only the call that brings the counter to exactly zero fires the parent. For example,
        // starting at 3, the third call fires it, and any later calls go negative and fire
        // nothing.
        if (this.elementsLeftToExpand.decrementAndGet() == 0) {
            this.notifier.done();
        }
    }
}
