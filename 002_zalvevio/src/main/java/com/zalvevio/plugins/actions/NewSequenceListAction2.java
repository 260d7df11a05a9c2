/*
 * Opens a single-step wizard for building a sequence list and carries the wizard's step settings
 * from one run to the next. Each execute builds a new CreateSequenceListWizard and restores its
 * steps from userState. It then shows the wizard in a ClcWizardDialog over the current main frame
 * and cleans the wizard up afterwards. When the wizard finishes, its step states are saved back
 * into userState, which getUserState and setUserState expose through the user-settings interface.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.createsequencelist.CreateSequenceListWizard;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.JComponent;

@Deprecated
public class NewSequenceListAction2 extends ClcAction implements UserSettingsStateable
{

    private static final long serialVersionUID = 6472230879229173639L;

    /**
     * Stays null until a wizard run finishes or setUserState supplies a value, so the first run
     * restores from a null state.
     */
    private Serializable userState = null;
    /**
     * The anonymous finish override reads this field, so it must be assigned before the dialog can
     * reach finish.
     */
    private CreateSequenceListWizard wizard;

    @Override
    public boolean appliesTo(Class<?>[] classes)
    {
        return true;
    }

    @Override
    public void init(final WorkbenchManager manager)
    {
        // The manager field is set before the superclass init runs, and the mnemonic and group
        // registration follow after it.
        this.manager = manager;
        super.init(manager);
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));

        // Registration puts the action in the same file-new sub-group as NewSequenceListAction,
        // and the preferred location is what orders the two.
        StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);

    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/sequencelistgraphicalviewer");
    }

    @Override
    public boolean invokesDialog()
    {
        return true;
    }

    public String getName()
    {
        return "Sequence List";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "newsequencelist2_action";
    }

    public Serializable getUserState()
    {
        return userState;
    }

    public void setUserState(final Serializable newState)
    {
        userState = newState;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        // The id string passed here is the same text as NewSequenceListAction.ACTION_ID.
        this.wizard = new CreateSequenceListWizard(this.getManager(), "NewSequenceListAction")
        {

            @Override
            public void finish()
            {
                // The superclass finish runs first, so the saved states reflect the steps exactly
                // as they were completed.
                super.finish();
                userState = wizard.saveStepStates().asSerializable();
            }
        };

        // Restores the choices from the last finished run before the dialog is shown.
        wizard.loadStepStates(State.fromSerializable(userState));

        ClcWizardDialog dialog = new ClcWizardDialog(this.getManager().getCurrentMainFrame(), wizard);
        dialog.setSingleStep(true);
        dialog.setVisible(true);

        // Runs once setVisible returns. Because every execute builds a new wizard, each one is
        // cleaned up after its own run.
        wizard.cleanup();
    }

    @Override
    public int getPreferredMenuLocation()
    {
        return 40;
    }

    public boolean isInToolBar()
    {
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }
}
