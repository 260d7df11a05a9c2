/*
 * Builds one reverse-complement sequence for each input sequence and keeps the results for
 * retrieval as outputs. calculate takes all input sequences and gets each reverse complement from
 * SequenceTools. It then swaps the strand wording in the notes of single-stranded features,
 * renames the copy with a " rev" suffix, and replaces its inherited history with one new entry
 * pointing back to the source. Progress and stop requests are checked twice per sequence, and
 * getOutputObjects holds results only after calculate has run.
 */
package com.zalvevio.plugins.algorithms;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.algorithms.ReverseComplementAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AbstractSequenceInputAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReverseComplementAlgo extends AbstractSequenceInputAlgorithm implements ReverseComplementAlgorithm{

	private final WorkbenchManager workbenchManager;
	private List<Sequence> reverseComplements;

	public ReverseComplementAlgo(WorkbenchManager workbenchManager) {
		this.workbenchManager = workbenchManager;
	}
	
	/**
	 * Adds no wizard page of its own; the caller's previous step is handed back as the first step.
	 */
	@Override
	public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager wbm, ClcWizardStepModel previousStep) {
		return previousStep;
	}

	@Override
	public void setToDefault() {
	}

	@Override
	public void calculate() throws PersistenceException {

		reverseComplements = new ArrayList<>();

		Sequence[] seqArray = getAllSequences().toArray(new Sequence[0]);
		double percentage = 0.0;
		// Each sequence moves progress by half its share. With 4 sequences the step is 1/4/2 =
		// 0.125, so progress reaches 0.5 after the loop and is then set to 1.0 at the end.
		double percentage_step = 1.0 / seqArray.length /2.0;
		for (int i = 0; i < seqArray.length; i++) {
			if (shouldStop())
				return;

			Sequence seq = seqArray[i];
			Sequence rc = SequenceTools.getReverseComplement(seq);

			percentage += percentage_step;
			setProgress(percentage);
			if (shouldStop())
				return;

			// Reverse orientation of single-stranded features:
			Iterator<?> fi = rc.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
			while (fi.hasNext()) {
				Feature f = (Feature) fi.next();
				Object[] notes = f.getAnnotation("note");
				for (int j = 0; j < notes.length; j++) {
					String s = (String) notes[j];

					// A note naming the negative strand becomes a positive-strand note and the
					// reverse also holds. The negative test runs first, so a note naming both
					// strands is treated as negative.
					if (s.indexOf("negative") != -1) {
						f.removeAnnotation("note");
						f.addAnnotation("note", "single strand: positive strand");
					} else if (s.indexOf("positive") != -1) {
						f.removeAnnotation("note");
						f.addAnnotation("note", "single strand: negative strand");
					}
				}
			}

			rc.setName(seq.getName() + " rev");

			// Clear all history info inherited from parent and write new one:
			rc.clearHistory();
			HistoryEntry he = new HistoryEntry("Create Reverse Complement", workbenchManager);
			// The source is linked only when it has an id; the parameter entry below records its
			// name in every case.
			if (null != seqArray[i].getId())
				he.addReferredObject(seqArray[i]);
			he.addParameterEntry("Selected sequence", seq.getName());

			rc.startNoUndoBlock();
			rc.addHistory(he);
			rc.endNoUndoBlock();

			reverseComplements.add(rc);

		}
		setProgress(1.0);
	}

	@Override
	public ClcObject[] getOutputObjects() {
		return reverseComplements.toArray(new Sequence[0]);
	}

	@Override
	public Class<?>[] getOutputTypes() {
		return new Class[]{NucleotideSequence.class};
	}

	@Override
	public int getOutputObjectsCount() {
		// Counted from the current inputs rather than from reverseComplements, so the number is
		// available before calculate runs.
		return getAllSequences().size();//For each input sequence, a reverse complement can be created
	}
}
