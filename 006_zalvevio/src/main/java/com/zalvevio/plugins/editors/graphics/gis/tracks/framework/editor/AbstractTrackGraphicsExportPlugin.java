/*
 * Shared base for exporting track graphics. The export region comes from the subclass's
 * TrackGraphicsExportAlgoParameters, evaluated against the application context on each call. A
 * listener factory lets a non-interactive canvas recompute its size when insertions change. The
 * two message formats each take two %s arguments: the region selection's chromosome or range, then
 * the exported tracks' genome or chromosome.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequentialGraphicsExportPlugin;

import java.util.Optional;

/**
 * Abstract class for exporting track graphics.
 */
public abstract class AbstractTrackGraphicsExportPlugin extends SequentialGraphicsExportPlugin {

  protected static final String INCOMPATBLE_REGION_SELECTION_CHROMOSOME_MESSAGE_FORMAT = "The chromosome for region selection [%s] is incompatible with the genome of the exported track(s) [%s]. This implies that insufficient pre-execution parameter validation has been performed for the region selection track";
  protected static final String INCOMPATBLE_REGION_SELECTION_RANGE_MESSAGE_FORMAT = "The range of the region selection [%s] is incompatible with the chromosome of the exported track(s) [%s]. This implies that insufficient pre-execution parameter validation has been performed for the region selection track";

  @Override
  protected abstract TrackGraphicsExportAlgoParameters getGraphicsExportAlgoParameters();

  @Override
  protected Optional<Region> getSelectionRegion() {
    // The parameters are fetched anew on every call, and an empty Optional is returned unchanged.
    return getGraphicsExportAlgoParameters().getRegionSelection(getApplicationContext());
  }


  /**
   * Only insertionsChanged acts, by invalidating the given canvas's size; every other editor event
   * is ignored.
   */
  protected static TrackEditorListener createCanvasResizedTrackEditorListener(final NonInteractiveCanvas canvas) {
    return new TrackEditorListener() {
      @Override
      public void chromosomeChanged() {
        // Do not care.
      }

      @Override
      public void insertionsChanged() {
        canvas.invalidateCanvasSize();
      }

      @Override
      public void viewBoundsChanged() {
        // Do not care.
      }

      @Override
      public void layoutChanged() {
        // Do not care.
      }

      @Override
      public void renderingChanged() {
        // We do not care.
      }

      @Override
      public void textChanged() {
        // We do not care.
      }

      @Override
      public void viewPositionChanged(final ViewPosition viewPosition, final boolean fromNewInsertions) {
        // We do not care.
      }
    };
  }

}
