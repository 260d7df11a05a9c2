/*
 * Pushes a change of the shared name-mode property out to every name-mode info provider and to the
 * feature layout model. NONE acts as off: a NONE value is not propagated, and a provider or model
 * already at NONE is left alone.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class NameModeChangeListener implements ChangeListener {
  final Property nameMode;
  final List nameModeInfoProviders;
  final FeatureLayoutModel featureLayoutModel;

  NameModeChangeListener(Property nameMode, List nameModeInfoProviders,
			 FeatureLayoutModel featureLayoutModel) { 
    this.nameMode = nameMode;
    this.nameModeInfoProviders = nameModeInfoProviders;
    this.featureLayoutModel = featureLayoutModel;             
  }
  
  public void stateChanged(ChangeEvent e) {
    NameMode newNameMode = (NameMode)nameMode.getValue();
    if(newNameMode == NameMode.NONE) { return; }
    for(Iterator iter = nameModeInfoProviders.iterator(); iter.hasNext();) {
      NameModeInfoProvider nameModeInfoProvider = 
	(NameModeInfoProvider)iter.next();
      if(nameModeInfoProvider.getNameMode() == NameMode.NONE) { continue; }
      nameModeInfoProvider.setNameMode(newNameMode);
    } 
    
    // The model's mode is converted to a NameMode for comparison, and only a differing mode is
    // written back, which skips a redundant update when the change came from the model through
    // SidePanelNameModeListener.
    NameMode oldNameMode = featureLayoutModel.getFeatureNameMode().asNameMode();
    if(oldNameMode != NameMode.NONE && newNameMode != oldNameMode) {
      FeatureNameMode newFeatureNameMode = FeatureNameMode.from(newNameMode);
      featureLayoutModel.setFeatureNameMode(newFeatureNameMode);
    }
  }
}
