/*
 * Stores one on/off rendering preference and exposes it through the workbench preference framework
 * under the view group. The value lives in shaderEnabled. updateUI copies it into the checkbox and
 * savePreferences copies the checkbox back, so the checkbox shows the stored value only after
 * updateUI runs.
 */
package com.zalvevio.api.structure.viewer.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoleculeProjectEditorPreferencePlugin extends PreferencePlugin {
    public static final String ID = MoleculeProjectEditorPreferencePlugin.class.getName();
    public static final String PLUGIN_GROUP = "free";

    private boolean shaderEnabled;

    private JCheckBox shaderCheckBox;

    /**
     * Must run before getPreferenceView, updateUI or savePreferences, since the checkbox is
     * created here. The preference starts enabled.
     */
    @Override
    public void init(WorkbenchManager wbManager) {
        super.init(wbManager);
        this.shaderCheckBox = new JCheckBox("Use modern OpenGL rendering");
        this.shaderEnabled = true;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return "Molecule Project 3D Editor";
    }

    @Override
    public Serializable getPreferences() {
        return shaderEnabled;
    }

    /**
     * The object is cast to Boolean and unboxed, so a non-Boolean throws ClassCastException and
     * null throws NullPointerException.
     */
    @Override
    public void setPreferences(Serializable object) {
        shaderEnabled = (Boolean) object;
    }

    @Override
    public JComponent getPreferenceView() {
        return shaderCheckBox;
    }

    public boolean isShaderEnabled() {
        return shaderEnabled;
    }

    public void setShaderEnabled(boolean enabled) {
        this.shaderEnabled = enabled;
    }

    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    /**
     * Reads the checkbox into the stored value and always reports success.
     */
    protected boolean savePreferences() {
        shaderEnabled = shaderCheckBox.isSelected();
        return true;
    }

    @Override
    public void updateUI() {
        shaderCheckBox.setSelected(shaderEnabled);
    }


}
