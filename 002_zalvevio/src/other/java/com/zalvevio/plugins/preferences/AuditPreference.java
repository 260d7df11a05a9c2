/*
 * Holds one boolean audit setting and copies it into the workbench manager's audit setting. init
 * creates the checkbox, so init must run before getPreferenceView or updateUI. updateUI copies the
 * stored flag into the box, and savePreferences copies the box back. Both setPreferences and
 * savePreferences push the value to the manager, and the flag is persisted as a Boolean.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AuditPreference extends PreferencePlugin{
    private JCheckBox auditCheckBox;
    /**
     * Stays false until setPreferences receives a non-null value or the user saves.
     */
    private boolean auditEnabled;
    /**
     * @see PreferencePlugin#getPreferences()
     */
    @Override
    public Serializable getPreferences() {
        return new Boolean(auditEnabled);
    }

    /**
     * @see PreferencePlugin#init(WorkbenchManager)
     */
    @Override
    public void init(WorkbenchManager man) {
        super.init(man);
        auditCheckBox = new JCheckBox("Enable audit of manual sequence modifications");
    }
    /**
     * @see PreferencePlugin#setPreferences(Serializable)
     */
    @Override
    public void setPreferences(Serializable pref) {
        if (pref != null) {
            // The stored value must be a Boolean; any other Serializable fails the cast with
            // ClassCastException. A null argument leaves both the field and the manager unchanged.
            auditEnabled = ((Boolean)pref).booleanValue();
            manager.setAuditEnabled(auditEnabled);
        }
    }
    
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getClassKey() {
    	return "pref_audit";
    }
    
    /**
     * @see PreferencePlugin#getName()
     */
    @Override
    public String getName() {
        return "Audit Support";
    }
    /**
     * @see PreferencePlugin#getPreferenceView()
     */
    @Override
    public JComponent getPreferenceView() {
        return auditCheckBox;
    }
    /**
     * @see PreferencePlugin#updateUI() 
     */
    @Override
    public void updateUI() {
        auditCheckBox.setSelected(auditEnabled);
    }
    
    /**
     * @see PreferencePlugin#getGroup()
     */
    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.GENERAL;
    }
    
    public boolean savePreferences() {
        auditEnabled = auditCheckBox.isSelected();
        manager.setAuditEnabled(auditEnabled);
        return true;
    }
}
