/*
 * Abstract base for reassembling a single contig, either de novo or against a reference, through
 * ReassembleContigAlgo. Its wizard forks into two branches: one uses AssembleSequencesAction's
 * parameter prepender, the other ReferenceAssembleAction's prepender plus a reference-options
 * step. A leading joining step sets reassembleMethod, and a Source maps that value to the branch
 * that follows. The save step reuses AssembleSequencesAction's output options, enabled only for
 * the de novo method. Subclasses decide how input is chosen, where the action is registered and
 * whether it counts as a toolbox action.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.ReassembleContigParameters;
import com.zalvevio.api.base.algo.assemblesequences.ReferenceAssembleParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.assemblesequences.ReassembleContigAlgo;

abstract class ReassembleContigAction extends AlgoAction {
	private static final long serialVersionUID = 3730713432554550117L;

	@Override
	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {

		// View over the shared parameters. The Source below reads reassembleMethod through it on
		// each call, so the value chosen on the joining step decides the branch.
		final ReassembleContigParameters reassembleParameters = new ReassembleContigParameters(parameters);
		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();

		WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);

		// Both forks start from the same builder and parameters; each one receives only its own
		// branch's steps.
		WizardBuilder assembleBuilder = builder.fork();
		assembleBuilder.prepend(AssembleSequencesAction.ASSEMBLE_PARAMETERS_PREPENDER, wcf);


		WizardBuilder referenceAssembleBuilder = builder.fork();
		referenceAssembleBuilder.prepend(ReferenceAssembleAction.REFERENCE_ASSEMBLE_PARAMETERS_PREPENDER, wcf);
		{
			// Adds a reference-options step to the reference branch, filled by
			// REFERENCE_OPTIONS_GROUP_APPENDER using that step's state.
			WizardStepBuilder assembleWizardStepBuilder = referenceAssembleBuilder.prependStep("reference_parameters", "Set reference parameters");
			WizardState state = assembleWizardStepBuilder.getState();
			WizardGroupBuilder optionsGroup = assembleWizardStepBuilder.appendGroup("Reference options");
			optionsGroup.append(ReferenceAssembleAction.REFERENCE_OPTIONS_GROUP_APPENDER, state, wcf);
		}




		//Create the part that selects the-sub wizard depending on the assembly-algorithm
		Source<WizardBuilder> selectSubWizardSrc = new Source<WizardBuilder>(){

			// ASSEMBLE_SEQUENCES selects the de novo branch and ASSEMBLE_SEQUENCES_TO_REFERENCE
			// the reference branch. Any other mode throws AssertionError.
			public WizardBuilder get() {

				switch(reassembleParameters.reassembleMethod.get()){
				case ASSEMBLE_SEQUENCES:
					return assembleBuilder;
				case ASSEMBLE_SEQUENCES_TO_REFERENCE:
					return referenceAssembleBuilder;
				default:
					throw new AssertionError("Unexpected reassemble algorithm");
				}
			}};

		// Both forks are passed in, so either one can follow the joining step once get() picks it.
		WizardStepBuilder reassembleMethodStep = builder.prependJoiningStep("assembly-method", "Assembly algorithm", selectSubWizardSrc, assembleBuilder, referenceAssembleBuilder);

		//Create the step that selects the algorithm
		WizardStepAppender reassembleStepAppender = WizardFacade.getInstance().createDefaultStepAppender(reassembleParameters.createKeyChecker(getManager()), reassembleParameters.getKeyObjects());
		reassembleMethodStep.append(reassembleStepAppender, wcf);

		return builder.getFirstStep();
	}

	@Override
	protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
		final ReassembleContigParameters reassembleParameters = new ReassembleContigParameters(parameters);
		WizardFacade wf = WizardFacade.getInstance();
		WizardSaveStepBuilder builder = wf.createSaveStepBuilder(parameters);

		// Save options stay enabled only while reassembleMethod equals ASSEMBLE_SEQUENCES. With
		// the reference method they are disabled.
		final WizardState saveState = builder.getState().enabledWhen(Sources.equals(ReassembleContigParameters.ReassembleContigMode.ASSEMBLE_SEQUENCES, reassembleParameters.reassembleMethod));

		builder.append(AssembleSequencesAction.SAVE_GROUP_APPENDER, saveState, wf.getWizardContentsFactory());
		return builder.finish();
	}

	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Accepts only AssemblySequenceCluster objects.
		final MultiSelectClassRestrictor restrictor = new MultiSelectClassRestrictor(new Class[]{AssemblySequenceCluster.class},
						 "Select a single contig") {
						@Override
	                	 public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {

	                    	// Match count is read as the contig's read total. A count of 10000
	                    	// passes; 10001 is refused with a warning before the superclass check
	                    	// runs.
	                    	final int readNumber = ((SequenceCluster) candidateObject).getMatchCount();
	                    	final int maxReadCount = Math.min(10000, 10000);


	                    	if(readNumber > maxReadCount){
	                    		warningReceptor.showAddingWarning("Contigs with more than " + maxReadCount + " reads cannot be reassembled");
	                    		return false;
	                    	}

	                    	return super.canAddObject(currentSelectedObjects, candidateObject);
	                     }
					};


		// SINGLE_ELEMENT limits the selection to one contig.
		restrictor.allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
		return restrictor;

	}


	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/reassemble");
	}

	@Override
	public String getName() {
		return "Reassemble Contig";
	}

	@Override
	public Algo createAlgo() {
		return new ReassembleContigAlgo(manager);
	}

	/**
	 * Lets the context-menu and toolbox variants report which kind of action they are.
	 */
	public abstract boolean isToolBoxAction();

// Static properties (for ActionManager and propertyfile)

	protected final String getHelpPropertyID() {
		return "ReassembleContigAction";
	}

	protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);

		// Reassemble parameters are added first; the parameters of the chosen method are added
		// after them.
		ReassembleContigParameters p = new ReassembleContigParameters(algo.getParameters());
		p.enrichHistoryEntryWithRelevantParameters(entry);

		switch(p.reassembleMethod.get()) {
		case ASSEMBLE_SEQUENCES:
			new AssembleSequencesParameters(algo.getParameters()).enrichHistoryEntryWithRelevantParameters(entry);
			break;
		case ASSEMBLE_SEQUENCES_TO_REFERENCE:
			// Reference parameters are enriched with null as the second argument.
			new ReferenceAssembleParameters(algo.getParameters()).enrichHistoryEntryWithRelevantParameters(entry, null);
		default:
			//do nothing
		}

		return entry;
	}
}
