/*
 * Models the wizard page where the user chooses enzymes. The chosen names sit in a State under
 * "assembledenzymeslist". saveState resolves them to SequenceCutter objects through
 * SequenceCutterDB and passes them to the algorithm. That resolution also decides whether the step
 * can commit, and loadState marks it committable when a restored name set is non-empty. When
 * saving as a list is on, a save step is chained after this page, the output list gets a history
 * entry on exit, and it is stored when the user finishes.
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
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;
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

public class RestrictionSitesAlgorithmStep1 extends ClcWizardStepModel implements FactoryRestorable {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSitesAlgorithmStep1");
	/**
	 * Working copy of the page settings: loadState replaces it, and saveState merges it into the
	 * framework state.
	 */
	private State stepState = new State();
	private ClcWizardStepModel nextStep = null;
	private ClcWizardStepView stepView = null;
	private final WorkbenchManager currentManager;
	private final FreeRestrictionSitesAlgorithm relatedAlg;
	private List<String> inputEnzymes = null;
	private SequenceCutterList outputEnzymes = null;
	/**
	 * Only the values 0 and 4 change behaviour here, by choosing the description text.
	 */
	private int currentContext;
	private boolean commitState = false;
	private boolean saveEnzymesAsList = false;
	private String inputEnzymesName = null;
	private String restrictionSitePattern = null;
	private String fiveAdditionalPattern = null;
	private String threeAdditionalPattern = null;
	private SaveInFolderStep saveStep = null;
	private SequenceCutterList inputEnzymesSCL = null;
	private SequenceCutter referenceEnzyme = null;

	public RestrictionSitesAlgorithmStep1(WorkbenchManager manager, FreeRestrictionSitesAlgorithm algorithm, ClcWizardStepModel nextStep, int context) {
		currentManager = manager;
		this.nextStep = nextStep;
		relatedAlg = algorithm;
		currentContext = context;
	}

	public void setCommitable(boolean commitable) {
		commitState = commitable;

	}

	public boolean isCommitable() {
		return commitState;
	}


	public void setSingleReferenceEnzyme(SequenceCutter refEnz) {
		referenceEnzyme = refEnz;
	}

	public SequenceCutter getSingleReferenceEnzyme() {
		return referenceEnzyme;
	}

	/**
	 * Turning this on chains a SaveInFolderStep and registers a finish listener, which names the
	 * output list after the chosen save name and adds it to the selected folder. Turning it off
	 * clears the next step, including any passed to the constructor.
	 */
	public void saveEnzymesAsList(boolean save) {
		saveEnzymesAsList = save;
		if (saveEnzymesAsList) {
			saveStep = new SaveInFolderStep(true, "New Enzyme List");
			setNext(saveStep);
			getModel().addListener(new ClcWizardListenerAdapter() {
				public void userFinishes() {
					SequenceCutterList list = getOutputEnzymes();
					SequenceCutterList enzymeListToSave = (SequenceCutterList) list;
					enzymeListToSave.setName(saveStep.getSaveName());
					saveStep.addObjectToSelectedNode(enzymeListToSave);

				}
			});
		} else {
			setNext(null);
		}
	}

	public boolean isSaveEnzymeList() {
		return saveEnzymesAsList;
	}

	public String getDescription() {
		if (currentContext == 0 || currentContext == 4) {
			return "Enzymes to be considered in calculation";
		} else {
			return "Please choose enzymes";
		}
	}


	public WorkbenchManager getManager() {
		return currentManager;
	}

	protected void stepEntered() {
		super.stepEntered();
		// Has the algorithm refresh its input each time the page is shown; skipped when the step
		// was built without one.
		if (relatedAlg != null) relatedAlg.setInputSource();
	}


	protected void stepExited() {
		// The history entry and the default name are set between startNoUndoBlock and
		// endNoUndoBlock, and those two calls must stay paired.
		if (saveEnzymesAsList) {
			final SequenceCutterList list = getOutputEnzymes();
			if (list != null) {
				HistoryEntry historyEntry = new HistoryEntry("New enzyme list created", currentManager);
				historyEntry.addParameterEntry("Enzymes", toString(list.getCutters()));
				list.startNoUndoBlock();
				list.addHistory(historyEntry);
				list.setName("New enzyme list");
				list.endNoUndoBlock();
			}
		}
	}

	/**
	 * All names but the last get a trailing ", ", and the last is added bare. So A, B, C give "A,
	 * B, C", one name gives just that name, and an empty list gives "".
	 */
	private String toString(List<SequenceCutter> cutter) {
		StringBuffer arraystring = new StringBuffer();
		String tmp = "";
		for (int i = 0; i < cutter.size() - 1; i++) {
			tmp = cutter.get(i).getName();
			arraystring.append(tmp + ", ");
		}
		if (cutter.size() > 0) arraystring.append((cutter.get(cutter.size() - 1)).getName());
		return arraystring.toString();
	}

	public State getCurrentStepState() {
		return stepState;
	}


	public String getUniqueStepID() {
		return "RestrictionSitesStep1";
	}


	public final void setView(ClcWizardStepView newView) {
		stepView = newView;
	}

	public ClcWizardStepView getView() {
		return stepView;
	}


	public void loadState(State state) {
		super.loadState(state);
		stepState = new State();
		// A non-empty restored state is copied as is; an empty one gets the defaults instead.
		if (!state.isEmpty()) {
			stepState.putAll(state);

			//these values needs special care to make sure we only can commit if everything is ok
			Set<String> assembledEnzymesSet = (Set<String>) state.get("assembledenzymeslist", Set.class);
			// Only a non-empty set changes the flag here; an empty set leaves commitState as it
			// was.
			if (!assembledEnzymesSet.isEmpty()) {
				commitState = true;
			}
		} else {
			loadInitialDefaults();
		}
	}

	/**
	 * Overwrites the four keys the page reads (an unchecked box, an empty dropdown list, an empty
	 * selection string, an empty name set) without removing other keys.
	 */
	private void loadInitialDefaults() {

		stepState.put("check1", false);
		stepState.put("enzymesdropdownlist1", new ArrayList<String>());


		stepState.put("selectedenzymeslist1", (String) "");

		stepState.put("assembledenzymeslist", new HashSet<String>());

	}

	public State saveState() {
		State state = super.saveState();
		state.putAll(stepState);

		if (relatedAlg != null) {
			// Resolving the names also sets commitability. For example, with names {A, B} where
			// the lookup returns null for B, the algorithm gets a one-element array and the step
			// becomes committable.
			List<SequenceCutter> enzymeList = updateEnzymeSelectionList((Set<String>) stepState.get("assembledenzymeslist", Set.class));
			SequenceCutter selectedEnzymes[] = (SequenceCutter[]) enzymeList.toArray(new SequenceCutter[0]);

			relatedAlg.setEnzymesSelected(selectedEnzymes);

		}
		return state;
	}


	public int getCurrentContext() {
		return currentContext;
	}

	/**
	 * Keeps the list itself and a fresh list of its cutter names. Given null, the name list is
	 * empty and the stored list name is left unchanged.
	 */
	public void setInputEnzymes(SequenceCutterList listInputEnzymes) {
		inputEnzymes = new ArrayList<String>();

		inputEnzymesSCL = listInputEnzymes;

		if (listInputEnzymes != null) {
			inputEnzymesName = listInputEnzymes.getName();
			List<SequenceCutter> tmp = (List<SequenceCutter>) listInputEnzymes.getCutters();
			for (SequenceCutter sc : tmp) {
				inputEnzymes.add(sc.getName());
			}
		}
	}

	public void setFiveAdditional(String pattern) {
		fiveAdditionalPattern = pattern;
	}


	public String getFiveAdditional() {
		return fiveAdditionalPattern;
	}

	public void setThreeAdditional(String pattern) {
		threeAdditionalPattern = pattern;
	}

	public String getThreeAdditional() {
		return threeAdditionalPattern;
	}


	public void setRestrictionPattern(String pattern) {
		restrictionSitePattern = pattern;
	}

	public String getRestrictionPattern() {
		return restrictionSitePattern;
	}

	public String getInputEnzymesName() {
		return inputEnzymesName;
	}

	/**
	 * Returns a new set on each call; duplicate names collapse into one entry.
	 */
	public HashSet<String> getInputEnzymes() {
		return new HashSet<String>(inputEnzymes);

	}

	/**
	 * Resolves the names through SequenceCutterDB and drops null entries. It walks backwards so
	 * that each removal leaves the indices still to be checked unchanged. An empty name set, or
	 * lookups that all give null, leave an empty list named "New enzyme list".
	 */
	public void setOutputEnzymes(Set<String> listOutputEnzymes) {
		outputEnzymes = new SequenceCutterList();
		outputEnzymes.setName("New enzyme list");

		String selectedEnzymes[] = (String[]) listOutputEnzymes.toArray(new String[0]);
		if (listOutputEnzymes.size() > 0) {
			List<SequenceCutter> newList = Arrays.asList((SequenceCutter[]) SequenceCutterDB.getSequenceCutters(selectedEnzymes));
			outputEnzymes = new SequenceCutterList(newList);

			if (outputEnzymes == null) {
				outputEnzymes = new SequenceCutterList();
				outputEnzymes.setName("New enzyme list");
			} else {

				// Remove null enzymes
				for (int i = outputEnzymes.getCutters().size() - 1; i > -1; i--) {
					if (outputEnzymes.getCutters().get(i) == null) {
						outputEnzymes.getCutters().remove(i);
					}
				}

				if (outputEnzymes.getCutters().isEmpty()) {
					outputEnzymes = new SequenceCutterList();
					outputEnzymes.setName("New enzyme list");
				}
			}
		}

	}

	public SequenceCutterList getOutputEnzymes() {
		return outputEnzymes;
	}

	/**
	 * With no list given, every cutter in SequenceCutterDB is offered; otherwise the given list's
	 * own getCutters result is returned.
	 */
	public List<SequenceCutter> updateEnzymeInputList(SequenceCutterList currentEnzymesList) throws PersistenceException, IOException {
		SequenceCutterList currentEnzymes = null;
		if (currentEnzymesList == null) {
			currentEnzymes = new SequenceCutterList(Arrays.asList(
					(SequenceCutter[]) SequenceCutterDB.getAllSequenceCutters()));
		} else {
			// List input: take it directly
			currentEnzymes = currentEnzymesList;
		}

		return currentEnzymes.getCutters();

	}

	/**
	 * The step becomes non-committable and gets a new empty list when the name set is empty, the
	 * lookup throws, or only null entries remain. Otherwise it becomes committable and receives
	 * the resolved cutters.
	 */
	public List<SequenceCutter> updateEnzymeSelectionList(Set<String> currentSelectedEnzymes) {
		List<SequenceCutter> newList = null;
		SequenceCutterList currentEnzymes = null;
		String selectedEnzymes[] = (String[]) currentSelectedEnzymes.toArray(new String[0]);
		if (selectedEnzymes.length > 0) {
			try {
				newList = Arrays.asList((SequenceCutter[]) SequenceCutterDB.getSequenceCutters(selectedEnzymes));
				currentEnzymes = new SequenceCutterList(newList);
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}
		if (currentEnzymes == null) {
			setCommitable(false);
			return new ArrayList<SequenceCutter>();
		}

		// Remove null enzymes
		for (int i = currentEnzymes.getCutters().size() - 1; i > -1; i--) {
			if (currentEnzymes.getCutters().get(i) == null) {
				currentEnzymes.getCutters().remove(i);
			}
		}

		if (currentEnzymes.getCutters().isEmpty()) {
			setCommitable(false);
			return new ArrayList<SequenceCutter>();
		}
		setCommitable(true);
		return currentEnzymes.getCutters();
	}

	public ClcWizardStepModel next() {
		return nextStep;
	}

	public final void setNext(ClcWizardStepModel step) {
		nextStep = step;
	}

	public boolean canRestore() {
		return true;
	}

	/**
	 * The view is cast to RestrictionSitesStepView1, so setView must already have received that
	 * type; listeners are told of the change afterwards.
	 */
	public void restoreToFactory() {
		loadInitialDefaults();

		((RestrictionSitesStepView1) stepView).resetUI();

		fireModelChanged();
	}

	public SequenceCutterList getInputEnzymesAsSCL() {
		return inputEnzymesSCL;
	}
}
