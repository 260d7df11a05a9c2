/*
 * Controls whether the editor manager shows its default side panel when a view opens. The setting
 * lives in showSidePanel, true by default. It is pushed to the editor manager whenever
 * setPreferences gets a non-null value and whenever savePreferences runs. init creates the
 * checkbox, so it must come before updateUI, which copies the field into the box, and before
 * savePreferences, which copies the box back.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class PreferencePreference extends PreferencePlugin{
    /** The check box for showing the side panel */
    private JCheckBox sidePanelCheckBox;
    private Boolean showSidePanel = new Boolean(true);


    @Override
    public Serializable getPreferences() {
        return showSidePanel;
    }

    /**
     * @see PreferencePlugin#init(WorkbenchManager)
     */
    @Override
    public void init(WorkbenchManager man) {
        super.init(man);
        sidePanelCheckBox = new JCheckBox("Show Side Panel when opening View");
    }
    @Override
    public void setPreferences(Serializable pref) {
        // A null argument keeps the default of true and does not touch the editor manager; a
        // non-Boolean fails the cast.
        if (pref != null){
            showSidePanel = (Boolean)pref;
            getManager().getEditorManager().setShowDefaultSidePanel(showSidePanel);
        }
    }

    @Override
    public String getClassKey() {
	return "pref_pref";
    }

    public double getVersion() {
	return 1.0;
    }

    /**
     * @see PreferencePlugin#getName()
     */
    @Override
    public String getName() {
        return "Show Side Panel";
    }


    /**
     * @see PreferencePlugin#getPreferenceView()
     */
    @Override
    public JComponent getPreferenceView() {
        return sidePanelCheckBox;
    }

    /**
     * @see PreferencePlugin#updateUI()
     */
    @Override
    public void updateUI() {
        sidePanelCheckBox.setSelected(showSidePanel);
    }

    /**
     * @see PreferencePlugin#getGroup()
     */
    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    public boolean savePreferences() {
        showSidePanel = new Boolean(sidePanelCheckBox.isSelected());
        getManager().getEditorManager().setShowDefaultSidePanel(showSidePanel);
        return true;
    }

    public boolean isShowSidePanel(){
        // Auto-unboxes the stored Boolean. Every assignment to it in this class stores a non-null
        // value, so the unboxing cannot throw here.
        return showSidePanel;
    }
}
