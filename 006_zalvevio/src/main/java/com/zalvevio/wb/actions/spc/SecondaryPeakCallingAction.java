/*
 * Adds a Secondary Peak Calling entry to the assembly analysis group that runs
 * SecondaryPeakCallingAlgo on nucleotide sequences, or lists of them, that carry trace data. The
 * restrictor first caps input at 100,000 sequences, then applies the class check, then the trace
 * check. The parameter steps are the defaults for SecondaryPeakCallingParameters, while the save
 * step adds one widget through the shared OUTPUT_OPTIONS_APPENDER. After a run, getLogHistoryEntry
 * records the algo name, its relevant parameters and each input object in a history entry.
 */
package com.zalvevio.wb.actions.spc;

import com.zalvevio.api.base.algo.spc.SecondaryPeakCallingParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.migration.Migration;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.NoMigration;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.spc.SecondaryPeakCallingAlgo;
import com.zalvevio.plugins.actions.actiongrouplugins.AssemblyAnalysisGroup;

import java.util.Iterator;

public class SecondaryPeakCallingAction extends RemoteAlgoAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Secondary Peak Calling";
	}

	@Override
	public String getClassKey() {
		return "secondary_peak_calling";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	protected String getHelpPropertyID() {
		return "SecondaryPeakCalling";
	}

	public Algo createAlgo() {
		return new SecondaryPeakCallingAlgo(this.getManager());
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/secondary_peak_calling");
	}

	@Override
	public int getPreferredMenuLocation() {
		return 7;
	}

	@Override 
	public String getToolTip() {
		return "Detect secondary peaks - a peak within a peak";
	}
	@Override
	protected void addToActionGroup()
	{
		this.manager.getActionManager().findActionGroup(AssemblyAnalysisGroup.ID).addAction(this);
	}
	@Override
	protected int getOutputObjectsCount(AlgoParameters params, ClcObject[] selectedObjs) {
		// One output per selected object, with a list counting once: two sequences and one list
		// give 3.
		return selectedObjs.length;
	}

	@Override
	public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
		return new MultiSelectClassRestrictor(new Class[]{NucleotideSequence.class, NucleotideSequenceList.class}, "Select nucleotide sequences with traces") {

			@Override
			public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {					
				// The total spans the selection plus the candidate, and anything above 100,000 is
				// refused with a warning before any other check.
				long totalSequenceCount = RestrictorHelper.getTotalNumberOfSequences(currentSelectedObjects, candidateObject);
				if (totalSequenceCount > 100000) {
					warningReceptor.showAddingWarning("Too many input sequences.");
					return false;
				}

				// When the class check fails, trace data is never inspected.
				if (!super.canAddObject(currentSelectedObjects, candidateObject))
					return false;

				if (candidateObject instanceof NucleotideSequence)
					return TraceDataTools.hasTraceData((NucleotideSequence)candidateObject);
				else if(candidateObject instanceof NucleotideSequenceList) {
					NucleotideSequenceList list = (NucleotideSequenceList)candidateObject;
					for (MovableSequenceIterator it = list.getSequenceIterator(); ((SequenceIterator) it).hasNext(); ) {
						if (TraceDataTools.hasTraceData(((SequenceIterator) it).next()))
							return true;
					}
					return false;
				} else
					return true;
			}}; 
	}

	static {
		// Runs once when the class loads and registers a NoMigration carrying versions 3.0 and
		// 3.1, together with the message that the stored definition cannot be updated.
		MigrationRegistry.registerMigration("find_open_reading_frames", (Migration) new NoMigration(3.0, 3.1, "The definition of the Secondary Peak Calling algo has changed and can not be updated."));
	}

	@Override
	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
		AlgoParametersInterpreter p = new SecondaryPeakCallingParameters(parameters);
		return WizardFacade.getInstance().createDefaultParameterSteps(p.createKeyChecker(getManager()), p.getKeyObjects(), nextStep);
	}

	/**
	 * Builds a fresh parameter view from the wizard state on each append and adds the widget for
	 * addFeatures; getAlgoSaveWizardStepModel uses it when building the save step.
	 */
	static final WizardGroupAppender OUTPUT_OPTIONS_APPENDER =  new WizardGroupAppender() {

		@Override
		public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory wcf) {
			SecondaryPeakCallingParameters p = new SecondaryPeakCallingParameters(state.getParameters());
			builder.appendWidget(wcf.widget(state, (Key) p.addFeatures));
		}
	};

	@Override
	protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
		WizardFacade facade = WizardFacade.getInstance();
		WizardSaveStepBuilder builder = facade.createSaveStepBuilder(parameters, new String[0]);
		builder.append(OUTPUT_OPTIONS_APPENDER, builder.getState(), facade.getWizardContentsFactory());
		return builder.finish();
	}

	@Override
	protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
		// The entry is named after the algo. Parameters are added first, then the loop records
		// each input object as a referred object, in iterator order.
		HistoryEntry entry = new HistoryEntry(algo.getName(), getManager());
		SecondaryPeakCallingParameters p = new SecondaryPeakCallingParameters(algo.getParameters());
		p.enrichHistoryEntryWithRelevantParameters(entry);

		Iterator iterator = algo.getInputObjectsIteratorProvider().iterator();
		while (iterator.hasNext()) {
			ClcObject inputObject = (ClcObject) iterator.next();
			entry.addReferredObject(inputObject);
		}
		return entry;
	}

}
