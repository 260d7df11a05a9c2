/*
 * Adds sequence-specific handling on top of SequentialGraphicsExportPlugin, driven by the region
 * keys of SequenceTypeGraphicsExportAlgoParameters: it turns them into the selection Region,
 * adjusts a sequence editor's layout model for export, and reports an inverted region during
 * parameter checking. Subclasses must supply the sequence-type parameters.
 */
package com.zalvevio.baseimplementation.exportplugins.graphics;

import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Optional;

public abstract class SequenceTypeGraphicsExportPlugin extends SequentialGraphicsExportPlugin {

  /*
  Constants for defining maximum supported sequence count of layout strategies, which keep the number of columns fixed
   */
  protected static final int MAX_SUPPORTED_SEQUENCE_COUNT_FOR_VERTICAL_CASCADING_LAYOUTS = 100;

  /*
  Constants for defining maximum rendered child objects
   */
  protected static final int MAX_RENDERED_CHILD_OBJECTS = 100;

  @Override
  protected abstract SequenceTypeGraphicsExportAlgoParameters getGraphicsExportAlgoParameters();

  @Override
  protected Optional<Region> getSelectionRegion() {
    // Empty when the toggle is off; otherwise the start and end keys are passed as they stand,
    // e.g. 10 and 200 give new Region(10, 200).
    SequenceTypeGraphicsExportAlgoParameters graphicsExportParameters = getGraphicsExportAlgoParameters();
    if (!graphicsExportParameters.useRegionSelectionKey.get()) {
      return Optional.empty();
    }
    return Optional.of(new Region(graphicsExportParameters.regionSelectionStartKey.get(), graphicsExportParameters.regionSelectionEndKey.get()));
  }

  /**
   * Always unlocks numbers on the layout model; with a region selected wrap mode is set to 0,
   * otherwise wrap mode 2 becomes mode 1 with wrap length 200 and any other mode is kept.
   */
  protected static final void conditionallyAdjustSequenceLayoutMode(SequenceTypeGraphicsExportAlgoParameters parameters, SequenceTypeEditorModel editorModel) {
    SequenceLayoutModel layoutModel = editorModel.getLayoutModel();
    layoutModel.setLockNumbers(false);
    if (parameters.useRegionSelectionKey.get()) {
      layoutModel.setWrapMode(0);
    }
    else {
      if (layoutModel.getWrapMode() == 2) {
        layoutModel.setWrapMode(1);
        layoutModel.setWrapLength(200);
      }
    }
  }

  @Override
  public void checkParametersAndInput(ClcObject[] objects, ExportAlgoParameters parameters, Target<String> problems) {
    // Parent checks run first; the region check applies only to sequence-type parameters and adds
    // a problem for an end below the start, the case validateInner instead corrects by moving the
    // end.
    super.checkParametersAndInput(objects, parameters, problems);
    if (parameters instanceof SequenceTypeGraphicsExportAlgoParameters) {
      SequenceTypeGraphicsExportAlgoParameters graphicsExportParameters = (SequenceTypeGraphicsExportAlgoParameters) parameters;
      if (graphicsExportParameters.useRegionSelectionKey.get() && graphicsExportParameters.regionSelectionEndKey.get() < graphicsExportParameters.regionSelectionStartKey.get()) {
        problems.put("The end position of the region selection must be larger than or equal to the start position");
      }
    }
  }


}
