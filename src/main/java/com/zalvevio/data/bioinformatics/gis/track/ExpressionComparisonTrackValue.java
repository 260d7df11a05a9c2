package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of ExpressionComparisonTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ExpressionComparisonTrackValue extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;

    public int expressionTypeValue;
}
