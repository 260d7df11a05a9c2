/*
 * Consensus track provider for non-interactive rendering: it shares the consensus model and
 * calculation but offers no settings panel, graph label or popup, and installs the null-returning
 * factory on its model.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;

import java.awt.Component;

public class ConsensusNonInteractiveInfoProvider extends NonInteractiveInfoProvider<ConsensusInfoProviderModel> implements GraphInfoProvider, AlignmentGraphNodeProvider {

  public ConsensusNonInteractiveInfoProvider(ConsensusInfoProviderModel infoProviderModel) {
    super(infoProviderModel);
    infoProviderModel.setConsensusInfoProviderFactory(new ConsensusInfoProviderNonInteractiveFactory());
  }

  @Override
  public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
    // Each clone gets a model bound to the new editor model, and the constructor below installs a
    // fresh non-interactive factory on it.
    ConsensusInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
    if (modelClone == null) {
      return null;
    }
    return new ConsensusNonInteractiveInfoProvider(modelClone);
  }

  @Override
  public AlignmentGraphNodeProviderModel getNodeProviderModel() {
    return infoProviderModel;
  }

  @Override
  public Component getGraphComponent() {
    return null;
  }

  @Override
  public String getGraphLabel() {
    return null;
  }

}
