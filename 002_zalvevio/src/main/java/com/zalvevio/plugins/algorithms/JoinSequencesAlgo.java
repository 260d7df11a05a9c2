package com.zalvevio.plugins.algorithms;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.algorithms.JoinSequencesAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AbstractSequenceInputAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.JoinSequencesView;

import java.util.Iterator;
import java.util.List;

/**
 * Builds one new sequence from all inputs in the chosen order; features of each later sequence are
 * shifted to where it was appended.
 */
public class JoinSequencesAlgo extends AbstractSequenceInputAlgorithm implements JoinSequencesAlgorithm{

	private final WorkbenchManager workbenchManager;
	private List<Sequence> sequences = null;
	private JoinSequencesView joinSequencesView;
	/**
	 * Once setNewOrder has run, setObjects keeps that order instead of taking the input order
	 * again.
	 */
	private boolean orderCustomized = false;

	private ClcObject joinedSequence;

	public JoinSequencesAlgo(WorkbenchManager workbenchManager) {
		this.workbenchManager = workbenchManager;
	}

	@Override
	public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager wbm, ClcWizardStepModel previousStep) {
		AlgorithmWizardStepModel model = new AlgorithmWizardStepModel(this, wbm, previousStep);
		joinSequencesView = new JoinSequencesView(model);
		model.setView(joinSequencesView);
		return model;
	}

	@Override
	public ClcObject[] getOutputObjects() {
		return new ClcObject[]{joinedSequence};
	}

	@Override
	public Class<?>[] getOutputTypes() {
		return new Class[]{Sequence.class};
	}

	@Override
	public void setToDefault() {
	}

	public boolean isCommitable() {
		return true;
	}

	public List<Sequence> getSequences() {
		return sequences;
	}

	@Override
	public void setObjects(ClcObject[] objects) {
		super.setObjects(objects);
		if (!orderCustomized) {
			sequences = getAllSequences();
		}
	}

	public void setNewOrder(List<Sequence> sequences) {
		this.sequences = sequences;
		orderCustomized = true;
	}

	@Override
	public SequenceEvaluator getSequenceEvaluator() {
		return SequenceTools.KEEP_ALL;
	}

	@Override
	public void calculate() {

		Sequence[] seqArray = sequences.toArray(new Sequence[0]);
		// Sequence length plus feature count, summed over all inputs, is the progress denominator.
		// Example: 3000 symbols and 1000 features give 4000, so 1000 appended items report 0.25.
		long totalSeqLength = SequenceTools.getSequenceLength(SequenceType.ALL, sequences);
		long totalFeatLength = SequenceTools.getFeatureCount(SequenceType.ALL, sequences);

		// Seeded at the extremes so any real length replaces them.
		SingleInt minLen = new SingleInt(Integer.MAX_VALUE);
		SingleInt maxLen = new SingleInt(Integer.MIN_VALUE);
		SequenceTools.getMinMaxSequenceLength(SequenceType.ALL, minLen, maxLen, sequences);

		// We will create a new sequence by taking a copy of the first sequence and add the remaining sequences
		// to the end of that once by one. First we must get rid of features and other annotation:
		Sequence seq = (Sequence) seqArray[0].createObject();
		// Needs at least one input sequence: the first one is copied as the base and has its
		// annotation cleared before the others are appended.
		seq.startNoUndoBlock();
		SequenceTools.clearSequenceInfo(seq);

		// We need to collect the bulk of characters to transfer from other sequences to the master. We do it in a loop
		// so that we don't need to have the whole content of a sequence in memory:
		byte[] tb = new byte[Math.min(1000000, maxLen.n)];

		for (int i = 1; i < seqArray.length; ++i) {
			if (shouldStop())
				return;

			// Remember where add this sequence:
			int pos = seq.getLength();

			setProgress((double) (seq.getLength() + seq.getFeatureCount()) / (totalSeqLength + totalFeatLength));

			// Pick the next sequence:
			Sequence s = seqArray[i];
			BulkByteIterator symbols = s.getSymbolIterator();

			// Get its length:
			int ll = s.getLength();

			// Each sequence starts with the full-size buffer:
			byte[] buffer = tb;

			// Go through the sequence chunk by chunk:
			for (int p = 0; p < ll; ) {

				// Find the length of the part to transfer in this iteration:
				int k = Math.min(buffer.length, ll - p);

				// If it is a final load, then create a specialized buffer to avoid artificial trailings:
				if (k < buffer.length) {
					// Example: a length of 2,500,000 with a 1,000,000 buffer gives chunks of
					// 1,000,000 and 1,000,000, then a fresh 500,000 array.
					buffer = new byte[k];
				}

				// Copy the bases in:
				symbols.fill(buffer);

				// Transfer contents of the buffer to the seq:
				seq.appendSymbols(buffer);

				// Increment pointer:
				p += k;

				if (shouldStop())
					return;

				setProgress((double) (seq.getLength() + seq.getFeatureCount()) / (totalSeqLength + totalFeatLength));
			}

			int featCount = 0;
			Iterator<?> fi = s.getFeatureIterator();
			while (fi.hasNext()) {
				++featCount;
				Feature f = (Feature) fi.next();
				// pos is the joined length before this sequence was appended. After a 100-symbol
				// first sequence, a feature at 5..10 of the second lands at 105..110.
				Feature feat = f.getFeatureWithRegion(f.getRegion().getShifted(pos));
				seq.addFeature(feat);
				// Check for stop state, but don't do this too often to save runtime:
				if ((featCount & 0xff) == 0) {
					// The mask makes this run once every 256 features.
					if (shouldStop())
						return;

					setProgress((double) (seq.getLength() + seq.getFeatureCount()) / (totalSeqLength + totalFeatLength));
				}
			}
		}

		seq.setDirty(true);

		// Create history entry for join sequence:
		final HistoryEntry historyEntry = new HistoryEntry("Joined Sequence Created", workbenchManager);
		if (shouldStop())
			return;
		ClcObject[] inputObjects = getInputObjects();
		// Every input object is referred to, whatever the join order.
		for (int i = 0; i < inputObjects.length; i++) {
			historyEntry.addReferredObject(inputObjects[i]);
		}
		seq.addHistory(historyEntry);

		seq.endNoUndoBlock();

		// Set only when the run completes; a stop leaves the previous value, null on a first run.
		joinedSequence = seq;
	}

	public WorkbenchManager getWorkbenchManager() {
		return workbenchManager;
	}

	/**
	 * Only step 0 has a view; any other index gives null.
	 */
	public ClcWizardStepView getWizardStepView(int index, ClcWizardStepModel model) {
		if (index == 0) {
			return new JoinSequencesView(model);
		}
		return null;
	}

	@Override
	public int getOutputObjectsCount() {
		return 1;
	}
}
