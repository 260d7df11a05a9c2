/*
 * Defines the services a side panel takes from its host: the workbench manager, frame, window,
 * help, and a store of named view settings that tracks a single default name.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JFrame;

public interface SidePanelContext {
  WorkbenchManager getManager();

  JFrame getFrame();

  SidePanelWindow getSidePanelWindow();

  HelpBroker getHelpBroker();

  State getAllSettings();

  void updateSettings(String name, State settings);

  void removeSettings(String name);

  void setDefaultSettingsName(String name);

  String getDefaultSettingsName();

  void clearDefaultSettingsName();
}
