/*
 * Wizard step model where the user picks restriction enzymes for the owning
 * RestrictionSitesAlgorithm. The chosen enzyme names live in a State map under
 * "assembledenzymeslist". When an owner is set, saveState resolves those names through
 * SequenceCutterDB into cutters and hands them to the owner, and findCutters sets commitable along
 * the way. When createNewList is on, the step builds a new enzyme list instead:
 * setEnzymeListFromNames fills enzymeList, stepExited adds its history and name, and a
 * SaveInFolderStep with SaveEnzymeListListener stores it when the user finishes. Entering the step
 * resets the owner's input data.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class RestrictionSitesStep1 extends ClcWizardStepModel implements FactoryRestorable {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSitesAlgorithmStep1");

	/**
	 * View values keyed by name; "assembledenzymeslist" holds the Set of chosen enzyme names that
	 * saveState turns into cutters.
	 */
	private State state = new State();
	private ClcWizardStepModel nextStep = null;
	private ClcWizardStepView view = null;
	private final WorkbenchManager workbenchManager;
	private final RestrictionSitesAlgorithm owner;
	private List<String> cutterNames = null;
	private SequenceCutterList enzymeList = null;
	private int mode;
	private boolean commitable = false;
	private boolean createNewList = false;
	private String sourceListName = null;
	private String resultName = null;
	private String inputName = null;
	private String outputName = null;
	/**
	 * Package-visible and read directly by SaveEnzymeListListener; it is assigned only by
	 * setCreateNewList(true).
	 */
	SaveInFolderStep saveStep = null;
	private SequenceCutterList sourceList = null;
	private SequenceCutter selectedCutter = null;


	public RestrictionSitesStep1(WorkbenchManager workbenchManager, RestrictionSitesAlgorithm owner, ClcWizardStepModel nextStep, int mode) {
		super();
		this.workbenchManager = workbenchManager;
		this.nextStep = nextStep;
		this.owner = owner;
		this.mode = mode;
	}

	public void setCommitable(boolean com) {
		commitable = com;
	}

	@Override
	public boolean isCommitable() {
		return commitable;
	}

	public void setSelectedCutter(SequenceCutter selectedCutter) {
		this.selectedCutter = selectedCutter;
	}

	public SequenceCutter getSelectedCutter() {
		return selectedCutter;
	}

	/**
	 * Switching on puts a SaveInFolderStep after this step and registers a listener that saves
	 * enzymeList into the chosen folder on finish; switching off leaves next() returning null.
	 */
	public void setCreateNewList(boolean override) {
		createNewList = override;
		if (createNewList) {
			saveStep = new SaveInFolderStep(true, "New Enzyme List");
			setNextStep(saveStep);
			getModel().addListener(new SaveEnzymeListListener(this));
		} else {
			setNextStep((ClcWizardStepModel) null);
		}
	}

	public boolean isCreateNewList() {
		return createNewList;
	}

	public String getDescription() {
		// Modes 0 and 4 get the calculation wording; every other mode gets the generic prompt.
		if (mode == 0 || mode == 4) {
			return "Enzymes to be considered in calculation";
		} else {
			return "Please choose enzymes";
		}
	}

	public WorkbenchManager getWorkbenchManager() {
		return workbenchManager;
	}

	/**
	 * Resets the owner's input data when the step is entered.
	 */
	@Override
	protected void stepEntered() {
		super.stepEntered();
		if (owner != null)
			owner.resetInputData();
	}

	@Override
	protected void stepExited() {
		// We'll create a new list if the user just wants to create a list.
		if (createNewList) {
			// First we need to fetch the created list from the page.
			// get the list is sufficient.
			SequenceCutterList list = getEnzymeList();
			// Was there came an error anyway?
			if (list != null) {
				HistoryEntry history = new HistoryEntry("New enzyme list created", workbenchManager);
				history.addParameterEntry("Enzymes", formatCutterNames(list.getCutters()));
				// ok update the list.
				list.startNoUndoBlock();
				// The history and name changes sit between startNoUndoBlock and endNoUndoBlock,
				// and the two calls must stay paired.
				list.addHistory(history);
				list.setName("New enzyme list");
				list.endNoUndoBlock();
			}
		}
	}

	/**
	 * Joins names with ", " and no trailing separator: the loop covers all but the last cutter,
	 * then the guarded append adds the last one. For [A, B, C] the result is "A, B, C"; an empty
	 * list gives an empty string and never reaches get(-1).
	 */
	private String formatCutterNames(List<SequenceCutter> cutters) {
		StringBuffer namesbuf = new StringBuffer();
		String append = "";

		for (int i = 0; i < (cutters.size() - 1); i++) {
			SequenceCutter sc = cutters.get(i);
			String name = sc.getName();
			namesbuf.append(name + ", ");
		}
		if (cutters.size() > 0) {
			namesbuf.append(cutters.get(cutters.size() - 1).getName());
		}

		String s = namesbuf.toString();

		return s;
	}

	public State getState() {
		return state;
	}

	@Override
	public String getUniqueStepID() {
		return "RestrictionSitesStep1";
	}

	public final void setView(ClcWizardStepView view) {
		this.view = view;
	}

	@Override
	public ClcWizardStepView getView() {
		return view;
	}

	@Override
	public void loadState(State s) {
		super.loadState(s);
		// A fresh State drops keys from any earlier load before the copy or the defaults are
		// written.
		state = new State();
		if (!s.isEmpty()) {
			state.putAll(s);
			Set<String> assembled = (Set<String>) s.get("assembledenzymeslist", Set.class);
			// A non-empty saved selection makes the step commitable at once; an empty one leaves
			// commitable as it was.
			if (!assembled.isEmpty()) {
				commitable = true;
			}
		} else {
			resetState();
		}
	}

	/**
	 * Nothing is checked or selected here, so the assembled set is empty and findCutters would
	 * then mark the step not commitable.
	 */
	private void resetState() {
		state.put("check1", false);
		state.put("enzymesdropdownlist1", new ArrayList<String>());
		state.put("selectedenzymeslist1", "");
		state.put("assembledenzymeslist", new HashSet<String>());
	}

	@Override
	public State saveState() {
		final State s = super.saveState();
		s.putAll(state);
		if (owner != null) {
			// findCutters also updates commitable as a side effect: it becomes true only when at
			// least one name resolves to a cutter.
			Set<String> selected = (Set<String>) state.get("assembledenzymeslist", Set.class);
			List<SequenceCutter> cutters = findCutters(selected);
			owner.setCutters(cutters.toArray(new SequenceCutter[]{}));
		}
		return s;
	}

	public int getMode() {
		return mode;
	}

	public void setSourceList(SequenceCutterList sourceList) {
		// cutterNames is rebuilt on each call; a null list leaves it empty and keeps the previous
		// sourceListName.
		cutterNames = new ArrayList<String>();
		this.sourceList = sourceList;
		if (sourceList != null) {
			sourceListName = sourceList.getName();
			for (SequenceCutter cut : sourceList.getCutters()) {
				cutterNames.add(cut.getName());
			}
		}
	}

	public void setInputName(String name) {
		inputName = name;
	}

	public String getInputName() {
		return inputName;
	}

	public void setOutputName(String name) {
		outputName = name;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setResultName(String name) {
		resultName = name;
	}

	public String getResultName() {
		return resultName;
	}

	public String getSourceListName() {
		return sourceListName;
	}

	/**
	 * Returns a copy, so callers can't alter cutterNames. The field stays null until setSourceList
	 * has run, so that call must come first.
	 */
	public HashSet<String> getSourceCutterNames() {
		return new HashSet<String>(cutterNames);
	}

	/**
	 * Builds enzymeList from names via SequenceCutterDB. An empty name set, or names that all
	 * resolve to null, give an empty list named "New enzyme list".
	 */
	public void setEnzymeListFromNames(Set<String> names) {
		enzymeList = new SequenceCutterList();
		enzymeList.setName("New enzyme list");
		String[] temp = names.toArray(new String[]{});
		if (names.size() > 0) {
			List<SequenceCutter> cutters = Arrays.asList(SequenceCutterDB.getSequenceCutters(temp));
			enzymeList = new SequenceCutterList(cutters);
			if (enzymeList == null) {
				enzymeList = new SequenceCutterList();
				enzymeList.setName("New enzyme list");
			} else {
				// Nulls are removed walking backwards, so removing index i doesn't shift the
				// entries still to be checked.
				for (int i = enzymeList.getCutters().size() - 1; i > -1; i--) {
					if (enzymeList.getCutters().get(i) == null) {
						enzymeList.getCutters().remove(i);
					}
				}
				if (enzymeList.getCutters().isEmpty()) {
					enzymeList = new SequenceCutterList();
					enzymeList.setName("New enzyme list");
				}
			}
		}
	}

	public SequenceCutterList getEnzymeList() {
		return enzymeList;
	}

	/**
	 * A null enzList stands for every cutter in SequenceCutterDB; otherwise the given list's
	 * cutters are returned as they are.
	 */
	public List<SequenceCutter> resolveCutters(SequenceCutterList enzList) throws PersistenceException, IOException {
		SequenceCutterList found = null;
		if (enzList == null) {
			found = new SequenceCutterList(Arrays.asList(SequenceCutterDB.getAllSequenceCutters()));
		} else {
			found = enzList;
		}
		return found.getCutters();
	}

	/**
	 * Resolves names through SequenceCutterDB and sets commitable to whether any cutter was found.
	 * Lookup errors are logged and treated like no match. For example, names {A, B} where the
	 * lookup returns [A, null] give [A] and commitable true, while an empty set gives an empty
	 * list and commitable false.
	 */
	public List<SequenceCutter> findCutters(Set<String> names) {
		SequenceCutterList found = null;
		final String[] temp = names.toArray(new String[]{});
		if (temp.length > 0) {
			try {
				List<SequenceCutter> cutters = Arrays.asList(SequenceCutterDB.getSequenceCutters(temp));
				found = new SequenceCutterList(cutters);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		if (found == null) {
			setCommitable(false);
			return new ArrayList<SequenceCutter>();
		} else {
			for (int i = found.getCutters().size() - 1; i > -1; i--) {
				if (found.getCutters().get(i) == null) {
					found.getCutters().remove(i);
				}
			}
			if (found.getCutters().isEmpty()) {
				setCommitable(false);
				return new ArrayList<SequenceCutter>();
			} else {
				setCommitable(true);
				return found.getCutters();
			}
		}
	}



	@Override
	public ClcWizardStepModel next() {
		return nextStep;
	}

	/**
	 * Also called by setCreateNewList, which either swaps in the save step or clears the next
	 * step.
	 */
	public final void setNextStep(ClcWizardStepModel newNextStep) {
		nextStep = newNextStep;
	}

	/**
	 * Handling the restore to factory button.
	 *
	 * @return if true restore to factory should be made available
	 */
	public boolean canRestore() {
		return true;
	}
	
	/**
	 * Restore the values in the plugin to their factory state.
	 * This method should call fireModelChanged() as the last step
	 */
	public void restoreToFactory() {
		// The state is reset before the UI so the view reflects the defaults. fireModelChanged
		// must stay last. The view must be a RestrictionSitesStep1View.
		resetState();
		((RestrictionSitesStep1View) view).resetUI();
		fireModelChanged();
	}

	public SequenceCutterList getSourceList() {
		return sourceList;
	}
}
