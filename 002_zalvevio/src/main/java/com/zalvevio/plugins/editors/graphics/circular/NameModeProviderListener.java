/*
 * Copies one provider's name mode into the shared property whenever that provider reports a graph
 * change.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProvider;

final class NameModeProviderListener implements InfoListener {
  final Property nameMode;
  final NameModeInfoProvider provider;

  NameModeProviderListener(Property nameMode, NameModeInfoProvider provider) {
    this.nameMode = nameMode;
    this.provider = provider;
  }

  public void graphChanged(boolean localChangesOnly) {
    // Skipped when either side is NONE, so a provider with names off cannot switch the others off,
    // and a property at NONE stays there.
    if(nameMode.getValue() != NameMode.NONE && provider.getNameMode() != NameMode.NONE) {
      nameMode.setValue(provider.getNameMode());
    }
  }

  public void changeStarting() {}
  public void changeEnding() {}
  public void colorsChanged() {}
}
