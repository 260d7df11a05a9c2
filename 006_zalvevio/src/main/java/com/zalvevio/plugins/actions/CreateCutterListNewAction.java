/*
 * Creates a new enzyme list through a single-step restriction-sites wizard and opens it in the
 * current workspace. execute builds a RestrictionSitesAlgorithmStep1 with its view, wraps it in
 * RestrictionSitesUniversalWizardModel, restores saved step states and shows the dialog. If the
 * step produced an output list, it keeps the step states, records a history entry listing the
 * enzyme names, names the list and hands it to the workspace. The states persist across sessions
 * through getUserState and setUserState under KEY_STEP_STATES.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionSitesUniversalWizardModel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.swing.JComponent;

public class CreateCutterListNewAction extends ClcAction
    implements
        UserSettingsStateable {

    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -4579662070850765333L;

    private static final String HELP_PROPERTY_ID = "CreateCutterListNewAction";

    private RestrictionSitesUniversalWizardModel wizardModel = null;

    private static final String KEY_STEP_STATES = "step_states";

    /**
     * Starts as an empty State and is replaced after each run that yields a list, or by
     * setUserState with whatever getChild returns.
     */
    private State stepStates = new State();

    @Override
    public void init(WorkbenchManager manager) {

        putValue(MNEMONIC_KEY, KeyEvent.VK_E);

        super.init(manager);
        // Because getGroup is public and overridable, a subclass overriding it changes which group
        // init registers the action with.
        getGroup().addAction(this);
    }

    public ActionGroup getGroup() {

        return StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP;
    }

    protected void execute(ActionEvent event) throws IOException,
            PersistenceException {

        RestrictionSitesAlgorithmStep1 model1 = new RestrictionSitesAlgorithmStep1(
                getManager(), null, null, 2);
        model1.setView(new RestrictionSitesStepView1(model1));
        // With null passed here, no enzyme list is supplied to the step.
        model1.setInputEnzymes(null);
        // wizard model
        wizardModel = new RestrictionSitesUniversalWizardModel(
                manager,
                null,
                model1,
                "Create new enzyme list",
                HELP_PROPERTY_ID);

        // stepStates can be reassigned by setUserState, so it is checked before it is loaded.
        if (stepStates != null)
                wizardModel.loadStepStates(stepStates);

        ClcWizardDialog dialog = new ClcWizardDialog(
                getManager().getCurrentMainFrame(), wizardModel);

        // A single-step dialog at a fixed 850 by 530, with help from the ZalveVioHelp set keyed by
        // the wizard's help id.
        dialog.setSingleStep(true);
        dialog.setSize(850, 530);
        dialog.enableHelp(
                HelpFetcher.fetchHelpBrooker("ZalveVioHelp"),
                HelpFetcher.fetchHelpReference(wizardModel.getHelpPropertyId()));
        dialog.setVisible(true);

        // The result is read right after setVisible returns; a null output means no list is
        // created and this run's step states are not kept.
        if (model1.getOutputEnzymes() != null) {
            stepStates = wizardModel.saveStepStates();
            HistoryEntry historyEntry = new HistoryEntry(
                    "New enzyme list created", getManager());
            SequenceCutterList sequenceCutterList = model1.getOutputEnzymes();
            historyEntry.addParameterEntry("Enzymes", toString(model1.getOutputEnzymes().getCutters()));
            // The history entry and the name are set between startNoUndoBlock and endNoUndoBlock,
            // which must stay paired.
            sequenceCutterList.startNoUndoBlock();
            sequenceCutterList.addHistory(historyEntry);
            sequenceCutterList.setName("New enzyme list");
            sequenceCutterList.endNoUndoBlock();

            // Wizard cleanup runs only on this success path, before the list is passed to the
            // workspace's edit call.
            wizardModel.cleanup();
            manager.getWorkspaceManager().getCurrentWorkspace().edit(
                    new ClcObject[]{sequenceCutterList});
        }
    }

    /**
     * Joins the cutter names with ", ". The loop appends every name except the last with the
     * separator, then the last name alone: [A, B, C] gives "A, B, C", a single cutter gives just
     * its name, and an empty list gives "".
     */
    private String toString(List<SequenceCutter> cutter) {

        // there should be a more sofisticated way to do this
        StringBuffer arraystring = new StringBuffer();
        String tmp = "";
        for (int i = 0; i < cutter.size() - 1; i++) {
            tmp = cutter.get(i).getName();
            arraystring.append(tmp + ", ");
        }
        if (cutter.size() > 0)
                arraystring.append(cutter.get(cutter.size() - 1).getName());
        return arraystring.toString();
    }

    protected String getHelpPropertyKey() {

        return "CreateCutterListAction";
    }

    @Override
    public boolean invokesDialog() {

        return true;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {

        return true;
    }

    @Override
    public int getPreferredMenuLocation() {

        return 0;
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

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/newenzymelist");
    }

    @Override
    public String getName() {

        return "Enzyme List";
    }

    public double getVersion() {

        return 1.0;
    }

    @Override
    public String getClassKey() {

        return "createcutterlistnew_action";
    }

    @Override
    public Serializable getUserState() {

        // The step states are nested under KEY_STEP_STATES in a fresh State, so setUserState must
        // read the same key back.
        State state = new State();
        state.put(KEY_STEP_STATES, stepStates);
        return state.asSerializable();
    }

    @Override
    public void setUserState(Serializable s) {

        State state = State.fromSerializable(s);
        // A state saved by getUserState round-trips here: its child under KEY_STEP_STATES becomes
        // the states loaded by the next execute.
        stepStates = state.getChild(KEY_STEP_STATES);
    }
}
