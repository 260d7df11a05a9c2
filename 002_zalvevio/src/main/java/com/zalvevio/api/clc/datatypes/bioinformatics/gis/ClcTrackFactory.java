/*
 * Factory contract for CLC-specific track types; its only method returns a builder for an
 * expression comparison track from a name, a genome and an expression type.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

/**
 * Default track factory for all 'CLC specific' track types.
 */
public interface ClcTrackFactory {

    ExpressionComparisonTrackBuilder createExpressionComparisonTrackBuilder(String name, Genome genome, ExpressionComparisonTrack.ExpressionType expressionType);


}
