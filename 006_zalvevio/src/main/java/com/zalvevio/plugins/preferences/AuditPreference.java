/*
 * Keeps one audit flag in step between a checkbox, the stored preference value and the workbench
 * manager. The stored value is the boxed boolean. setPreferences and savePreferences both push the
 * flag to the manager, while updateUI only copies it into the checkbox. init creates the checkbox,
 * so it must run before updateUI or getPreferenceView.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AuditPreference extends PreferencePlugin {

    private JCheckBox auditCheckBox;
    private boolean auditEnabled;

    public Serializable getPreferences() {
        return auditEnabled;
    }

    public void setPreferences(Serializable current) {

        if(current != null) {
            // A stored value that is not a Boolean makes this cast throw ClassCastException. A
            // null value leaves both the flag and the manager untouched.
            auditEnabled = (Boolean) current;
            manager.setAuditEnabled(auditEnabled);
        }
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);

        auditCheckBox = new JCheckBox("Enable audit of manual sequence modifications");
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "pref_audit";
    }

    public String getName() {
        return "Audit Support";
    }

    public JComponent getPreferenceView() {
        return auditCheckBox;
    }

    public void updateUI() {
        auditCheckBox.setSelected(auditEnabled);
    }

    public PreferenceGroup getGroup() {
        return PreferenceConstants.GENERAL;
    }

    public boolean savePreferences() {
        auditEnabled = auditCheckBox.isSelected();
        manager.setAuditEnabled(auditEnabled);
        return true;
    }
}
