/*
 * Builds the wizard pages for extracting a consensus sequence from a mapping, and supplies static
 * checks that decide whether a BLAST result or mapping can be used as input. getFirstStep adds one
 * step before the caller's end step. appendLowCoverage and then appendConflictHandling fill that
 * step, so their groups appear in that order. Each part of the page reads and writes its keys
 * through an ExtractConsensusSequenceParameterInterpreter built over the wizard state's
 * parameters. Nested options are tied to a radio choice through state.enabledWhen, so they are
 * editable only while that choice is selected. getAlgoSaveWizardStepModel separately builds the
 * save step with the three annotation output keys.
 */
package com.zalvevio.wb.actions.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter.ConflictHandling;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter.PostRemovalAction;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.List;
import java.util.Map;

public abstract class ExtractConsensusSequenceActionDelegate {

	public static final String NAME = "Extract Consensus Sequence";

	public String getName() {
		return NAME;
	}

	public ClcWizardStepModel getFirstStep(AlgoParameters param, ClcWizardStepModel end) {
		WizardFacade wf = WizardFacade.getInstance();
		WizardBuilder b = wf.createWizardBuilder(param, end);

		// The returned first step is this prepended page, which leads on to the end step the
		// caller passed in.
		WizardStepBuilder wsb = b.prependStep("coverage_and_conflict_handling", "Handle low coverage and conflicts");
		appendLowCoverage(wsb);
		appendConflictHandling(wsb);
		return b.getFirstStep();
	}

	private void appendLowCoverage(WizardStepBuilder wsb) {
		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
		WizardState state = wsb.getState();
		ExtractConsensusSequenceParameterInterpreter p = new ExtractConsensusSequenceParameterInterpreter(state
				.getParameters());

		// The threshold field sits in its own group, above the radio buttons that decide what
		// happens to regions under it.
		wsb.appendGroup("Low coverage definition").appendWidget(wcf.fields(state).forKey(p.lowCoverageThreshold));
		WizardGroupBuilder wizardGroup = wsb.appendGroup("Low coverage handling");
		// The map holds one widget per enum constant; iterating values() places the buttons in
		// declaration order.
		Map<LowCoverageHandling, WizardWidget> widgets = wcf.radioButtons(state).forKey(p.lowCoverageHandling);
		for (LowCoverageHandling w : LowCoverageHandling.values()) {
			wizardGroup.appendWidget(widgets.get(w));

			// The post-removal options go directly under the REMOVE button, indented, and are
			// enabled only while REMOVE is the selected handling.
			if (w == LowCoverageHandling.REMOVE) {
				WizardState localState = state.enabledWhen(Sources.isSame(LowCoverageHandling.REMOVE,
						p.lowCoverageHandling));
				wizardGroup.increaseIndent();
				Map<PostRemovalAction, WizardWidget> widgets2 = wcf.radioButtons(localState).forKey(p.postRemovalAction);
				for (PostRemovalAction lcrh : PostRemovalAction.values()) {
					wizardGroup.appendWidget(widgets2.get(lcrh));
				}
				wizardGroup.decreaseIndent();
			}
		}
	}

	private void appendConflictHandling(WizardStepBuilder wsb) {
		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
		WizardState state = wsb.getState();
		ExtractConsensusSequenceParameterInterpreter p = new ExtractConsensusSequenceParameterInterpreter(state
				.getParameters());

		WizardGroupBuilder wizardGroup = wsb.appendGroup("Conflict resolution");
		Map<ConflictHandling, WizardWidget> widgets = wcf.radioButtons(state).forKey(p.conflictHandling);
		// Only VOTE and AMBIGUITY_CODE are taken from the map and placed in the group, VOTE first.
		wizardGroup.appendWidget(widgets.get(ConflictHandling.VOTE));

		wizardGroup.appendWidget(widgets.get(ConflictHandling.AMBIGUITY_CODE));
		// The noise threshold and minimum widgets and their mandatory constraints use this derived
		// state, so they apply only while AMBIGUITY_CODE is selected.
		WizardState localState = state.enabledWhen(Sources
				.isSame(ConflictHandling.AMBIGUITY_CODE, p.conflictHandling));

		wizardGroup.increaseIndent();
		wizardGroup.appendWidget(wcf.widget(localState, p.ambiguityNoiseThreshold));
		wizardGroup.addConstraint(wcf.constraints(localState).mandatory(p.ambiguityNoiseThreshold));

		wizardGroup.appendWidget(wcf.widget(localState, p.ambiguityNoiseMinimum));
		wizardGroup.addConstraint(wcf.constraints(localState).mandatory(p.ambiguityNoiseMinimum));

		wizardGroup.decreaseIndent();

		wizardGroup.appendUnrelated();
		// The quality score option uses the outer state, so it stays enabled whichever conflict
		// rule is chosen.
		wizardGroup.appendWidget(wcf.widget(state, p.useQualityScore));

	}

	/**
	 * Builds the save step from a key checker created for the context and three annotation keys.
	 * The same list feeds the default group appender and the asSpecified constraint, so the shown
	 * widgets and the checked keys match.
	 */
	public AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parms, ApplicationContext context) {
		ExtractConsensusSequenceParameterInterpreter p = new ExtractConsensusSequenceParameterInterpreter(parms);
		WizardFacade wf = WizardFacade.getInstance();
		WizardContentsFactory wcf = wf.getWizardContentsFactory();
		KeyChecker checker = p.createKeyChecker(context);
		WizardSaveStepBuilder builder = wf.createSaveStepBuilder(parms);
		List<Key<?>> outputKeys = CreateList.of(p.annotateConsensusSequence, p.keepAnnotationsFromConsensus,
				p.transferAnnotationsFromReference);
		builder.append(wf.createDefaultGroupAppender(checker, outputKeys), builder.getState(), wcf);
		builder.addConstraint(wcf.constraints(builder.getState()).asSpecified(checker, outputKeys));
		return builder.finish();
	}

	public static ClcIcon createIcon() {
		return new DefaultClcIcon("actions/extractconsensus");
	}

	/**
	 * The exact program names accepted in blastProgramOutputIsSupported; the comparison is
	 * case-sensitive.
	 */
	public static final String[] SUPPORTED_BLAST_PROGRAM_OUTPUTS = { "blastn", "blastp", "tblastn" };

	public static final String GENERAL_UNSUPPORTED_BLAST_TOOLTIP = "Unable to process Blast results where query and hits are not of the same type.";
	protected static final String BLAST_MUST_BE_NUCLEOTIDE_TOOLTIP = "Can only process Blast results that contain nucleotides.";

	// check if a BlastOutputList is supported by the action
	public static boolean blastProgramOutputIsSupported(BlastOutputList blastOutputList) {
		// A null list counts as supported, and so does an empty one, because the loop never runs.
		// Otherwise every entry must pass the single-output check.
		if (blastOutputList == null)
			return true;

		for (int i = 0; i < blastOutputList.size(); i++) {
			if (!ExtractConsensusSequenceActionDelegate.blastProgramOutputIsSupported(blastOutputList.getBlastOutput(i))) {
				return false;
			}
		}
		return true;
	}

	// check if a BlastOutput object is supported by the action
	public static boolean blastProgramOutputIsSupported(BlastOutput blastOutput) {
		if (blastOutput == null) {
			return true;
		}
		// A non-null output with no program name is rejected, unlike a null output, which is
		// accepted.
		if (blastOutput.getProgram() == null) {
			return false;
		}
		for (String s : SUPPORTED_BLAST_PROGRAM_OUTPUTS) {
			// compareTo returns 0 only on an exact match, so "blastn" passes while "BLASTN" and
			// "blastx" fall through to false.
			if (s.compareTo(blastOutput.getProgram()) == 0) {
				return true;
			}
		}
		return false;

	}// blastProgramOutputIsSupported

	/**
	 * Looks only at main sequence index 0. It returns false when that is null or uses the protein
	 * alphabet type; any other alphabet type counts as nucleotide. seqMapObj itself must not be
	 * null.
	 */
	public static boolean isNucleotide(SequenceMappingObject seqMapObj) {
		SequenceMapping seqMap = seqMapObj.asSequenceMapping();

		SymbolSource symSrc = seqMap.getMainSequence(0);
		if (symSrc == null) {
			return false;
		}
		if (symSrc.getAlphabet().getType() == AlphabetTools.PROTEINTYPE) {
			return false;
		}
		return true;
	}// isNucleotide

}
