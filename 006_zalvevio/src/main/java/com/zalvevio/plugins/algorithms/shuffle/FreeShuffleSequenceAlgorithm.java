/*
 * Shuffles or resamples each input sequence by one of four methods chosen with boolean flags,
 * giving either one sequence or a list of numberOfSampledSequences sequences per input. The wizard
 * step model from getFirstWizardStepModel, the setters and setUserState fill in the flags and the
 * count before calculate runs. calculate walks the inputs and splits progress by each sequence's
 * share of the total length. It strips structure, trace, quality and color space data from the
 * results, attaches a history entry and a name, and collects them in sampledSequences for
 * getOutputObjects. cleanup drops those results.
 */
package com.zalvevio.plugins.algorithms.shuffle;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.algorithms.ShuffleSequenceAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AbstractSequenceInputAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.rnasecondary.RnaStructureAnnotationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.util.bioinformatics.sequence.SequenceShuffleTools;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class FreeShuffleSequenceAlgorithm extends AbstractSequenceInputAlgorithm implements ShuffleSequenceAlgorithm,
        UserSettingsStateable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FreeShuffleSequenceAlgorithm"); /*
                                                                                                               * Get a
                                                                                                               * logger to
                                                                                                               * use in
                                                                                                               * this
                                                                                                               * class.
                                                                                                               */

    private final WorkbenchManager manager;

    /**
     * Filled by calculate with one entry per input sequence, in input order, and set to null by
     * cleanup.
     */
    private List<SequenceSource> sampledSequences; // The list of output
    // sequences after shuffling

    private int numberOfSampledSequences;
    /**
     * The four method flags are not kept mutually exclusive here; calculate and getSequenceList
     * use the first one set, in the order dinucleotide, mononucleotide, first order Markov, zero
     * order Markov.
     */
    boolean isMononucleotideShuffling;
    boolean isSamplingFromZeroOrderMarkovChain;
    boolean isDinucleotideShuffling;
    boolean isSamplingFromFirstOrderMarkovChain;

    /**
     * Created in getFirstWizardStepModel.
     */
    private AlgorithmWizardStepModel model;

    /**
     * Overwritten each time a sequence is generated, then copied into the history entry of the
     * current input.
     */
    private String method = null; // The shuffling method used

    /**
     * Keys under which getUserState stores the settings and setUserState reads them back.
     */
    private static final String UKEY_ISMONONUC = "ismononuc";
    private static final String UKEY_ISZEROMARKOV = "iszeromarkov";
    private static final String UKEY_ISDINUC = "isdinuc";
    private static final String UKEY_ISFIRSTMARKOV = "isfirstmarkov";
    private static final String UKEY_SHUFFLES = "shuffles";

    public FreeShuffleSequenceAlgorithm(WorkbenchManager manager) {
        this.manager = manager;
    }

    /**
     * The array type has to match what calculate added: with a count of 1 every entry is a single
     * Sequence, otherwise each entry is a SequenceList built by getSequenceList.
     */
    public ClcObject[] getOutputObjects() {
        if (numberOfSampledSequences == 1) {
            return sampledSequences.toArray(new Sequence[0]);
        } else {
            return sampledSequences.toArray(new SequenceList[0]);
        }
    }

    /**
     * Chooses between the same two cases as getOutputObjects, so the declared types agree with the
     * returned objects.
     */
    public Class<?>[] getOutputTypes() {
        if (numberOfSampledSequences == 1) {
            return new Class[] { Sequence.class };
        } else {
            return new Class[] { SequenceList.class };
        }
    }

    public void setToDefault() {
        // Default shuffling is mononucleotide shuffling:
        isDinucleotideShuffling = false;
        isMononucleotideShuffling = true;
        isSamplingFromFirstOrderMarkovChain = false;
        isSamplingFromZeroOrderMarkovChain = false;
        // Default number of sampled sequences is 10:
        numberOfSampledSequences = 10;
    }

    /**
     * Saves the four flags and the count; setUserState restores them under the same keys.
     */
    public Serializable getUserState() {
        State map = new State();
        map.put(UKEY_ISMONONUC, isMononucleotideShuffling);
        map.put(UKEY_ISDINUC, isDinucleotideShuffling);
        map.put(UKEY_ISZEROMARKOV, isSamplingFromZeroOrderMarkovChain);
        map.put(UKEY_ISFIRSTMARKOV, isSamplingFromFirstOrderMarkovChain);
        map.put(UKEY_SHUFFLES, numberOfSampledSequences);
        return map.asSerializable();
    }

    /**
     * Restores the settings from the given state. Values missing from the
     * state keep their current values.
     * 
     * If the method is called with null, the settings are reset to their
     * defaults.
     */

    public void setUserState(Serializable s) {
        if (s != null) {
            State map = State.fromSerializable(s);
            isMononucleotideShuffling = (Boolean) map.get(UKEY_ISMONONUC, Boolean.class,
                    Boolean.valueOf(isMononucleotideShuffling));
            isDinucleotideShuffling = (Boolean) map
                    .get(UKEY_ISDINUC, Boolean.class, Boolean.valueOf(isDinucleotideShuffling));
            isSamplingFromZeroOrderMarkovChain = (Boolean) map.get(UKEY_ISZEROMARKOV, Boolean.class,
                    Boolean.valueOf(isSamplingFromZeroOrderMarkovChain));
            isSamplingFromFirstOrderMarkovChain = (Boolean) map.get(UKEY_ISFIRSTMARKOV, Boolean.class,
                    Boolean.valueOf(isSamplingFromFirstOrderMarkovChain));
            numberOfSampledSequences = (Integer) map
                    .get(UKEY_SHUFFLES, Integer.class, Integer.valueOf(numberOfSampledSequences));
        } else {
            setToDefault();
        }
    }

    /**
     * Releases the generated sequences after the superclass cleanup has run.
     */
    public void cleanup() {
        super.cleanup();
        sampledSequences = null;
    }

    public void calculate() throws InterruptedException { // The InterruptedException allows stopping of the algorithm

        // A fresh list on each run keeps results from an earlier run out of the output.
        sampledSequences = new ArrayList<SequenceSource>();

        Sequence[] seqs = (Sequence[]) getAllSequences().toArray(new Sequence[0]);
        // Used as the denominator of each sequence's progress share.
        int totalLength = getTotalSequenceLength(seqs); // The total length of
                                                        // all the input
                                                        // sequences
        Object o = null; // This will contain the resulting sequence or
                         // sequence list after processing


        try {
            for (int seqI = 0; seqI < seqs.length; seqI++) {
                // Lets a stop request end the run between input sequences.
                checkStop();
                Sequence seq = seqs[seqI];
                // Each input gets progress in proportion to its length; for example, inputs of
                // length 300 and 700 get shares of 0.3 and 0.7.
                double fraction = (double) seq.getLength() / (double) totalLength;
                // For counts above 1, getSequenceList generates every sequence and strips its
                // extra data itself, so the strip step below applies only to the single sequence
                // path.
                if (numberOfSampledSequences > 1) {
                    o = getSequenceList(seq, progressMeasurer.getChildActivity(fraction));
                } else {
                    // Checked in a fixed order, so when several flags are set only the first one
                    // that is true takes effect.
                    if (isDinucleotideShuffling) {
                        o = SequenceShuffleTools.getDiResidueFrequencyShuffledSequence(manager, seq,
                                progressMeasurer.getChildActivity(fraction));
                        method = "Dinucleotide shuffling";
                    } else if (isMononucleotideShuffling) {
                        o = SequenceShuffleTools.getShuffledSequence(manager, seq,
                                progressMeasurer.getChildActivity(fraction));
                        method = "Mononucleotide shuffling";
                    } else if (isSamplingFromFirstOrderMarkovChain) {
                        o = SequenceShuffleTools.getSampledSequenceFromFirstOrderMarkovChain(manager, seq,
                                progressMeasurer.getChildActivity(fraction));
                        method = "Dinucleotide sampling from first order Markov chain";
                    } else if (isSamplingFromZeroOrderMarkovChain) {
                        o = SequenceShuffleTools.getSampledSequenceFromZeroOrderMarkovChain(manager, seq,
                                progressMeasurer.getChildActivity(fraction));
                        method = "Mononucleotide sampling from zero order Markov chain";
                    }
                    // Skipped when no flag was set, because instanceof is false for null.
                    if (o instanceof Sequence) {
                        // Remove all parts of the input sequence that were not
                        // produced by the shuffling/sampling process:
                        RnaStructureAnnotationTools.removeStructures((ClcObject) o);
                        TraceDataTools.removeTraceData((Sequence) o);
                        TraceDataTools.removeQualityScores((Sequence) o);
                        ColorSpaceEncodingTools.removeEncoding((Sequence) o);
                    }
                }
                ((SequenceSource) o).startNoUndoBlock();
                ((SequenceSource) o).setDirty(true);
                // The title depends on two choices; for example, a single mononucleotide shuffle
                // of a nucleotide input reads "Shuffled " plus the alphabet type plus " sequence",
                // and a Markov run reads "Resampled".
                HistoryEntry entry = null;
                if (numberOfSampledSequences > 1) {
                    // Only the two shuffling flags give the "Shuffled" wording; both Markov
                    // sampling flags give "Resampled".
                    entry = new HistoryEntry((isDinucleotideShuffling || isMononucleotideShuffling) ?
                            "Shuffled list of " + seq.getAlphabetType() + " sequences" :
                          "Resampled list of " + seq.getAlphabetType() + " sequences"  , manager);
                } else {
                    entry = new HistoryEntry((isDinucleotideShuffling || isMononucleotideShuffling) ?
                            "Shuffled " + seq.getAlphabetType() + " sequence" :
                            "Resampled " + seq.getAlphabetType() + " sequence", manager);
                }
                // The input is added as a referred object only when it has an id.
                if (null != seq.getId()) {
                    entry.addReferredObject(seq);
                }

                entry.addParameterEntry((isDinucleotideShuffling || isMononucleotideShuffling) ? "Shuffling method"
                        : "Resampling method",
                        method);
                // The count is stored as text, built by concatenating it with an empty string.
                entry.addParameterEntry((isDinucleotideShuffling || isMononucleotideShuffling) ? "Number of shuffled sequences"
                        : "Number of resampled sequences",
                        "" + numberOfSampledSequences);
                ((SequenceSource) o).addHistory(entry);
                ((SequenceSource) o).setName((isDinucleotideShuffling || isMononucleotideShuffling) ? 
                        "Shuffling of " + seq.getName() : 
                        "Resampling of " +  seq.getName());
                ((SequenceSource) o).endNoUndoBlock();
                // One output per input, which is the number getOutputObjectsCount reports.
                sampledSequences.add((SequenceSource) o);
            }
            // Reached only when every input was processed; after a PersistenceException the
            // progress is not set to complete.
            setProgress(1.0);
        } catch (PersistenceException e) {
            // The error is logged and the loop ends, leaving sampledSequences holding only the
            // inputs finished before the failure.
            LOGGER.error("", e);
        }

    }

    /**
     * @param seqs
     *            all sequences you want to include in the total length
     * @return the total sequence length
     */
    private int getTotalSequenceLength(Sequence[] seqs) {
        // Sums the input lengths in an int, which sets the scale of each progress share in
        // calculate.
        int total = 0;
        for (int i = 0; i < seqs.length; i++) {
            total += seqs[i].getLength();
        }
        return total;
    }

    /**
     * Method that returns a list of sequences if user chooses to get more than
     * one shuffled/sampled sequence.
     * 
     * @return new SequenceList containing n shuffled/sampled sequences
     * @throws PersistenceException
     * @throws InterruptedException
     *             if the user presses stop in the progresswindow
     */
    private SequenceList getSequenceList(Sequence seq, Activity progress) throws PersistenceException,
            InterruptedException {
        // The list kind follows the input's class; an input that is neither a NucleotideSequence
        // nor a ProteinSequence leaves seqList null.
        SequenceList seqList = null; // the sequencelist we will return
        if (seq instanceof NucleotideSequence) {
            seqList = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
        } else if (seq instanceof ProteinSequence) {
            seqList = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
        }

        for (int i = 0; i < numberOfSampledSequences; i++) {
            // Each of the n sequences gets an equal part of this input's progress share; with n =
            // 10 each gets 0.1.
            double fraction = (1.0 / (double) numberOfSampledSequences);
            Sequence sequence = null; // an individual shuffled sequence
            if (isDinucleotideShuffling) {
                sequence = SequenceShuffleTools.getDiResidueFrequencyShuffledSequence(manager, seq,
                        progress.getChildActivity(fraction));
                // The same four removals as in calculate's single sequence path, applied to each
                // generated sequence before it is added to the list.
                RnaStructureAnnotationTools.removeStructures(sequence);
                TraceDataTools.removeTraceData(sequence);
                TraceDataTools.removeQualityScores(sequence);
                ColorSpaceEncodingTools.removeEncoding(sequence);
                method = "Dinucleotide shuffling";
            } else if (isMononucleotideShuffling) {
                sequence = SequenceShuffleTools.getShuffledSequence(manager, seq, progress.getChildActivity(fraction));
                RnaStructureAnnotationTools.removeStructures(sequence);
                TraceDataTools.removeTraceData(sequence);
                TraceDataTools.removeQualityScores(sequence);
                ColorSpaceEncodingTools.removeEncoding(sequence);
                method = "Mononucleotide shuffling";
            } else if (isSamplingFromFirstOrderMarkovChain) {
                sequence = SequenceShuffleTools.getSampledSequenceFromFirstOrderMarkovChain(manager, seq,
                        progress.getChildActivity(fraction));
                RnaStructureAnnotationTools.removeStructures(sequence);
                TraceDataTools.removeTraceData(sequence);
                TraceDataTools.removeQualityScores(sequence);
                ColorSpaceEncodingTools.removeEncoding(sequence);
                method = "Dinucleotide sampling from first order Markov chain";
            } else if (isSamplingFromZeroOrderMarkovChain) {
                sequence = SequenceShuffleTools.getSampledSequenceFromZeroOrderMarkovChain(manager, seq,
                        progress.getChildActivity(fraction));
                RnaStructureAnnotationTools.removeStructures(sequence);
                TraceDataTools.removeTraceData(sequence);
                TraceDataTools.removeQualityScores(sequence);
                ColorSpaceEncodingTools.removeEncoding(sequence);
                method = "Mononucleotide sampling from zero order Markov chain";
            }
            // Sequences are added in the order they are generated, one per pass, so the list ends
            // up holding numberOfSampledSequences entries.
            seqList.addSequence(sequence);
        }
        return seqList;
    }

    /**
     * Returns the first wizard step model for this algorithm.
     * 
     * @param manager
     *            a workbench manager
     * @param nextStep
     *            the wizard step following this one
     * 
     * @return wizard first step model for this algorithm
     */
    public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager manager, ClcWizardStepModel nextStep) {
        // An anonymous subclass that fires a model change before the superclass stepEntered runs,
        // and allows the step to be committed only while at least one of the four method flags is
        // set.
        model = new AlgorithmWizardStepModel(this, manager, nextStep) {
            protected void stepEntered() {
                fireModelChanged();
                super.stepEntered();
            }

            public boolean isCommitable() {
                return isDinucleotideShuffling || isSamplingFromFirstOrderMarkovChain || isMononucleotideShuffling
                        || isSamplingFromZeroOrderMarkovChain;
            }
        };
        // The view is given the same model instance that is stored in the field and returned.
        model.setView(new FreeShuffleSequenceStepView(model));
        return model;
    }

    /**
     * The same two permissions are denied whatever the object or seeker: changing residues and
     * inserting or deleting residues.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * @return The reason to be displayed while the algorithm calculates.
     */
    public String getReason() {
        return "Sequence is locked because it is being shuffled";
    }

    /**
     * One output per input sequence whatever the count, since a count above 1 yields one list per
     * input rather than more outputs.
     */
    public int getOutputObjectsCount() {
        return getAllSequences().size();
    }

    public int getNumberOfSampledSequences() {
        return numberOfSampledSequences;
    }

    /**
     * Not range checked; calculate builds a list per input only for values above 1.
     */
    public void setNumberOfSampledSequences(int numberOfSampledSequences) {
        this.numberOfSampledSequences = numberOfSampledSequences;
    }

    /**
     * The setters change one flag without clearing the others, so the fixed check order in
     * calculate decides which method runs.
     */
    public void setDinucleotideShuffling(boolean isDinucleotideShuffling) {
        this.isDinucleotideShuffling = isDinucleotideShuffling;

    }

    public void setSamplingFromFirstOrderMarkovChain(boolean isMarkovSampling) {
        this.isSamplingFromFirstOrderMarkovChain = isMarkovSampling;

    }

    public void setMononucleotideShuffling(boolean isMononucleotideShuffling) {
        this.isMononucleotideShuffling = isMononucleotideShuffling;

    }

    public void setSamplingFromZeroOrderMarkovChain(boolean isSamplingFromZeroOrderMarkovChain) {
        this.isSamplingFromZeroOrderMarkovChain = isSamplingFromZeroOrderMarkovChain;

    }

}
