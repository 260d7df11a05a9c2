/*
 * An action that shows or hides the side panel of the current editor. init binds a shortcut,
 * stores the workbench manager and adds the action to the view show/hide group. It also adds an
 * editor listener so the enabled flag follows whether the current editor has a side panel, and
 * appliesTo just reports that flag. execute looks up the current editor again when it runs and
 * toggles the panel based on the editor's visibility flag.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/** 
 * 
 * Action for toggle the side panel in the current editor
 */
public class ToggleSidePanel extends ClcAction 
{

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		// The type list is ignored; applicability is the enabled flag that the editor listener in
		// init keeps up to date.
		return isEnabled();
	}

	@Override
	public void init(WorkbenchManager manager) 
	{
		super.init(manager);

		putValue(MNEMONIC_KEY,KeyEvent.VK_W);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_U, 
				MENU_SHORTCUT_KEY_MASK));
		// execute reads the manager from this field, so init must run before the action is
		// triggered.
		this.manager = manager;
		StaticActionGroupDefinitions.VIEW_SHOW_HIDE_GROUP.addAction(this);
		// enable only when the current editor has a side panel
		manager.getEditorManager().addEditorListener(new EditorListenerAdapter(){
			@Override
			public void currentEditor(Editor editor) {
				// When no editor is current the action is disabled, so it does not keep the
				// previous editor's state.
				if (editor!=null)
					{
					setEnabled(editor.getSidePanel() != null);
					}
				else
					{
					setEnabled(false);
					}
			}
		});
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/document_settings");
	}

	/**
	 * Assigned in init and null before that.
	 */
	private WorkbenchManager manager;
	

	protected void execute(ActionEvent e) 
	{
		Editor currentEditor = manager.getEditorManager().getCurrentEditor();
		// This check is repeated here instead of relying on the enabled flag; with no editor or no
		// side panel the action does nothing.
		if(currentEditor == null || currentEditor.getSidePanel()==null){
			return;
		}
		
		// Hiding goes through the side panel's doClose, while showing goes through the editor's
		// setPrefVisibility(true).
		if(currentEditor.isPrefVisible()){
			currentEditor.getSidePanel().doClose();
		}else
		{
			currentEditor.setPrefVisibility(true);
		}
	}

	private static final long serialVersionUID = 6385918310541758997L;


	@Override
	public String getName() 
	{
		return "Show/Hide Side Panel";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() 
	{
		return "preferencetoggle_action";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 100;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	public boolean isInToolBar()
	{
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}
	
	public static final String PLUGIN_GROUP = "free";

}
