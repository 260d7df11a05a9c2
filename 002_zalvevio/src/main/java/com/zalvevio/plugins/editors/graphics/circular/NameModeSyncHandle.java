/*
 * Undoes the listener registrations made when name-mode syncing is installed. It holds the layout
 * model, the side panel listener, the provider list and a map from provider id to that provider's
 * info listener.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class NameModeSyncHandle implements Cleanupable {
  final FeatureLayoutModel featureLayoutModel;
  final SidePanelListener sidePanelListener;
  final List nameModeInfoProviders;
  final Map infoListeners;

  NameModeSyncHandle(FeatureLayoutModel featureLayoutModel,
		     SidePanelListener sidePanelListener,
		     List nameModeInfoProviders,
		     Map infoListeners) {
    this.featureLayoutModel = featureLayoutModel;
    this.sidePanelListener = sidePanelListener;
    this.nameModeInfoProviders = nameModeInfoProviders;
    this.infoListeners = infoListeners;
  }
  
  public void cleanup() {
    featureLayoutModel.removeSidePanelListener(sidePanelListener);
    for(Iterator iter = nameModeInfoProviders.iterator(); iter.hasNext();) {
      NameModeInfoProvider nameModeInfoProvider = 
	(NameModeInfoProvider)iter.next();
      // Listeners are looked up by provider id, so each id must still match the key used when the
      // listener was stored; a provider with no entry passes null to removeInfoListener.
      nameModeInfoProvider.removeInfoListener((InfoListener)infoListeners.get(nameModeInfoProvider.getId()));
    }
  }
}
