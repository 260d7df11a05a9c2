package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * An empty Callback Clc Drawing Event where the call back parameter is a Sequence.
 * This mechanism makes injecting side effects in the listeners simple and lean.
 */
public class SequenceCallbackEvent implements SequenceCallbackClcDrawingEvent {

    /**
     * Does nothing by itself. Overrides supply the action to run on the sequence.
     */
    @Override
    public void callback(Sequence s) {
    }
}
