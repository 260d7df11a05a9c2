/*
 * Provides a menu action in the view show/hide group that shows or hides the current editor's side
 * panel, bound to the platform menu shortcut plus U. An editor listener registered in init keeps
 * the enabled state matched to whether the current editor has a side panel or a preference view.
 * appliesTo simply reports that state, and execute checks the current editor again before it
 * toggles.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ToggleSidePanel extends ClcAction 
{

	private static final long serialVersionUID = 6385918310541758997L;

public static final String PLUGIN_GROUP = "free";
  private WorkbenchManager workbench;

  public boolean appliesTo (Class<?>[] ccs)
  {
    // This relies on the enabled flag set by the editor listener, so it is false whenever no
    // editor is current.
    return isEnabled();
  }  
  public ClcIcon createIcon()
  {
    return new DefaultClcIcon("actions/document_settings");
  }  
  
  public void init (WorkbenchManager manager)
  {
    super.init(manager);
    putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_W));
    
    // getMenuShortcutKeyMask gives Ctrl on most platforms and Command on macOS, so the shortcut
    // becomes Ctrl+U or Cmd+U.
    putValue(
       ACCELERATOR_KEY, 
        KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));  
    workbench = manager;
    StaticActionGroupDefinitions.VIEW_SHOW_HIDE_GROUP.addAction(this);
    // Enable the action only when the current editor has a side panel or preference view
    manager.getEditorManager().addEditorListener(new EditorListenerAdapter() {
	public void currentEditor(Editor editor) {
	    if (editor != null) {
		ToggleSidePanel.this.setEnabled((editor.getSidePanel() != null) 
			|| (editor.getPreferenceView() != null));
	    } else {
		ToggleSidePanel.this.setEnabled(false);
	    }
	}
    });
  }

  protected void execute (ActionEvent e)
  {
      Editor editor = workbench.getEditorManager().getCurrentEditor();
      if (editor != null && 
	      (editor.getPreferenceView() != null || editor.getSidePanel() != null)) {
	  // When preferences are visible, the side panel's doClose hides them; otherwise visibility is
	  // switched on through the editor directly.
	  if (editor.isPrefVisible()) {
	      editor.getSidePanel().doClose();
	  } else {
	      editor.setPrefVisibility(true);
	  }
      }
  }

  public double getVersion () {
    return 1.0;
  }

  public String getClassKey () {
    return "preferencetoggle_action";
  }

  public String getName () {
    return "Show/Hide Side Panel";
  }

  public int getPreferredMenuLocation () {
    return 100;
  }

  public boolean isInToolBar () {
    return false;
  }

  public boolean isInMenu () {
    return true;
  }

  public javax.swing.JComponent getToolbarComponent ()
  {
    return null;
  }
}
