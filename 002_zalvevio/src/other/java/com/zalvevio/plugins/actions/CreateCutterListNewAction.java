/*
 * Opens a single-step restriction wizard for building a new enzyme list. Once a list is produced,
 * the action adds a history entry, names the list and hands it to the current workspace for
 * editing. The wizard's step states persist between runs: execute loads them into each new wizard
 * and saves them back after a list is created. getUserState and setUserState wrap the same states
 * under the step_states key for the user-settings store. init registers the action in whatever
 * group getActionGroup returns, so a subclass can move it by overriding that method.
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
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionWizardModel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

public class CreateCutterListNewAction extends ClcAction implements UserSettingsStateable {

    public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = -4579662070850765333L;
	/**
	 * Wizard model of the latest run, replaced on each execute.
	 */
	private RestrictionWizardModel wizard = null;
	/**
	 * Step states carried from one run to the next. setUserState can replace them, and execute
	 * checks for null before loading.
	 */
	private State stepStates = new State();


	public void init(WorkbenchManager manager) {
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
		super.init(manager);
		// getActionGroup is a virtual call, so an override such as the toolbox subclass's decides
		// the group instead.
		getActionGroup().addAction(this);
	}

	public ActionGroup getActionGroup()
	{
		return StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP;
	}

	protected void execute(ActionEvent actionEvent) throws IOException, PersistenceException
	{
		// The first and only wizard step, built with the manager and no source list.
		RestrictionSitesStep1 firstStep = new RestrictionSitesStep1(getManager(), null, null, 2);
		try
		{
			firstStep.setView(new RestrictionSitesStepView1(firstStep));
			// The cast fixes which setSourceList overload the bare null goes to, so the step
			// starts without a source list.
			firstStep.setSourceList((SequenceCutterList)null);
			wizard = new RestrictionWizardModel(manager, null, firstStep, "Create new enzyme list", "CreateCutterListNewAction");
			// Restores the previous run's choices before the dialog opens.
			if (stepStates!=null)
				wizard.loadStepStates(stepStates);
		} catch (IOException e)
		{
			throw e;
		}
		ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizard);
		dialog.setSingleStep(true);
		dialog.setSize(850, 530);
		dialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(wizard.getHelpPropertyId()));
		dialog.setVisible(true);
		// With no enzyme list the method returns here. Step states are then not saved, no history
		// is written, the list is not opened and wizard.cleanup is not called.
		if (firstStep.getEnzymeList()==null)
			return;
		// States are saved only once a list exists, so a run without one keeps the earlier saved
		// choices.
		stepStates = wizard.saveStepStates();
		HistoryEntry entry = new HistoryEntry("New enzyme list created", getManager());
		SequenceCutterList list = firstStep.getEnzymeList();
		entry.addParameterEntry("Enzymes", joinCutterNames(firstStep.getEnzymeList().getCutters()));
		// The history entry and the name are applied inside a no-undo block; each start call must
		// be matched by the end call below.
		list.startNoUndoBlock();
        list.addHistory(entry);
        list.setName("New enzyme list");
		list.endNoUndoBlock();
		wizard.cleanup();
		// Opens the new list for editing in the current workspace.
		manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{list});
    }

    /**
     * Joins the names with a comma and a space. The loop stops one short and the last name is
     * appended with no separator, so EcoRI, BamHI and HindIII give "EcoRI, BamHI, HindIII". An
     * empty list gives an empty string.
     */
    private String joinCutterNames(List<SequenceCutter> cutters) {
		StringBuffer buff = new StringBuffer();
		String commas = "";
		for(int i = 0; i < cutters.size()-1; i ++) {
			String name = cutters.get(i).getName();
			buff.append(name+", ");
		}
		// Guards the empty list, where size()-1 would be -1.
		if(cutters.size() > 0)
			buff.append(cutters.get(cutters.size()-1).getName());
		return buff.toString();
	}

	protected String getCreateActionKey() {
		return "CreateCutterListAction";
	}


	public boolean invokesDialog()	    {
		        return true;
	}

	public boolean appliesTo(Class[] classes) {
		return true;
	}

	public int getPreferredMenuLocation() {
		return 0;
	}

	public boolean isInToolBar() {
			return false;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/newenzymelist");
	}

	public String getName() {
		return "Enzyme List";
	}

	public double getVersion() {
		return 1;
	}

	public String getClassKey() {
		return "createcutterlistnew_action";
	}

	/**
	 * Wraps the step states under step_states, the key setUserState reads back.
	 */
	public Serializable getUserState() {
		State state = new State();
		state.put("step_states", stepStates);
		return state.asSerializable();
	}

	public void setUserState(Serializable state) {
		// Replaces the step states with the child stored under step_states.
		stepStates = State.fromSerializable(state).getChild("step_states");
	}
}
