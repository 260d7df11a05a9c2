/*
 * Implements the importer facade by passing the input straight to the static
 * ExpressionTrackImporter entry point, so its exceptions and any interruption reach the caller
 * unchanged.
 */
package com.zalvevio.genomics.base.algo.expression;

import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterException;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterFacade;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterInput;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterUserException;

public class ExpressionTrackImporterFacadeImpl implements ExpressionTrackImporterFacade {

    /**
     * Holds no state, so any instance behaves the same.
     */
    public ExpressionTrackImporterFacadeImpl() {
    }

    @Override
    public void importExpressionTracks(ExpressionTrackImporterInput expressionTrackImporterInput) throws ExpressionTrackImporterUserException, ExpressionTrackImporterException, InterruptedException {
        ExpressionTrackImporter.importExpressionTracks(expressionTrackImporterInput);
    }

}
