/*
 * Stores one flag, whether circular sequences open in the circular view, directly in its checkbox,
 * which starts selected. getPreferences and isOpenInCircularView read the box and setPreferences
 * writes it. There is no separate field to keep in step, so updateUI and savePreferences have
 * nothing to do. The value is persisted as a Boolean under the key held in CLASS_KEY.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class OpenCircularSequencesInCircularViewPreference extends PreferencePlugin{

    /**
     * Plugin group
     */
    public final static String PLUGIN_GROUP = "free";

    private JCheckBox checkBox = new JCheckBox("Opens in circular view", true);

    @Override
    public Serializable getPreferences() {
        // The boolean is autoboxed to a Boolean, which is Serializable.
        return checkBox.isSelected();
    }

    @Override
    public void setPreferences(Serializable pref) {
        if (pref != null) {
            // A non-Boolean argument fails the cast; null keeps the current checkbox state, which
            // starts selected.
            checkBox.setSelected((Boolean)pref);
        }
    }

    public boolean isOpenInCircularView(){
        return checkBox.isSelected();
    }

    /**
     * Class key
     */
    public final static String CLASS_KEY = "circ_pref";

    /**
     * 
     * @see PreferencePlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
	return CLASS_KEY;
    }

    public double getVersion() {
	return 1.0;
    }

    /**
     * @see PreferencePlugin#getName()
     */
    @Override
    public String getName() {
	return "Circular sequences";
    }

    /**
     * @see PreferencePlugin#getPreferenceView() 
     */
    @Override
    public JComponent getPreferenceView() {
        return checkBox;
    }

    /**
     * @see PreferencePlugin#updateUI()
     */
    @Override
    public void updateUI() {
        // Do nothing
    }

    /**
     * @see PreferencePlugin#getGroup()
     */
    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    /**
     * @see PreferencePlugin#savePreferences()
     */
    public boolean savePreferences() {
        return true;
    }

}
