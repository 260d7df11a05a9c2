/*
 * Lets listeners learn that a batch of changes starts and ends. The default methods do nothing.
 * The static helpers call begin or end on each listener in the collection's iteration order.
 */
package com.zalvevio.api.clc.util.listener;

import java.util.Collection;

public interface ListenerSupportingMultipleChanges {
    public default void beginMultipleChanges() {
    }

    public default void endMultipleChanges() {
    }

    public static void fireBeginMultipleChanges(Collection<? extends ListenerSupportingMultipleChanges> listeners) {
        for (final ListenerSupportingMultipleChanges listener : listeners) {
            listener.beginMultipleChanges();
        }
    }

    public static void fireEndMultipleChanges(Collection<? extends ListenerSupportingMultipleChanges> listeners) {
        for (final ListenerSupportingMultipleChanges listener : listeners) {
            listener.endMultipleChanges();
        }
    }
}
