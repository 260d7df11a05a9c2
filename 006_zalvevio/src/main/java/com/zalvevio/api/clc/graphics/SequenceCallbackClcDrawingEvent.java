package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * A callback Clc drawing event where the parameter is a sequence. This illustrates
 * the power of the {@link CallbackClcEvent} interface.
 */
public interface SequenceCallbackClcDrawingEvent extends CallbackClcEvent<Sequence> {
}
