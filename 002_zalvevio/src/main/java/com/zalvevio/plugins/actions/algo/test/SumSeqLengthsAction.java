package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

public class SumSeqLengthsAction extends AlgoAction {

	private static final long serialVersionUID = 702622585833444380L;

	public SumSeqLengthsAction() {
		super();
	}

	protected void addToActionGroup() {
		StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
	}


	@Override
	public Algo createAlgo() {
		// SumSeqLengthsAlgo loops over all inputs itself, so no multi-sequence wrapper is needed.
		return new SumSeqLengthsAlgo(getManager());
	}


	public MultiSelectRestrictor createRestrictor(WarningReceptor w) {
		// These are the same input classes as SeqNameAction.
		return new MultiSelectClassRestrictor(
				new Class[]{NucleotideSequence.class, NucleotideSequenceList.class},
				"Select nucleotide sequences");
	}

	

	// This method returns the ID used to crosslink an action to its online help.
	protected String getHelpPropertyID() {
		return "ReadingFramesAction";
	}

	// This method returns a short name of the action most often used when putting the 
	// action in a menu or as help text.
	@Override
	public String getName() {
		return "SumSeqLengthAction";
	}

	@Override
	public String getClassKey() {
		return "SumSeqLengthAction_2";
	}

	public ClcWizardStepModel configureWizard(Algo algo, ClcWizardStepModel model) {
		// This returns null, whereas SeqNameAction passes the model through.
		return null; // no wizard
	}

}
