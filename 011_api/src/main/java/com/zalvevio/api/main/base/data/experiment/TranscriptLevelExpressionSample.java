/*
 * A sample that gives, for an experimental row index, its transcript rows.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.DoubleInt;

public interface TranscriptLevelExpressionSample extends ExperimentalSample {
    DoubleInt getTranscriptRows(final int experimentalRowIndex);

}
