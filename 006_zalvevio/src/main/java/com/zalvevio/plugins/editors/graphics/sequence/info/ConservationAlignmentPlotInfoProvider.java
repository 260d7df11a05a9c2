/*
 * Conservation plot provider that adds only wiring of its own: name and id come from its model,
 * and the remaining behavior comes from the abstract alignment plot base class.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Alignment plot info provider that displays an alignment conservation plot.
 */
public class ConservationAlignmentPlotInfoProvider extends AbstractAlignmentPlotInfoProvider<ConservationAlignmentPlotInfoProviderModel> {

  public ConservationAlignmentPlotInfoProvider(WorkbenchManager manager,
      ConservationAlignmentPlotInfoProviderModel infoProviderModel) {
    super(manager, infoProviderModel);
  }

  @Override
  public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
    // The model's createClone ignores the editor model and returns a fresh default model, so
    // settings of this provider's model are not carried over to the clone.
    ConservationAlignmentPlotInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
    return new ConservationAlignmentPlotInfoProvider(getManager(), modelClone);
  }

  @Override
  public String getName() {
    return infoProviderModel.getName();
  }

  @Override
  public String getId() {
    return infoProviderModel.getId();
  }

}
