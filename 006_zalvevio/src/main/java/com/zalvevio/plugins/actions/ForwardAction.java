/*
 * Defines a "Go Forward" action that applies to any type list, is bound to Alt+Right, and appears
 * in the toolbar and the menu. init adds it to FILE_CLOSE_GROUP. Its identity is the class key
 * "forward_action".
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

//@formatter:off
public class ForwardAction extends ClcAction {

	private static final long serialVersionUID = 4061001530156937744L;


	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// The accelerator is set after super.init, and only then is the action added to
		// FILE_CLOSE_GROUP.
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
		StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
	}
	
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/forward");
	}



	protected void execute(ActionEvent e) {
		
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		// Fixed class key; FinderAction's favorites check compares actions by this key.
		return "forward_action";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 100;
	}

	

	public boolean isInToolBar() {
		return true;
	}

	public boolean isInMenu() {
		return true;
	}

	@Override
	public String getName() {
		return "Go Forward";
	}

	public JComponent getToolbarComponent() {
		return null;
	}
}
//@formatter:on
