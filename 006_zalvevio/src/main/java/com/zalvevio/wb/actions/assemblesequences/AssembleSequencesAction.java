/*
 * Defines a remotely run action that assembles selected nucleotide sequences or sequence lists
 * into contigs with AssembleSequencesAlgo. A selection restrictor refuses candidates that push the
 * sequence total past 10000 and warns when the combined length passes 100000. The final selection
 * must hold at least two regular sequences. The wizard gets a parameter step from
 * ASSEMBLE_PARAMETERS_PREPENDER and output options on the save step from SAVE_GROUP_APPENDER. Both
 * statics are package-visible and are reused by ReassembleContigAction. After a run, the history
 * entry is enriched with the assembly parameters read back from the finished algorithm.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.assemblesequences.AssembleSequencesAlgo;
import com.zalvevio.plugins.actions.actiongrouplugins.AssemblyAnalysisGroup;

import java.util.Map;

public class AssembleSequencesAction extends RemoteAlgoAction {

	private static final long serialVersionUID = -8413614668257238571L;

	public static final String PLUGIN_GROUP = "free";

	// Static properties (for ActionManager and propertyfile)
	@Override
	public String getClassKey() {
		// Key under which the action manager and the property file look this action up.
		return "assemble_sanger_sequences";
	}

	@Override
    public String getName() {
		return "Assemble Sequences";
	}

	@Override
    public String getToolTip() {
		return "Assemble sequencing data into a contig sequence";
	}

    protected String getHelpPropertyID() {
	    return "AssemblyAction";
    }

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/assemble");
	}

	@Override
	public int getPreferredMenuLocation() {
		return 2;
	}

	protected void addToActionGroup() {
		// Relies on the inherited manager field already being set when registration runs.
		manager.getActionManager().findActionGroup(AssemblyAnalysisGroup.ID).addAction(this);
	}

	// Algorithm
	public Algo createAlgo() {
		return new AssembleSequencesAlgo(getManager());
	}

	/**
	 * Accepts only NucleotideSequence and NucleotideSequenceList objects. canAddObject filters
	 * each candidate as it is added, while verifySelection judges the whole selection at the end.
	 */
	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
					return new MultiSelectClassRestrictor(new Class[]{NucleotideSequence.class, NucleotideSequenceList.class},
									 "Select at least two nucleotide sequences") {
									@Override
									public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
													// Total over the current selection plus the
													// candidate. A total of exactly 10000 still passes,
													// while 10001 is refused.
													long totalSequenceCount = RestrictorHelper.getTotalNumberOfSequences(currentSelectedObjects, candidateObject);
													if(totalSequenceCount > 10000) {
																	// Only the warning text depends on the product type.
																	// Both branches refuse the candidate.
																	if(ProgramInfo.isGenomicsProduct()){
																					warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use assembler in Toolbox -> De Novo Sequencing.", 10000));
																	}
																	else {
																					warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use CLC Genomics Workbench for more sequences.", 10000));
																	}
																	return false;
													}

													final long totalSequenceLength = RestrictorHelper.getCurrentLength(currentSelectedObjects) + RestrictorHelper.getCandidateLength(candidateObject);
													// Exceeding this length only warns and never blocks,
													// so control still reaches the class check in the
													// superclass.
													if(totalSequenceLength > 100000) {
													                warningReceptor.showAddingWarning("Assembly of these sequences may take a long time.");
													}
													// Superclass applies the class restriction given to
													// the constructor.
													return super.canAddObject(currentSelectedObjects, candidateObject);
									}

									@Override
									public boolean verifySelection(ClcObject[] objs) {
													// Counts only REGULAR sequences. One sequence
													// triggers a warning; zero gets no warning but fails
													// the check just the same.
													final long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, (Object[]) objs);
													if(sequenceCount == 1){
																	warningReceptor.showAddingWarning("Select at least two nucleotide sequences");
													}
													return sequenceCount >= 2;
									}
					};

	}

	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {

		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();

		WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);
		// Prepends the parameter step so it comes before nextStep, which was handed to the
		// builder.
		builder.prepend(ASSEMBLE_PARAMETERS_PREPENDER, wcf);

		return builder.getFirstStep();
	}

	@Override
	protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {

		WizardFacade wf = WizardFacade.getInstance();
		WizardSaveStepBuilder builder = wf.createSaveStepBuilder(parameters);
		// Output checkboxes are bound to the save builder's own state, so they edit the same
		// parameters as the rest of the wizard.
		builder.append(SAVE_GROUP_APPENDER, builder.getState(), wf.getWizardContentsFactory());
		return builder.finish();
	}

	/**
	 * Adds checkboxes for full contigs and consensus output. The constraint requires at least one
	 * of the two to be selected.
	 */
	final static WizardGroupAppender SAVE_GROUP_APPENDER = new WizardGroupAppender() {
		@Override
		public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory wcf) {

			// Wraps the state's parameters so each widget is bound to the matching key.
			AssembleSequencesParameters parameters = new AssembleSequencesParameters(state.getParameters());

			builder.appendWidget(wcf.widget(state, (Key) parameters.fullContigs));

			builder.appendWidget(wcf.widget(state, (Key) parameters.consensus));
			builder.addConstraint(
				wcf.constraints(state).atLeastOneSelected(new BooleanKey[]{parameters.fullContigs, parameters.consensus}));

		}
	};

	/**
	 * Shared with ReassembleContigAction, which prepends it onto a forked builder for its de novo
	 * branch.
	 */
	final static WizardPrepender ASSEMBLE_PARAMETERS_PREPENDER = new WizardPrepender() {

		@Override
		public void prepend(WizardBuilder builder, WizardContentsFactory wcf) {
			WizardStepBuilder assembleWizardStepBuilder = builder.prependStep("set_parameters", "Set assembly parameters");
			createParameterStep(assembleWizardStepBuilder, wcf);
		}
	};

	/**
	 * Lays out two groups: alignment options (minimum length and stringency) and conflict
	 * handling, with one radio button per ConflictMode.
	 */
	static final void createParameterStep(WizardStepBuilder builder, WizardContentsFactory wcf) {


		WizardState state = builder.getState();

		AssembleSequencesParameters parameters = new AssembleSequencesParameters(state.getParameters());

		WizardGroupBuilder alignmentGroup = builder.appendGroup("Alignment options");

		alignmentGroup.appendWidget(wcf.widget(state, (Key) parameters.minimumLength));
		alignmentGroup.appendWidget(wcf.widget(state, parameters.stringency));

		WizardGroupBuilder conflictsGroup = builder.appendGroup("Conflicts");
		// Returns one widget per enum constant. Iterating ConflictMode.values() below fixes the
		// button order to declaration order rather than map order.
		Map<ConflictMode, WizardWidget> widgets = wcf.radioButtons(state).forKey(parameters.conflictMode);


		for(ConflictMode w : ConflictMode.values()) {
			WizardWidget widget = widgets.get(w);
			conflictsGroup.appendWidget(widget);
		}
	}

	protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
		// Base entry records the referred objects; the assembly parameters are added to it next.
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
		AssembleSequencesParameters p = new AssembleSequencesParameters(algo.getParameters());
		p.enrichHistoryEntryWithRelevantParameters(entry);
		return entry;
	}
}
