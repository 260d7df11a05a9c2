/*
 * Keeps one on/off view preference in a single checkbox. The checkbox is both the on-screen
 * control and the only stored state. getPreferences and openInCircularView read its selection,
 * setPreferences writes a stored Boolean back into it, and savePreferences has nothing to copy, so
 * it only reports success.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class OpenCircularSequencesInCircularViewPreference extends PreferencePlugin {

    public static final String PLUGIN_GROUP = "free";

    /**
     * Create a checkbox for preferences panel
     */
    private JCheckBox prefBox = new JCheckBox("Opens in circular view", true);

    public static final String ID = "circ_pref";

    public Serializable getPreferences() {
        return prefBox.isSelected();
    }

    public void setPreferences(Serializable preferences) {
        // the opposite of getPreferences
        if(preferences != null) {
            // A null value leaves the checkbox as it is; any non-Boolean value fails this cast
            // with ClassCastException.
            prefBox.setSelected((Boolean) preferences);
        }
    }

    public boolean openInCircularView() {
    	return prefBox.isSelected();
    }

    public String getClassKey() {
        return ID;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Circular sequences";
    }

    public JComponent getPreferenceView() {
        return prefBox;
    }

    public void updateUI() {
    }

    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    public boolean savePreferences() {
        return true;
    }
}
