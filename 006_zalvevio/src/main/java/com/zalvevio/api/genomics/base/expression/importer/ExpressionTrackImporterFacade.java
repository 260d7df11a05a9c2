/*
 * Entry point that runs one expression track import from an ExpressionTrackImporterInput and may
 * fail with a user error, a general import error, or an interruption.
 */
package com.zalvevio.api.genomics.base.expression.importer;

public interface ExpressionTrackImporterFacade {
  void importExpressionTracks(ExpressionTrackImporterInput expressionTrackImporterParameters)
      throws ExpressionTrackImporterUserException, ExpressionTrackImporterException,
          InterruptedException;
}
