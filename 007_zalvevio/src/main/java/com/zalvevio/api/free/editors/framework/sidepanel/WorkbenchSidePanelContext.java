/*
 * Implements SidePanelContext for the workbench by forwarding calls to the WorkbenchManager taken
 * from the editor at construction. Every settings operation goes through the manager's editor
 * manager and is keyed by the editor's class key. As a result, all editors of the same class share
 * one settings map and one default name.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JFrame;

/**
 * A Workbench {@code SidePanelContext}.
 */
public final class WorkbenchSidePanelContext implements SidePanelContext {

  private final WorkbenchManager manager;

  private final Editor editor;

  /**
   * Create a new context for the given editor.
   */
  public WorkbenchSidePanelContext(final Editor editor) {
    this.editor = editor;
    this.manager = editor.getManager();
  }

  @Override
  public SidePanelWindow getSidePanelWindow() {
    return manager.getEditorManager().getSidePanelWindow();
  }

  @Override
  public JFrame getFrame() {
    return manager.getMainFrame();
  }

  @Override
  public HelpBroker getHelpBroker() {
    return manager.getHelpBroker();
  }

  @Override
  public State getAllSettings() {
    // The returned State maps setting names to their states; ViewSettingsDialog lists its keys as
    // per-type settings.
    return manager.getEditorManager().getSettingsMapForEditorType(editor.getClassKey());
  }

  @Override
  public void removeSettings(final String settingsName) {
    manager.getEditorManager().getSettingsMapForEditorType(editor.getClassKey()).asMap().remove(settingsName);
  }

  @Override
  public void updateSettings(final String settingsName, final State settings) {
    manager.getEditorManager().getSettingsMapForEditorType(editor.getClassKey()).put(settingsName, settings);
  }

  @Override
  public String getDefaultSettingsName() {
    return manager.getEditorManager().getDefaultSettingForEditor(editor.getClassKey());
  }

  @Override
  public void clearDefaultSettingsName() {
    // Clearing the default is delegated to removeSettingsForEditor with the editor's class key,
    // after which getDefaultSettingsName is what the dialog reads back.
    manager.getEditorManager().removeSettingsForEditor(editor.getClassKey());
  }

  @Override
  public void setDefaultSettingsName(final String name) {
    manager.getEditorManager().setDefaultSettingForEditor(editor.getClassKey(), name);
  }

  @Override
  public WorkbenchManager getManager() {
    return manager;
  }

}
