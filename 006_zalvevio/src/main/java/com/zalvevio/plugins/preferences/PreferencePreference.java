/*
 * Keeps a show-side-panel flag in a Boolean field kept apart from its checkbox, and passes each
 * accepted value to the manager's editor manager through setShowDefaultSidePanel. The checkbox
 * exists only after init runs. updateUI copies the field into the box, and savePreferences copies
 * the box back into the field and passes it on again.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class PreferencePreference extends PreferencePlugin {

	/**
	 * Create a checkbox for preferences panel
	 */
	private JCheckBox prefBox;

	/**
	 * Defaults to true until a stored value or a saved checkbox state replaces it.
	 */
	private Boolean showSidePanel = Boolean.TRUE;



	public Serializable getPreferences() {
		return showSidePanel;
	}

	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Created here rather than at construction, so getPreferenceView and updateUI return or
		// touch null before init has run.
		this.prefBox = new JCheckBox("Show Side Panel when opening View");

	}

	public void setPreferences(Serializable preferences) {
		// the opposite of getPreferences
		if(preferences != null) {
			showSidePanel = (Boolean) preferences;
			// Applies the loaded value to the editor manager at once, without waiting for a save.
			getManager().getEditorManager().setShowDefaultSidePanel(showSidePanel);
		}

	}

	public String getClassKey() {
		return "pref_pref";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return "Show Side Panel";
	}

	public JComponent getPreferenceView() {
		return prefBox;
	}

	public void updateUI() {
		prefBox.setSelected(showSidePanel);
	}

	public PreferenceGroup getGroup() {
		return PreferenceConstants.VIEW;
	}

	public boolean savePreferences() {
		showSidePanel = prefBox.isSelected();
		getManager().getEditorManager().setShowDefaultSidePanel(showSidePanel);
		return true;


	}

	public boolean getPrefShow() {
		return showSidePanel;
	}
}
