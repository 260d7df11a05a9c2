/*
 * Hands out alignment actions and the shared alignment wizard prepender. When a workbench manager
 * exists, actions come from its action manager by class key; otherwise a new action is created on
 * every call.
 */
package com.zalvevio.wb.actions.alignment;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.wb.actions.AlgoActionFacade;
import com.zalvevio.api.wb.actions.alignment.AlignmentActionFacade;

import java.util.List;

public class AlignmentActionFacadeImpl extends AlignmentActionFacade {

	public static final int UNOBFUSCATED = 0; // marker

	/**
	 * Resolved once, in the constructor. Later changes to the workbench manager are not seen.
	 */
	private final ActionManager actionManager; // null in case of non-WB use

	public AlignmentActionFacadeImpl() {
		WorkbenchManager workbenchManager = WorkbenchManager.getSharedInstance();
		actionManager = workbenchManager == null ? null : workbenchManager.getActionManager();
	}

	public AlgoAction getAlignmentAction() {
		ClcAction alignmentAction = actionManager == null ? new AlignmentAction()
				: actionManager.getAction(AlgoActionFacade.ALIGNMENT);
		return (AlgoAction)alignmentAction;
	}

	public AlgoAction getAlignmentOfKnownInputAction(List<? extends SequenceSource> sources, HistoryEntryEnricher historyEntryEnricher) {
		// The cast assumes that the action registered under ALIGNMENT_OF_KNOWN_INPUT is an
		// AlignmentOfKnownInputAction.
		AlignmentOfKnownInputAction action = actionManager == null ? new AlignmentOfKnownInputAction()
				: (AlignmentOfKnownInputAction)actionManager.getAction(AlgoActionFacade.ALIGNMENT_OF_KNOWN_INPUT);
		// addSequenceSources appends to whatever the action already holds, and the action clears
		// its list only after it executes.
		action.addSequenceSources(sources);
		action.setHistoryEntryEnricher(historyEntryEnricher);
		return action;
	}

	/**
	 * Returns the same static instance that AlignmentAction uses, so every wizard built with it
	 * gets the same parameter step.
	 */
	public WizardPrepender getAlignmentWizardPrepender() {
		return AlignmentAction.alignmentStepPrepender;
	}
}
