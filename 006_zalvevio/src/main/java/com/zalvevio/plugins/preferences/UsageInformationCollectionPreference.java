package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A preference plugin for allowing the user to turn on/off usage information collection. This preference plugin does
 * not use the data. It simply shows it to the user on the preferences page.
 */
public class UsageInformationCollectionPreference extends PreferencePlugin
{
// Constants
	public static final String CLASS_KEY = "usage_tracking_preference";
	private static final String UKEY_TRACKING_ENABLED = "tracking_enabled";
	private static final String UKEY_VERSION = "tracking_version";

// Fields
	private JCheckBox usageInformationCollectionCheckBox;
	private JPanel panel = null;
	/**
	 * Collection is enabled unless a loaded or saved state says otherwise.
	 */
	private boolean usageInformationCollectionEnabled = true;
	/**
	 * 0 means no version was recorded. This value is written by getPreferences and changed only
	 * through setMajorVersionOfLastSave or loading.
	 */
	private int version;		// internal version of last saved state for this plugin.

// Methods
	/**
	 * @return if usage information is collected or not.
	 */
    public boolean isUsageInformationCollectionEnabled() {
        return usageInformationCollectionEnabled;
    }

	/**
	 * @param usageInformationCollectionEnabled if usage information should be collected or not.
	 */
    public final void setUsageInformationCollectionEnabled(final boolean usageInformationCollectionEnabled) {
        this.usageInformationCollectionEnabled = usageInformationCollectionEnabled;
    }

	/**
	 * @return the version of the last saved state loaded for this plugin.
	 */
	public int getMajorVersionOfLastSave ()
	{
		return version;
	}

	/**
	 * Sets the version to be added to the preferences map when saving.
	 * @param version the version to save
	 */
	public void setMajorVersionOfLastSave (final int version)
	{
		this.version = version;
	}

	/**
	 * Gets settings from plugin.
	 * This method is used when saving selections to file.
	 * @return Preferences
	 * @see #setPreferences(java.io.Serializable)
	 */
	public Serializable getPreferences() {
		final State state = new State();
	    state.put(UKEY_TRACKING_ENABLED, usageInformationCollectionEnabled);
		state.put(UKEY_VERSION, version);
        return state.asSerializable();
    }

	/**
	 * Sets preferences from a serialized Object.
	 * This is the plugin counterpart of <code>getPreferences()</code>.
	 * @param preferences Preferences
	 * @see #getPreferences()
	 */
	public void setPreferences(final Serializable preferences) {
		// Null input keeps the current values.
		if (preferences != null)
		{
			final State state = State.fromSerializable(preferences);
			// A payload that does not convert to a non-empty State is read as a bare Boolean. The
			// cast throws ClassCastException for anything else.
			if (state == null || state.isEmpty())
			{
				usageInformationCollectionEnabled = (Boolean) preferences;
				version = 0;	// version 0 means prior to the saving of version.
			}
			else
			{
		        // Unlike the other reads, these calls pass no fallback, so both keys are expected
		        // to be present.
		        usageInformationCollectionEnabled = state.get(UKEY_TRACKING_ENABLED, Boolean.class);
				version = state.get(UKEY_VERSION, Integer.class);
			}
		}
    }

	/**
	 *  Gets the name by which this plugin is identified.  Two plugins should always have different class keys.
	 * @return Class key
	 */
	public String getClassKey() {
		return CLASS_KEY;
	}

	/**
	 * Initializes this plugin.
	 * @param manager a reference to WorkbenchManager
	 */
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
		return "Usage Information";
	}

	/**
	 * Gets the preference view.
	 * This returns the actual view to be shown in the dialog box.
	 * @return Preference view
	 */
	public JComponent getPreferenceView() {
		// The view is built once. updateUI and savePreferences dereference the checkbox without a
		// null check, so they must run after this method.
		if (panel == null) {
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
			usageInformationCollectionCheckBox = new JCheckBox("Share usage information with Example Vendor");
			final JLabel label = new JLabel(" This anonymized information helps us improve the user experience and our algorithms.");
			panel.add(usageInformationCollectionCheckBox);
			panel.add(label);
		}
		return panel;
	}

	/**
	 * Update user interface
	 */
	public void updateUI() {
		usageInformationCollectionCheckBox.setSelected(usageInformationCollectionEnabled);
	}

	/**
	 *  Places this preference in the General group.
	 */
	public PreferenceGroup getGroup() {
		return PreferenceConstants.GENERAL;
	}

	/**
	 * Save preferences.
	 * @return true
	 */
	public boolean savePreferences() {
		// The checkbox is always accepted, so this never fails.
		usageInformationCollectionEnabled = usageInformationCollectionCheckBox.isSelected();
		return true;
	}
}
