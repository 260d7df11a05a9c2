/*
 * Wizard step model for choosing how many cut sites an enzyme must have to be reported. Checkbox
 * and scale values live in a State map, and saveState turns them into settings on the owning
 * RestrictionSitesAlgorithm. Custom mode takes minscale and maxscale as the cut range, and "any"
 * mode uses 1 up to Integer.MAX_VALUE. Otherwise the four site-count flags are passed on with the
 * range left at -1.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class RestrictionSitesStep2 extends ClcWizardStepModel implements FactoryRestorable {
	
	private State state = new State();
	private ClcWizardStepModel nextStep = null;
	private ClcWizardStepView view = null;
	private final WorkbenchManager workbenchManager;
	private final RestrictionSitesAlgorithm owner;
	private boolean commitable = false;
	private boolean cutSitesChecked = false;
	private boolean rangeChecked = false;
	private boolean scaleChecked = false;
	private boolean customChecked = false;
	private int minScale = -1;
	private int maxScale = -1;
	

	public RestrictionSitesStep2(WorkbenchManager workbenchManager, RestrictionSitesAlgorithm owner, ClcWizardStepModel nextStep) {
		super();
		this.workbenchManager = workbenchManager;
		this.owner = owner;
		this.nextStep = nextStep;
	}
	
	public void setCommitable(boolean com) {
		commitable = com;
	}
	
	@Override
	public boolean isCommitable() {
		return commitable;
	}
	
	public WorkbenchManager getWorkbenchManager() {
		return workbenchManager;
	}
	
	@Override
	protected void stepEntered() {
		super.stepEntered();
		// Unlike step 1, owner is used here without a null check, and saveState uses it the same
		// way, so this step needs a non-null owner.
		owner.resetInputData();
	}

	public State getState() {
		return state;
	}

	@Override
	public String getUniqueStepID() {
		return "RestrictionSitesStep2";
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
		state = new State();
		// An empty s means defaults: single and double cutters shown, and a custom range of 1 to
		// 2.
		if (s.isEmpty()) {
			resetDefaults();
		} else {
			state.putAll(s);
		}
	}
	
	private void resetDefaults() {
		state.put("checknoncutters", false);
		state.put("checksinglecutters", true);
		state.put("checkdoublecutters", true);
		state.put("checktriplecutters", false);
		state.put("checkcustomcutters", false);
		state.put("checkanycutters", false);
		state.put("minscale", 1);
		state.put("maxscale", 2);
	}
	
	@Override
	public State saveState() {
		final State s = super.saveState();
		s.putAll(state);
		int minCuts;
		int maxCuts;
		boolean showNoSites = false;
		boolean showOneSite = false;
		boolean showTwoSites = false;
		boolean showThreeSites = false;
		// Both ends at -1 mark that there is no cut range, which is what the owner gets in the
		// checkbox branch.
		minCuts = -1;
		maxCuts = -1;
		// Custom wins over any, which wins over the checkboxes. With the defaults the checkbox
		// branch runs: one and two sites true, none and three false, range -1 to -1. With custom
		// on, minscale 1 and maxscale 2, the owner gets range 1 to 2 with all four flags false.
		if ((Boolean) state.get("checkcustomcutters", Boolean.class)) {
			minCuts = (Integer) state.get("minscale", Integer.class);
			maxCuts = (Integer) state.get("maxscale", Integer.class);
		} else if ((Boolean) state.get("checkanycutters", Boolean.class)) {
			minCuts = 1;
			maxCuts = Integer.MAX_VALUE;
		} else {
			showNoSites = (Boolean) state.get("checknoncutters", Boolean.class);
			showOneSite = (Boolean) state.get("checksinglecutters", Boolean.class);
			showTwoSites = (Boolean) state.get("checkdoublecutters", Boolean.class);
			showThreeSites = (Boolean) state.get("checktriplecutters", Boolean.class);
		}
		// The flags are passed both one by one and together through setCutterOptions.
		owner.setShowNoSites(showNoSites);
		owner.setShowOneSite(showOneSite);
		owner.setShowTwoSites(showTwoSites);
		owner.setShowThreeSites(showThreeSites);
		owner.setMinCuts(minCuts);
		owner.setMaxCuts(maxCuts);
		owner.setCutterOptions(showNoSites, showOneSite, showTwoSites, showThreeSites);
		return s;
	}

	public boolean isCutSitesChecked() {
		return cutSitesChecked;
	}

	public boolean isRangeChecked() {
		return rangeChecked;
	}

	public boolean isScaleChecked() {
		return scaleChecked;
	}

	public boolean isCustomChecked() {
		return customChecked;
	}

	public int getMinScale() {
		return minScale;
	}

	public int getMaxScale() {
		return maxScale;
	}

	public String getDescription() {
		return "Number of cut sites";
	}

	@Override
	public ClcWizardStepModel next() {
		return nextStep;
	}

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
	 * Restore the values in the view to their factory state.
	 * This method should call fireModelChanged() at some point.
	 */
	public void restoreToFactory() {
		// Defaults are reset before the UI. fireModelChanged stays last, and the view must be a
		// RestrictionSitesStep2View.
		resetDefaults();
		((RestrictionSitesStep2View) view).resetUI();
		fireModelChanged();
	}
}
