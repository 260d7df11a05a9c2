/*
 * Provides the Preferences menu entry, which applies to any selection and opens a modal preference
 * dialog, either from the menu or, through the static openPreferencesFor, already turned to one
 * preference plugin. Both paths build the dialog in createDialog, which sets its size, position
 * and modality.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.preference.PreferenceDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PreferenceAction extends ClcAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 3671901807334089717L;

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The F mnemonic is set on every platform; the K shortcut with the menu shortcut mask is
        // added everywhere except on Mac.
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
        if (Platform.getCurrentPlatform() != Platform.MAC) {
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('K', MENU_SHORTCUT_KEY_MASK));
        }
        StaticActionGroupDefinitions.EDIT_PREFERENCES_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/options_3");
    }

    @Override
    public String getName() {
        return "Preferences";
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "preference_action";
    }

    protected void execute(ActionEvent e) {
        // Reads the manager set up by init, so init must have run first.
        PreferenceDialog dialog = createDialog(manager);
        dialog.open();
    }

    /**
     * Static so openPreferencesFor can use it without an action instance; the dialog is 650 by 525
     * pixels, placed relative to the main frame and modal.
     */
    private static PreferenceDialog createDialog(WorkbenchManager manager) {
        PreferenceDialog dialog = new PreferenceDialog(manager);
        dialog.setSize(650, 525);
        dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
        dialog.setModal(true);
        return dialog;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    /**
     * Uses the shared WorkbenchManager instead of an initialised action, so it needs no instance;
     * navigation happens before open so the dialog shows that plugin's page when it appears.
     */
    public static void openPreferencesFor(String preferencePluginClassKey) {
        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        PreferenceDialog dialog = createDialog(manager);
        dialog.navigateToPreferencePlugin(preferencePluginClassKey);
        dialog.open();
    }
}
