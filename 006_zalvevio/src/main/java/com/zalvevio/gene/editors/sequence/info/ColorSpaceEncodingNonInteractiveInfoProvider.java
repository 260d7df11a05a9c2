/*
 * Wraps the color space model as a non-interactive info provider. createClone asks the model for a
 * clone bound to the canvas's editor model, returns null if the model gives none, and otherwise
 * wraps the clone in a new provider, so each editor gets its own encoding probe and display flags.
 * The node provider model, graph component and graph label accessors all return null.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NonInteractiveInfoProvider;

import java.awt.Component;

public class ColorSpaceEncodingNonInteractiveInfoProvider extends NonInteractiveInfoProvider<ColorSpaceEncodingInfoProviderModel> implements GraphInfoProvider, SequenceGraphNodeProvider {

  public ColorSpaceEncodingNonInteractiveInfoProvider(final ColorSpaceEncodingInfoProviderModel infoProviderModel) {
    super(infoProviderModel);
  }

  public InfoProvider createClone(final SequenceTypeCanvasRendererContext canvasRendererContext) {
    final ColorSpaceEncodingInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
    if (modelClone == null) {
      return null;
    }
    return new ColorSpaceEncodingNonInteractiveInfoProvider(modelClone);
  }

  public SequenceGraphNodeProviderModel getNodeProviderModel() {
    return null;
  }

  public Component getGraphComponent() {
    return null;
  }

  public String getGraphLabel() {
    return null;
  }
}
