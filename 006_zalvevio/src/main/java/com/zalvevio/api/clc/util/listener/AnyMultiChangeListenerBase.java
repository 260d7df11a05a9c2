/*
 * Merges change notifications into batches. Subclasses report changes through onAnyChangeOrRecord:
 * outside a batch it calls onAnyChange at once, inside nested begin/end pairs it only counts. When
 * the outermost end brings the nesting count to zero, onAnyChange fires once if any change was
 * counted. Example: begin, begin, two changes, end, end gives a single onAnyChange at the second
 * end.
 */
package com.zalvevio.api.clc.util.listener;

import com.zalvevio.api.clc.util.NonNegativeCount;

public abstract class AnyMultiChangeListenerBase implements ListenerSupportingMultipleChanges {

    private final NonNegativeCount multipleChangeCount = new NonNegativeCount();
    private int changeCountWhileMultipleChanges = 0;

    protected abstract void onAnyChange();

    protected void onAnyChangeOrRecord() {
        if (isMultipleChanges()) {
            ++changeCountWhileMultipleChanges;
        } else {
            onAnyChange();
        }
    }

    @Override
    public void beginMultipleChanges() {
        multipleChangeCount.increment();

        if (isBeginFirstMultipleChanges()) {
            // Reset only at the outermost begin, so changes counted in an earlier batch cannot
            // trigger a call for this one.
            changeCountWhileMultipleChanges = 0;
        }
    }

    @Override
    public void endMultipleChanges() {
        multipleChangeCount.decrement();

        // A batch in which nothing changed ends without a notification.
        if (isEndLastMultipleChanges() && changeCountWhileMultipleChanges > 0) {
            onAnyChange();
        }
    }

    protected boolean isMultipleChanges() {
        return multipleChangeCount.isNotZero();
    }

    protected boolean isBeginFirstMultipleChanges() {
        return multipleChangeCount.isOne();
    }

    protected boolean isEndLastMultipleChanges() {
        return multipleChangeCount.isZero();
    }
}
