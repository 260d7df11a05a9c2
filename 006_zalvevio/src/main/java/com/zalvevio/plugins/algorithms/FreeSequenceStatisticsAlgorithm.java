/*
 * Adapts a generic SequenceStatisticsAlgo to the workbench algorithm interface. It keeps three
 * user choices (background distribution on or off, the distribution's name, and individual versus
 * comparative layout), saves them as a user-state map, and turns them into algorithm parameters
 * when calculate runs. Queries about the input, such as whether there are several sequences or
 * protein sequences, first push the current input objects to the wrapped algorithm through
 * sendInputToAlgo. Report element, name, output count and permission checks are forwarded
 * unchanged. The wizard page built by getFirstWizardStepModel reads and writes the settings
 * through the getters and setters.
 */
package com.zalvevio.plugins.algorithms;

import com.zalvevio.api.base.algorithm.AlgoTools;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.free.algorithms.SequenceStatisticsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AbstractSequenceInputAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsParameters;
import com.zalvevio.plugins.actions.wizards.sequencestatistics.SequenceStatisticsStepView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FreeSequenceStatisticsAlgorithm extends AbstractSequenceInputAlgorithm implements
		SequenceStatisticsAlgorithm {
	/**
	 * Null until calculate runs, and getOutputObjects dereferences it.
	 */
	private List<? extends ClcObject> reportList;
	private final SequenceStatisticsAlgo sequenceStatisticsAlgo;

	/**
	 * Keys of the map that getUserState builds and setUserState reads; renaming them stops
	 * previously saved states from being read back.
	 */
	private static final String UKEY_BACKGROUNDDISTUSE = "useBackgroundDist";
	private static final String UKEY_BACKGROUNDDIST = "backgroundDist";
	private static final String UKEY_INDIVIDUALSTATS = "individualStats";

	private boolean useBackgroundDist;
	private String backgroundDist;
	private boolean useIndividualStats;

	public FreeSequenceStatisticsAlgorithm(WorkbenchManager manager, boolean proteinSimple, boolean dnaSimple, boolean forAmbientReport) {
		sequenceStatisticsAlgo = new SequenceStatisticsAlgo(manager, forAmbientReport);
		// Runs before any input objects are set, so useIndividualStats comes from
		// multipleSeqSelected on whatever input the base class holds at that point.
		setToDefault();
	}

	public Serializable getUserState() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(UKEY_BACKGROUNDDISTUSE, useBackgroundDist);
		map.put(UKEY_BACKGROUNDDIST, backgroundDist);
		map.put(UKEY_INDIVIDUALSTATS, useIndividualStats);
		return map;
	}

	/**
	 * A state that is not a HashMap throws ClassCastException. A missing boolean keeps its current
	 * value, but backgroundDist is always overwritten and becomes null when absent. A null state
	 * resets all three settings to defaults.
	 */
	public void setUserState(Serializable state) {
		HashMap<?, ?> modelMap =  (HashMap<?, ?>) state;
		if(modelMap != null) {
			Boolean b = (Boolean) modelMap.get(UKEY_BACKGROUNDDISTUSE);
			if (b != null) {
				useBackgroundDist = b;
			}

			backgroundDist = (String) modelMap.get(UKEY_BACKGROUNDDIST);

			b = (Boolean) modelMap.get(UKEY_INDIVIDUALSTATS);
			if (b != null) {
				useIndividualStats = b;
			}
		} else {
			// If no "memory" set default given by algorithm
			setToDefault();
		}
	}

	public void setToDefault() {
		useBackgroundDist = false;
		backgroundDist = "";
		// With several sequences the default is the comparative layout; with one it is individual.
		useIndividualStats = !multipleSeqSelected();
	}

	public void calculate() throws PersistenceException, InterruptedException {
		SimpleAlgoExecuter simpleAlgoExecuter = new SimpleAlgoExecuter();
		// Feeds every input object and freshly built parameters to the wrapped algorithm, then
		// keeps its outputs as the report list.
		simpleAlgoExecuter.execute(sequenceStatisticsAlgo, createAlgoParams(), Arrays.asList(getInputObjects()), progressMeasurer);
		reportList = simpleAlgoExecuter.getOutputObjects();
	}

	private AlgoParameters createAlgoParams() {
		SequenceStatisticsParameters params = new SequenceStatisticsParameters(sequenceStatisticsAlgo.createNewDefaultParameterObject());

		if (useIndividualStats) {
			params.layout.put(SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL);
		} else {
			params.layout.put(SequenceStatisticsParameters.LayoutOptions.COMPARATIVE);
		}

		params.includeBackgroundDistOfAminoAcids.put(useBackgroundDist);

		// Stays null when backgroundDist is null or equals none of the enum names, and null is
		// then passed on as the basedOn value.
		AminoAcidBackgroundDistributions.DistributionNamesEnum basedOn = null;

		for(AminoAcidBackgroundDistributions.DistributionNamesEnum e : AminoAcidBackgroundDistributions.DistributionNamesEnum.values()){
			if (e.getName().equals(backgroundDist)) {
				basedOn = e;
				break;
			}
		}
		params.basedOn.put(basedOn);
		return params.getAlgoParameters();
	}

	public ClcObject[] getOutputObjects() {
		// Passes a correctly sized array, so toArray fills it rather than allocating another.
		return reportList.toArray(new ClcObject[reportList.size()]);
	}

	public Class<?>[] getOutputTypes() {
		return new Class<?>[]{Report.class};
	}

	/**
	 * Declares that input objects are never changed; final, so subclasses cannot override it.
	 */
	public final boolean mayModifyInput() {
		return false;
	}

	public ReportElement getReportElement(WorkbenchManager manager) {
		return sequenceStatisticsAlgo.getReportElement();
	}

	public String getName() {
		return sequenceStatisticsAlgo.getName();
	}

	public void addHistoryInfo(HistoryEntry entry) {

	}

	/**
	 * Does nothing when there are no input objects. Otherwise it wraps them in an iterator
	 * provider so the wrapped algorithm can inspect them before calculate runs.
	 */
	private void sendInputToAlgo() {
		if (null != sequenceStatisticsAlgo && null != getInputObjects()) {
			sequenceStatisticsAlgo.setInputObjectsIteratorProvider(AlgoTools.getIteratorProvider(Arrays.asList(getInputObjects())));
		}
	}

	public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager manager, ClcWizardStepModel nextStep) {
		AlgorithmWizardStepModel model = new AlgorithmWizardStepModel(this, manager, nextStep);
		model.setView(new SequenceStatisticsStepView(model));
		return model;
	}

	public boolean getBackgroundDistUse() {
		return useBackgroundDist;
	}

	public String getBackgroundDist() {
		return backgroundDist;
	}

	public boolean getIndividualStatsUse() {
		return useIndividualStats;
	}

	public void setBackgroundDistUse(boolean useBackgroundDist) {
		this.useBackgroundDist = useBackgroundDist;
	}

	public void setBackgroundDist(String backgroundDist) {
		this.backgroundDist = backgroundDist;
	}

	public void setIndividualStats(boolean useIndividualStats) {
		this.useIndividualStats = useIndividualStats;
	}

	/**
	 * Both queries resend the input on every call, so the answers reflect the objects currently
	 * set.
	 */
	public boolean multipleSeqSelected() {
		sendInputToAlgo();
		return sequenceStatisticsAlgo.multipleSeqSelected();
	}

	public boolean useProteinSequences() {
		sendInputToAlgo();
		return sequenceStatisticsAlgo.useProteinSequences();
	}

	public int getOutputObjectsCount() {
		return sequenceStatisticsAlgo.getOutputObjectsCount();
	}

    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return sequenceStatisticsAlgo.getDeniedPermissions(clcObject, permissionSeeker);
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return sequenceStatisticsAlgo.getNotifyPermissions(clcObject, permissionSeeker);
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return sequenceStatisticsAlgo.getWarnPermissions(clcObject, permissionSeeker);
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return sequenceStatisticsAlgo.getReservedPermissions(clcObject, permissionSeeker);
    }

    public String getReason() {
        return sequenceStatisticsAlgo.getReason();
    }
}
