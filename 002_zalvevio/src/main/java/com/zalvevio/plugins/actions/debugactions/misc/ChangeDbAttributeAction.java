/*
 * Debug action that flips every boolean attribute of the single selected object. init stores the
 * manager in its own field and adds the action to the misc debug group. execute reads the first
 * selected object through that field and, inside one undo-and-event block, replaces each boolean
 * attribute with a new one of the same description and key holding the negated value, adding a
 * history entry for each toggle.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.attribute_custom.CustomAttributeFactory;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.JComponent;

public class ChangeDbAttributeAction extends ClcAction {
	private static final long serialVersionUID = 6590217561456165003L;

	/**
	 * Set by init and read by execute, so execute relies on init having run first.
	 */
	private WorkbenchManager workbench;
	
	public ChangeDbAttributeAction() {

	}

	public boolean appliesTo(Class<?>[] classes) {
		// Enabled only for exactly one class; a null array, an empty one or two classes all
		// disable the action.
		return classes != null && classes.length == 1;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		this.workbench = manager;
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Change db attributes";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "change db attributes";
	}

	protected void execute(ActionEvent evt) {
		ClcObject obj =
			workbench.getWorkspaceManager()
				.getCurrentObjectsContainer()
				.getCurrentObjects()[0];
		// Every toggle and history entry of one run falls inside this block, which
		// endUndoAndEventBlock closes after the loop.
		obj.startUndoAndEventBlock("toggling boolean attributes");
		AttributeInfo[] info = obj.getAttributeInfo();
		for (int i = 0; i < info.length; i++) {
			AttributeInfo inf = info[i];
			Serializable val = inf.getValue();
			// Non-boolean values, including null, fail instanceof and are left as they are; a true
			// value becomes false, and a second run turns it back to true.
			if (val instanceof Boolean) {
				CustomAttribute attr =
					CustomAttributeFactory.createBooleanAttribute(
						inf.getDescription(),
						inf.getClassKey());
				obj.insertAttributeInfo(
					new AttributeInfo(attr, !((Boolean)val).booleanValue()));
				obj.addHistory(
					new HistoryEntry(
						"Toggled boolean attribute " + inf.getDescription(),
						workbench));
			}
		}
		obj.endUndoAndEventBlock();
	}

	public int getPreferredMenuLocation() {
		return 10;
	}

	public boolean isInToolBar() {
		return false;
	}
	
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

}
