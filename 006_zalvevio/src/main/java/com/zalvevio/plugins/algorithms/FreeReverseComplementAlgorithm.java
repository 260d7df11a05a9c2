/*
 * Makes a reverse complement of each input sequence as a new sequence named with a " rev" suffix,
 * swaps its single-stranded strand notes and gives it a fresh history entry. There is no wizard
 * page of its own, because getFirstWizardStepModel returns the next step unchanged. calculate
 * fills outputSequences, which getOutputObjects returns as an array. Progress is reported once per
 * sequence and then set to 1 at the end.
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

public class FreeReverseComplementAlgorithm extends AbstractSequenceInputAlgorithm implements ReverseComplementAlgorithm {

    private List<Sequence> outputSequences;
    private final WorkbenchManager manager;

    public FreeReverseComplementAlgorithm(WorkbenchManager manager) {
        this.manager = manager;
    }

    public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager manager, ClcWizardStepModel nextStep) {
        return nextStep;
    }

    public void setToDefault() {
    }

    public void calculate() throws PersistenceException {
        outputSequences = new ArrayList<Sequence>();
        Sequence[] seqs = getAllSequences().toArray(new Sequence[0]);
        double progress = 0;
        // Progress grows by half a share per sequence. With 4 sequences, steps is 0.25 and
        // stepsInc is 0.125, so progress reads 0.125, 0.25, 0.375 and 0.5 before being set to 1
        // after the loop.
        double steps = 1D / (double) seqs.length;
        double stepsInc = steps / 2D;

        for(int seqI = 0; seqI < seqs.length; seqI++) {
            // A stop returns early, and outputSequences then holds only the sequences finished so
            // far.
            if (shouldStop()) {
                return;
            }
            Sequence seq = seqs[seqI];

            Sequence newSeq = SequenceTools.getReverseComplement(seq);

            progress += stepsInc;
            setProgress(progress);

            if (shouldStop()) { return; }

            // some seqs might be ssDNA. their feature needs to be flipped
            Iterator<Feature> iter = newSeq.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
            while (iter.hasNext()) {
                Feature feat = iter.next();
                Object[] anno = feat.getAnnotation("note");
                for (int k = 0; k < anno.length; k++) {
                    if (((String)anno[k]).indexOf("negative") != -1) {
                        feat.removeAnnotation("note");
                        feat.addAnnotation("note", "single strand: positive strand");
                    } else if (((String)anno[k]).indexOf("positive") != -1) {
                        feat.removeAnnotation("note");
                        feat.addAnnotation("note", "single strand: negative strand");
                    }
                }
            }

            newSeq.setName(seq.getName() + " rev");
            // Drops any history the new sequence carries, so it starts with just this entry.
            newSeq.clearHistory();
            HistoryEntry entry = new HistoryEntry("Create Reverse Complement", manager);
            // Only a source with an id is linked as a referred object; its name is recorded either
            // way.
            if (null != seqs[seqI].getId())
                entry.addReferredObject(seqs[seqI]);
            entry.addParameterEntry("Selected sequence", seq.getName());
            newSeq.startNoUndoBlock();
            newSeq.addHistory(entry);
            newSeq.endNoUndoBlock();
            outputSequences.add(newSeq);
        }
        setProgress(1D);
    }

    public ClcObject[] getOutputObjects() {
        return outputSequences.toArray(new Sequence[0]);
    }

    /**
     * Counts inputs rather than results, so it equals the length of getOutputObjects only after a
     * run that was not stopped.
     */
    public int getOutputObjectsCount() {
        return getAllSequences().size();
    }

    public Class<?>[] getOutputTypes() {
        return new Class[] {NucleotideSequence.class};
    }
}
