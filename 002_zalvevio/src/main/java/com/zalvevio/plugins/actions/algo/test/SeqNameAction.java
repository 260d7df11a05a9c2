package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.clc.algorithms.AbstractMultiSequenceAlgo;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

public class SeqNameAction extends AlgoAction {

	private static final long serialVersionUID = -8609321300729393715L;

	public SeqNameAction() {
		super();
	}

	protected void addToActionGroup() {
		// The group is used directly, with no null check.
		StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
	}

	/*
	 * Wraps the per-sequence algorithm so that it runs on one or more input sequences.
	 */
	@Override
	public Algo createAlgo() {
		// The wrapper builds a new PrintSeqNameAlgo each time getAlgo is called.
		// SeqNameAction.this makes it use the action's manager rather than any getManager visible
		// inside the anonymous class.
		return new AbstractMultiSequenceAlgo(getManager()) {
			
			@Override
			protected Algo getAlgo() {
				return new PrintSeqNameAlgo(SeqNameAction.this.getManager());
			}
			
			@Override
			public String getClassKey() {
				return "AbstractMultiSequenceAlgo";
			}
			
			public double getVersion() {
				return 1.0;
			}
		};
	}

	public MultiSelectRestrictor createRestrictor(WarningReceptor w) {
		// Only nucleotide sequences and lists may be selected, matching the NucleotideSequence
		// cast in PrintSeqNameAlgo.
		return new MultiSelectClassRestrictor(
				new Class[]{NucleotideSequence.class, NucleotideSequenceList.class},
				"Select nucleotide sequences");
	}

	// This method returns the ID used to crosslink an action to its online help.
	protected String getHelpPropertyID() {
		// This help ID is also used by SumSeqLengthsAction.
		return "ReadingFramesAction";
	}

	// This method returns a short name of the action most often used when putting the 
	// action in a menu or as help text.
	@Override
	public String getName() {
		return "Print seq name";
	}

	@Override
	public String getClassKey() {
		return "FreeReadingFramesAction_2";
	}

	/**
	 * Returns the model unchanged, so no extra wizard steps are added.
	 */
	public ClcWizardStepModel configureWizard(Algo algo, ClcWizardStepModel model) {
		return model;
	}


}
