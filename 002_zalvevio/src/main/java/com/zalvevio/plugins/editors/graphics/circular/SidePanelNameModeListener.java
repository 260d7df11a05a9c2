/*
 * Copies the feature layout model's name mode into the shared name-mode property whenever the side
 * panel model changes.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

final class SidePanelNameModeListener implements SidePanelListener {
  final Property nameMode;
  final FeatureLayoutModel featureLayoutModel;

  SidePanelNameModeListener(Property nameMode, FeatureLayoutModel featureLayoutModel) {
    this.nameMode = nameMode;
    this.featureLayoutModel = featureLayoutModel;
  }

  public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent event) {
    NameMode oldNameMode = (NameMode)nameMode.getValue();
    NameMode newNameMode = featureLayoutModel.getFeatureNameMode().asNameMode();
    // Nothing is copied when the property or the model's mode is NONE, so a model with names off
    // cannot switch the providers off through the property, and a property at NONE is not switched
    // back on.
    if(oldNameMode != NameMode.NONE && newNameMode != NameMode.NONE) {
      nameMode.setValue(newNameMode);
    }
  }
}
