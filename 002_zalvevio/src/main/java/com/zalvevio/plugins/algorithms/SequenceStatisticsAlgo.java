/*
 * Adapts the base sequence statistics algorithm to the free algorithm framework. The wrapped
 * instance does the work, while this class holds three user choices: individual or comparative
 * layout, whether to include an amino acid background distribution, and which distribution by
 * name. The wizard step view reads and writes these choices through the getters and setters, and
 * getUserState and setUserState persist them as a map. calculate turns the choices into
 * AlgoParameters and runs the wrapped algorithm on the current input objects.
 */
package com.zalvevio.plugins.algorithms;

import com.zalvevio.api.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.base.algorithm.AlgoTools;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.persistence.PersistenceException;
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
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsParameters;
import com.zalvevio.plugins.actions.wizards.sequencestatistics.SequenceStatisticsStepView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This is a wrapper of base algo com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo to provide a free plugin implementation
 */
public class SequenceStatisticsAlgo extends AbstractSequenceInputAlgorithm implements SequenceStatisticsAlgorithm{

	private List<? extends ClcObject> outputObjects;
	/**
	 * Created once in the constructor with the three filter flags. Output count, report element,
	 * name, reason and every permission query are passed on to it.
	 */
	private final com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo statisticsAlgorithm;
	private boolean useBackgroundDist;
	private String backgroundDist;
	private boolean individualStats;

	public SequenceStatisticsAlgo(WorkbenchManager wbm, boolean excludeSingleStrandedFilterOn, boolean excludeGapSymbolsOn, boolean countQuestionMarksOn) {
		statisticsAlgorithm = new com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo(wbm, excludeSingleStrandedFilterOn, excludeGapSymbolsOn, countQuestionMarksOn);
		// Must come after the assignment above, because the default layout asks the wrapped
		// algorithm whether several sequences are selected.
		setToDefault();
	}

	@Override
	public Serializable getUserState() {
		HashMap<Object, Object> map = new HashMap<>();
		map.put("useBackgroundDist", this.useBackgroundDist);
		map.put("backgroundDist", this.backgroundDist);
		map.put("individualStats", this.individualStats);
		return map;
	}

	@Override
	public void setUserState(Serializable obj) {
		// A null state restores the defaults. A missing boolean key keeps the current value, but
		// backgroundDist is overwritten with whatever the map holds, null included.
		HashMap<?, ?> map = (HashMap<?, ?>) obj;

		if (map != null) {

			Boolean helpUseBackgroundDist = (Boolean) map.get("useBackgroundDist");
			if (helpUseBackgroundDist != null) {
				this.useBackgroundDist = helpUseBackgroundDist;
			}

			this.backgroundDist = (String) map.get("backgroundDist");

			Boolean helpIndividualStats = (Boolean) map.get("individualStats");
			if (helpIndividualStats != null) {
				this.individualStats = helpIndividualStats;
			}

		} else {
			setToDefault();
		}
	}

	@Override
	public void setToDefault() {
		useBackgroundDist = false;
		backgroundDist = "";
		// The individual layout is the default unless the wrapped algorithm reports several
		// sequences.
		individualStats = !multipleSeqSelected();
	}

	@Override
	public void calculate() throws PersistenceException, InterruptedException {
		SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
		// The wrapped algorithm gets the parameters built from the current choices, the input
		// objects as a list, and this wrapper's progress measurer. outputObjects stays null until
		// this assignment, so getOutputObjects needs calculate to have run first.
		executer.execute(statisticsAlgorithm, buildAlgoParameters(), Arrays.asList(getInputObjects()), progressMeasurer);
		outputObjects = executer.getOutputObjects();
	}

	private AlgoParameters buildAlgoParameters() {
		SequenceStatisticsParameters params = new SequenceStatisticsParameters(statisticsAlgorithm.createNewDefaultParameterObject());
		if (individualStats) {
			params.layout.put(SequenceStatisticsParameters.LayoutOption.INDIVIDUAL);
		} else {
			params.layout.put(SequenceStatisticsParameters.LayoutOption.COMPARATIVE);
		}
		params.includeBackgroundDistOfAminoAcids.put(useBackgroundDist);
		AminoAcidBackgroundDistributions.DistributionNamesEnum dne = null;
		// The distribution is looked up by its display name. If no enum value's name equals
		// backgroundDist, basedOn receives null.
		for (AminoAcidBackgroundDistributions.DistributionNamesEnum dn : AminoAcidBackgroundDistributions.DistributionNamesEnum.values()) {
			if (dn.getName().equals(backgroundDist)) {
				dne = dn;
				break;
			}
		}
		params.basedOn.put(dne);
		return params.getAlgoParameters();
	}

	@Override
	public ClcObject[] getOutputObjects() {
		return outputObjects.toArray(new ClcObject[outputObjects.size()]);
	}

	@Override
	public Class<?>[] getOutputTypes() {
		return new Class[]{Report.class};
	}

	@Override
	public final boolean mayModifyInput() {
		// Statistics only read their input, so this is fixed to false and cannot be overridden.
		return false;
	}

	@Override
	public ReportElement getReportElement(WorkbenchManager workbenchManager) {
		return statisticsAlgorithm.createReportElement();
	}

	@Override
	public String getName() {
		return statisticsAlgorithm.getName();
	}

	/**
	 * Rebuilds the provider from the current inputs on every call, so inputs changed through
	 * setObjects are seen before hasMultipleSequences or hasProteinSequences runs. Nothing is
	 * refreshed while getInputObjects returns null.
	 */
	private void refreshInputIterator() {
		if (statisticsAlgorithm != null && getInputObjects() != null) {
			statisticsAlgorithm.setInputObjectsIteratorProvider(AlgoTools.getIteratorProvider(Arrays.asList(getInputObjects())));
		}
	}

	@Override
	public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager workbenchManager, ClcWizardStepModel previousStep) {
		AlgorithmWizardStepModel model = new AlgorithmWizardStepModel(this, workbenchManager, previousStep);
		SequenceStatisticsStepView view = new SequenceStatisticsStepView(model);
		model.setView(view);
		return model;
	}

	public boolean getBackgroundDistUse() {
		return this.useBackgroundDist;
	}

	public String getBackgroundDist() {
		return this.backgroundDist;
	}

	public boolean getIndividualStatsUse() {
		return this.individualStats;
	}

	public void setBackgroundDistUse(boolean useBackgroundDist) {
		this.useBackgroundDist = useBackgroundDist;
	}

	public void setBackgroundDist(String backgroundDist) {
		this.backgroundDist = backgroundDist;
	}

	public void setIndividualStats(boolean individualStats) {
		this.individualStats = individualStats;
	}

	@Override
	public boolean multipleSeqSelected() {
		refreshInputIterator();
		return statisticsAlgorithm.hasMultipleSequences();
	}

	@Override
	public boolean useProteinSequences() {
		refreshInputIterator();
		return statisticsAlgorithm.hasProteinSequences();
	}

	@Override
	public void addHistoryInfo(HistoryEntry historyEntry) {
	}

	@Override
	public int getOutputObjectsCount() {
		return statisticsAlgorithm.getOutputCount();
	}

	@Override
	public Permissions getDeniedPermissions(ClcObject object, Object arg) {
		return statisticsAlgorithm.getDeniedPermissions(object, arg);
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject object, Object arg) {
		return statisticsAlgorithm.getNotifyPermissions(object, arg);
	}

	@Override
	public Permissions getWarnPermissions(ClcObject object, Object arg) {
		return statisticsAlgorithm.getWarnPermissions(object, arg);
	}

	@Override
	public Permissions getReservedPermissions(ClcObject object, Object arg) {
		return statisticsAlgorithm.getReservedPermissions(object, arg);
	}

	@Override
	public String getReason() {
		return statisticsAlgorithm.getReason();
	}
}
