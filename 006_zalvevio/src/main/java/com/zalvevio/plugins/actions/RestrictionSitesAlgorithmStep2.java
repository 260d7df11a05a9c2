/*
 * Models the wizard page that filters enzymes by how many times they cut. Its settings sit in a
 * State under the key constants below. saveState turns them into calls on the algorithm: a custom
 * range, an "any" choice, or four separate cut-count checkboxes, with custom checked first, then
 * any.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class RestrictionSitesAlgorithmStep2 extends ClcWizardStepModel implements FactoryRestorable {
	static final String MAX_SCALE = "maxscale";
	static final String MIN_SCALE = "minscale";
	static final String CHECK_ANY_CUTTERS = "checkanycutters";
	static final String CHECK_CUSTOM_CUTTERS = "checkcustomcutters";
	static final String CHECK_TRIPLE_CUTTERS = "checktriplecutters";
	static final String CHECK_DOUBLE_CUTTERS = "checkdoublecutters";
	static final String CHECK_SINGLE_CUTTERS = "checksinglecutters";
	static final String CHECK_NON_CUTTERS = "checknoncutters";
	

	private State stepState = new State();
	private ClcWizardStepModel nextStep = null;
	private ClcWizardStepView stepView = null;

	private final WorkbenchManager currentManager;
	private final FreeRestrictionSitesAlgorithm relatedAlg;

	private boolean commitState = false;

	private boolean checkNonCutters = false;
	private boolean checkSingleCutters = false;
	private boolean checkDoubleCutters = false;
	private boolean checkTripleCutters = false;
	private int minCuts = -1;
	private int maxCuts = -1;


	public RestrictionSitesAlgorithmStep2(WorkbenchManager manager, FreeRestrictionSitesAlgorithm algorithm, ClcWizardStepModel nextStep) {
		currentManager = manager;
		relatedAlg = algorithm;
		this.nextStep = nextStep;
	}

	public void setCommitable(boolean commitState) {
		this.commitState = commitState;
	}

	public boolean isCommitable() {
		return commitState;
	}

	public WorkbenchManager getManager() {
		return currentManager;
	}

	/**
	 * Calls the algorithm without a null check, so this step needs a non-null algorithm.
	 */
	protected void stepEntered() {
		super.stepEntered();
		relatedAlg.setInputSource();
	}

	public State getCurrentStepState() {
		return stepState;
	}


	public String getUniqueStepID() {
		return "RestrictionSitesStep2";
	}


	public final void setView(ClcWizardStepView view) {
		stepView = view;
	}

	public ClcWizardStepView getView() {
		return stepView;
	}


	public void loadState(State state) {
		super.loadState(state);
		stepState = new State();
		if (state.isEmpty()) {
			loadInitialDefaults();
		} else {
			stepState.putAll(state);
		}
	}

	/**
	 * The defaults select single and double cutters only; the range of 1 to 2 is read only when
	 * the custom choice is checked.
	 */
	private void loadInitialDefaults() {

		stepState.put(CHECK_NON_CUTTERS, false);
		stepState.put(CHECK_SINGLE_CUTTERS, true);
		stepState.put(CHECK_DOUBLE_CUTTERS, true);
		stepState.put(CHECK_TRIPLE_CUTTERS, false);
		stepState.put(CHECK_CUSTOM_CUTTERS, false);
		stepState.put(CHECK_ANY_CUTTERS, false);
		
		stepState.put(MIN_SCALE, 1);
		stepState.put(MAX_SCALE, 2);

	}


	/**
	 * Each Boolean key must be present, since its value is unboxed. Custom wins over any, either
	 * one leaves all four flags false, and min and max stay -1 unless one of them is chosen. For
	 * example, custom with 3 to 5 sends min 3, max 5 and four false flags. The defaults send only
	 * single and double as true, with min and max both -1.
	 */
	public State saveState() {
		State saveState = super.saveState();
		saveState.putAll(stepState);

		boolean tc = false;
		boolean dc = false;
		boolean sc = false;
		boolean zc = false;
		int mic = -1;
		int mac = -1;
		
		if ((Boolean)stepState.get(CHECK_CUSTOM_CUTTERS, Boolean.class)) {
			mic = (Integer)stepState.get(MIN_SCALE, Integer.class);
			mac = (Integer)stepState.get(MAX_SCALE, Integer.class);
		} else if ((Boolean)stepState.get(CHECK_ANY_CUTTERS, Boolean.class)) {
			mic = 1;
			mac = Integer.MAX_VALUE;
		} else {
			zc = (Boolean)stepState.get(CHECK_NON_CUTTERS, Boolean.class);
			sc = (Boolean)stepState.get(CHECK_SINGLE_CUTTERS, Boolean.class);
			dc = (Boolean)stepState.get(CHECK_DOUBLE_CUTTERS, Boolean.class);
			tc = (Boolean)stepState.get(CHECK_TRIPLE_CUTTERS, Boolean.class);
		}

		relatedAlg.setCheckNonCutters(zc);
		relatedAlg.setCheckSingleCutters(sc);
		relatedAlg.setCheckDoubleCutters(dc);
		relatedAlg.setCheckTripleCutters(tc);

		relatedAlg.setMinCuts(mic);
		relatedAlg.setMaxCuts(mac);

		relatedAlg.setCutterBits(zc, sc, dc, tc);

		return saveState;
	}

	public boolean useNonCutters() {
		return checkNonCutters;
	}

	public boolean useSingleCutters() {
		return checkSingleCutters;
	}

	public boolean useDoubleCutters() {
		return checkDoubleCutters;
	}

	public boolean useTripleCutters() {
		return checkTripleCutters;
	}

	public int getMinCuts() {
		return minCuts;
	}

	public int getMaxCuts() {
		return maxCuts;
	}


	public String getDescription() {
		return "Number of cut sites";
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
	 * Resets the state keys, then casts the view to RestrictionSitesStepView2, which the stored
	 * view must be, and fires a model change.
	 */
	public void restoreToFactory() {
		loadInitialDefaults();

		((RestrictionSitesStepView2) stepView).resetUI();

		fireModelChanged();
	}

}
