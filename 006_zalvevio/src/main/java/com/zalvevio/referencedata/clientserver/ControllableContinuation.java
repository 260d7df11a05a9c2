/*
 * Wraps an observer so that a task split into a fixed number of equal phases reports one overall
 * 0–100 progress: next() moves to the next phase, done() reports completion, and stop requests
 * pass straight through.
 */
package com.zalvevio.referencedata.clientserver;

import com.zalvevio.api.base.command.direct.DirectControllable;

public class ControllableContinuation extends DirectControllable {

    private DirectControllable observer;
    private Integer fractions;

    private Integer fraction;

    public ControllableContinuation(DirectControllable observer, Integer fractions) {
        this.observer = observer;
        this.fractions = fractions;
        fraction = 0;
    }

    public void next(String statusDescription) {
        onStatusDescription(statusDescription);
        // Caps the phase index at fractions, so extra next() calls never push the base share past
        // 100.
        if (fraction + 1 <= fractions) {
            fraction++;
        }
    }

    public void done() {
        fraction = fractions;
        onProgress(100);
        onStatusDescription("done");
    }

    @Override
    public void onProgress(Integer progress) {
        // Integer arithmetic: with 6 fractions, phase 2 and progress 50, the base is 200/6=33 and
        // the share is 50/6=8, so 41 is sent.
        int baseProgress = (fraction * 100) / fractions;
        int fractionProgress = progress/fractions;
        observer.onProgress(baseProgress + fractionProgress);
    }

    @Override
    public void onStatusDescription(String statusDescription) {
        if (statusDescription != null && !statusDescription.isEmpty()) {
            observer.onStatusDescription(statusDescription);
        }
    }

    @Override
    public Boolean getShouldStop() {
        return observer.getShouldStop();
    }
}
