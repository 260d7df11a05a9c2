/*
 * Opens a single-step wizard for creating a new sequence from the File New group, bound to the
 * platform menu modifier plus N. Each run builds a fresh CreateSequenceWizard whose finish
 * override stores its step states in savedState. The previous states are loaded before the dialog
 * is shown, and cleanup runs after it returns. savedState is also what getUserState and
 * setUserState exchange, so the user-settings store can read and restore it. The action shows on
 * the desktop with its own icons and index, except in drug-discovery products.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.createsequence.CreateSequenceWizard;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CreateSequenceAction2 extends ClcAction implements UserSettingsStateable {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 2737966019891883918L;
    /**
     * Serialized step states of the last finished run; null until a wizard finishes or settings
     * are restored.
     */
    private Serializable savedState = null;
    /**
     * Kept in a field so the anonymous subclass's finish can reach the wizard through the outer
     * instance.
     */
    private CreateSequenceWizard wizard;

    public boolean appliesTo(Class[] classes) {
        return true;
    }

    public void init(WorkbenchManager manager) {
        this.manager = manager;
		super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        // getMenuShortcutKeyMask returns the platform's menu-shortcut modifier, so the accelerator
        // follows the platform's convention rather than a fixed key.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_N,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/make_new_sequence");
    }

    public String getName() {
        return "Sequence";
    }

    public double getVersion() {
        return 1.0;
    }

    public boolean invokesDialog() {
        return true;
    }

    public String getClassKey() {
        return "createsequence2_action";
    }

    public Serializable getUserState() {
        return savedState;
    }

    public void setUserState(Serializable state) {
        savedState = state;
    }

    protected void execute(ActionEvent actionEvent) {
        wizard = new CreateSequenceWizard(getManager(), "CreateSequenceAction") {
            // States are captured only when finish runs; if the dialog is closed any other way,
            // savedState keeps its earlier value.
            public void finish() {
                // The base finish runs before the states are captured.
                super.finish();
                CreateSequenceAction2.this.savedState = CreateSequenceAction2.this.wizard.saveStepStates().asSerializable();
            }
        };
        // savedState is passed as it stands, including null before any run has finished.
        wizard.loadStepStates(State.fromSerializable(savedState));
        ClcWizardDialog wiz = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizard);
        wiz.setSingleStep(true);
        wiz.setVisible(true);
        // Runs after setVisible returns, whether or not finish was called.
        wizard.cleanup();
    }

    public int getPreferredMenuLocation() {
        return 4;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    public boolean isInDesktop() {
        // Hidden from the desktop in drug-discovery products and shown in all others.
        if (ProgramInfo.isDrugDiscoveryProduct()) {
            return false;
        }
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    public Icon getHotDesktopIcon() {
        return IconLoader.loadIcon("sequence_active.png");
    }

    public Icon getNormalDesktopIcon() {
        return IconLoader.loadIcon("sequence_inactive.png");
    }

    /**
     * Position 20 among the desktop entries.
     */
    public int getDesktopIndex() {
        return 20;
    }

    public String getToolbarDescription() {
        return "New";
    }

    public String getToolTip() {
        return "Create new sequence";
    }
}
