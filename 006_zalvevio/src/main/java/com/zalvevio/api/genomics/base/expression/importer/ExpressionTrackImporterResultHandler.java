package com.zalvevio.api.genomics.base.expression.importer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;

/**
 * A ExpressionTrackImporterResultHandler is used to receive each track imported by an expression track importer.
 *
 */
public interface ExpressionTrackImporterResultHandler {
    /**
     * Called once for each track the importer produces, with the name the track is reported under.
     */
    void importedExpressionTrack(String name, ExpressionTrack expressionTrack);
}
