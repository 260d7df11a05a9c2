package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.FlowLayout;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Plugin for storing user specification of undo limit.
 */
public class UndoPreference extends PreferencePlugin
{

// Member fields:
    private JLabel undoLabel = new JLabel("Undo limit:");
    private ClcNonNegativeIntegerInputField undoField = null;

    /**
     * The limit defaults to 500. The input field accepts only non-negative integers.
     */
    private int    undoLimit = 500;
    private JPanel prefPanel = null;

// Methods:
	/**
     * Gets settings from plugin.
     * This method is used when saving selections to file.
	 * @return Preferences
     * @see #setPreferences
     */
	public Serializable getPreferences()
	{
		// The limit is stored as a bare Integer rather than a State map, which is why
		// setPreferences casts it directly.
		return (Serializable)undoLimit;
	}
	/**
     * Sets preferences from a serialized Object.
	 * This is the plugin counterpart of <code>getPreferences()</code>.
	 * @param preferences Preferences
     * @see #getPreferences()
	 */
	public void setPreferences(final Serializable preferences) {
		if (preferences != null) {
			// Null input keeps the current limit. Any non-Integer input throws ClassCastException.
			undoLimit = (Integer) preferences;
            // Only loading pushes the limit to the manager. savePreferences updates the field
            // alone.
            manager.setUndoLimit(undoLimit);
        }
    }

	/**
	 *  Gets the name by which this plugin is identified.  Two plugins should always have different class keys.
	 * @return Class key
	 */
	public String getClassKey() {
		return "pref_undo";
	}

	public void init(final WorkbenchManager manager) {
		super.init(manager);
	}

	/**
	 * Gets the version of the plugin.
	 * @return Version
	 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * Gets the name of the plugin for display purposes.
	 * @return Name
	 */
	public String getName() {
		return "Undo Support";
	}

	/**
	 * Gets the preference view.
	 * This returns the actual view to be shown in the dialog box.
	 * @return Preference view
	 */
	public JComponent getPreferenceView() {
		if (prefPanel == null) {
			undoField = new ClcNonNegativeIntegerInputField();
			prefPanel = new JPanel();
			prefPanel.setLayout(new FlowLayout());
            prefPanel.add(undoLabel);
			prefPanel.add(undoField);
            undoField.setColumns(4);
		}
		return prefPanel;
	}

	/**
	 * Update user interface
	 */
	public void updateUI() {
		undoField.setValue(undoLimit);
	}

	/**
	 *  Places this preference in the General group.
	 */
	public PreferenceGroup getGroup() {
		return PreferenceConstants.GENERAL;
	}

	/**
	 * Save preferences.
	 * @return true if preferences were successfully saved.
	 */
	public boolean savePreferences() {
		// If the view is missing or the input is invalid, this returns false and leaves the limit
		// unchanged.
		if ((undoField != null) && (undoField.doValidate(undoField))) {
			undoLimit = undoField.getValue();
			return true;
		} else
			return false;
	}

    public int getUndoLimit() {
        return undoLimit;
    }

}
