package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceDataValue;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

/**
 * A class containing trace data information in the old format.
 * When restored, its state is converted to a {@link TraceDataImpl}.
 */
public final class OldTraceData implements Replaceable, CloneableAnnotation, SizeEstimateable {

    /** The annotation key for trace data */
    public static final String ANNOTATION_KEY = "trace";

    // package fields
    // trace file version
    String version = "";
    // array with peaks
    int[] peaks;
    // samples
    int samples;
    // the samples
    short[][] data;
    // The DNA-order
    String dnaOrder = "ACGT";
    // The position before trimming
    int trimStart = -1;
    // The last position after trimming
    int trimEnd = -1;
    // the smallest sample value
    int minSample = Integer.MAX_VALUE;
    // the largest sample value
    int maxSample = Integer.MIN_VALUE;
    // the sequence corresponding to the traces
    StringBuffer sequence = new StringBuffer();
    // bases
    int bases;
    // comments
    String comments = "";
    // a toString text
    String toString = "OldTraceData";
    // the maximal confidence value
    int maxConfidence = Integer.MIN_VALUE;
    // type
    int type = 0;
    // confidence scores are available
    boolean confidencePresent = false;
    // current file is reverse complement
    boolean isReverse = false;

    /** The confidence scores (not quality scores) for the sequence. See {@link #getConfidence(int)}; */
    byte[] confidence;

    /** A reference to the NuTraceData object if used */
    private TraceDataImpl nuTraceData;
    /** A reference to the disembodied QualityScores for this data object */
    private QualityScores qualityScores;

    /**
     * Info on the estimated size object needs in serialized form
     */
    public int getEstimatedSizeInBytes() {
        // Two bytes per stored short, counting every row as long as the first: 1000 rows of 4
        // traces give 8000. Null or empty data gives 0.
        return data != null ? (data.length > 0 ? 2 * data.length * data[0].length : 0) : 0;
    }

    /**
     * Get the sample value for a given peak and trace
     * @param aNrOfPeak a peak number
     * @param aNrOfTrace a trace number (0 <= aNrOfTrace < 4);
     * @return a sample value
     */
    public int getSample(int aNrOfPeak, int aNrOfTrace) {
        // The cast back to short sign-extends, and the mask then drops the sign, so the value
        // reads as unsigned 0..65535; a stored -1 reads as 65535.
        return (int)(short)data[aNrOfPeak][aNrOfTrace] & 0xffff;
    }

    /**
     * Set the sample value for a given peak and trace
     * Converts int to short
     * @param aNrOfPeak A peak number
     * @param aNrOfTrace A trace number (0 <= aNrOfTrace < 4);
     * @param aValue A sample value
     */
    public void setValue(int aNrOfPeak, int aNrOfTrace, int aValue) {
        // Only the low 16 bits are kept, so 65535 is stored as -1 and getSample returns it as
        // 65535 again.
        data[aNrOfPeak][aNrOfTrace] = Integer.valueOf(aValue).shortValue();
    }

    /**
     * Get a trace value
     * @param aNr a peak number
     * @param aBase a base
     * @return a sample value for a given base.
     */
    public int getValue(int aNr, char aBase) {
        // The base is looked up in dnaOrder after upper-casing; a character not in dnaOrder gives
        // index -1 and the array access throws.
        aBase = Character.toUpperCase(aBase);
        int index = dnaOrder.indexOf(aBase);
        // Unlike getSample this result is not masked, so values written above 32767 come back
        // negative.
        return (int)(short)data[aNr][index];
    }

    /**
     * Returns true if it is a ABI format
     * @return boolean
     */
    public boolean isAbi() {
        // Format codes are 1 PHD, 2 ABI and 3 SCF; the default 0 matches none of them.
        return type == 2;
    }

    /**
     * Returns true if it is a SCF format
     * @return boolean
     */
    public boolean isScf() {
        return type == 3;
    }

    /**
     * Returns true if it is a PHD format
     * @return boolean
     */
    public boolean isPhd() {
        return type == 1;
    }

    /**
     * Returns a toString Text
     * @return a toString text
     */
    public String toString() {
        return toString;
    }

    /**
     * Returns true if confidence scores are present;
     * @return a boolean
     */
    public boolean confidencePresent() {
        return confidencePresent;
    }

    /**
     * Returns the sequence corresponding the traces
     * @return String
     */
    public String getSequence() {
        return new String(sequence).toUpperCase();
    }

    /**
     * Returns the number of bases in the trace data
     * Note: this is not necessarily the same as the sequence-length
     * @return int
     */
    public int getNrOfBases() {
         return bases;
    }

    /**
     * Trims the bases which has a confidence value under a given threshold.
     * @param aProb a probability (confidence value must be above 10*log10(aProb);
     */
    public void trim(double aProb) {
        // Maximum-sum run search. Each base scores aProb minus the probability of its confidence,
        // and the running sum restarts at zero whenever it goes negative. The run with the highest
        // sum gives the inclusive range minStart..minEnd.
        int end = 0;
        int start = 0;
        int minStart = 0;
        int minEnd = 0;
        boolean lastWasBellowThreshold = true;
        double sum = 0;
        double max = 0;

        if (confidencePresent) {
            for (int i = 0; i < confidence.length; i++) {
                double dif = (aProb - TraceDataReaderTools.toProbability(confidence[i]));
                sum += dif;
                end = i;
                // After a reset the run starts again at the current base.
                if (lastWasBellowThreshold) {
                    start = i;
                }
                lastWasBellowThreshold = false;
                if (sum < 0) {
                    sum = 0;
                    lastWasBellowThreshold = true;
                }
                if (sum > max) {
                    max = sum;
                    minStart = start;
                    minEnd = end;
                }
            }
            // If no base ever scored positively, trimStart and trimEnd keep their previous values,
            // which are -1 when never trimmed.
            if (max > 0) {
                // On a reversed sequence the range is mirrored against the base count, so with 10
                // bases 2..4 becomes 6..8.
                if (isReverse()) {
                    int temp = minStart;
                    int bases = getNrOfBases();
                    minStart = bases - minEnd;
                    minEnd = bases - temp;
                }
                trimStart = minStart;
                trimEnd = minEnd;
            }
        }
    }

    /**
     * Trims using a default threshold of 0.05.
     */
    public void trim() {
        trim(0.05);
    }

    /**
     * Trims the bases which has a confidence value under a given threshold.
     * @param aProb a probability (confidence value must be above 10*log10(aProb);
     */
    public void trim(int aProb) {
        // The integer is a confidence score that is converted to a probability first; trim(20) and
        // trim(20.0) therefore take different overloads.
        double p = TraceDataReaderTools.toProbability(aProb);
        trim(p);
    }

    /**
     * Returns true if traces are available
     * @return boolean;
     */
    public boolean samplesAvailable() {
        return samples > 0;
    }

    /**
     * Returns the maximum confidence value
     * @return int
     */
    public int getMaxConfidence() {
        return maxConfidence;
    }

    /**
     * Returns the maximum sample value
     * @return int
     */
    public int getMaxSample() {
        return maxSample;
    }

    /**
     * Returns the minimum sample value
     * @return int
     */
    public int getMinSample() {
        return minSample;
    }

    /**
     * Returns the number of samples
     * @return int
     */
    public int getNrOfSamples() {
        return samples;
    }

    /**
     * Returns the start of the trimmed sequence.
     * @return int
     */
    public int getTrimStart() {
        return trimStart;
    }

    /**
     * Returns the end of the trimmed sequence.
     * @return int
     */
    public int getTrimEnd() {
        return trimEnd;
    }

    /**
     * Returns the version
     * @return s string
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Returns the comments
     * @return s string
     */
    public String getComments() {
        return this.comments;
    }

    /**
     * Returns the confidence for a given base
     * @param aNr a base index
     * @return the confidence value of a given base
     */
    public byte getConfidence(int aNr) {
        return confidence[aNr];
    }

    /**
     * Returns a peak number for a given base
     * @param aNr a base index
     * @return a peak number for a given base
     */
    public int getPeak(int aNr) {
        return peaks[aNr];
    }

    /**
     * @see com.zalvevio.api.free.datatypes.framework.permission.DeniedPermissionsController#getDeniedPermissions
     */
    public Permissions getDeniedPermissions(ClcObject aSeq, Object aPublicVisitor) {
        return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                                 Permissions.SEQUENCE_CHANGE_CIRCULARITY);
    }

    /**
     * Always returns Permissions.SEQUENCE_INSERT_DELETE_RESIDUES.
     * @see com.zalvevio.api.free.datatypes.framework.permission.NotifyPermissionsController#getNotifyPermissions
     */
    public Permissions getNotifyPermissions(ClcObject aSeq, Object aPublicVisitor) {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    /**
     * @see com.zalvevio.api.free.datatypes.framework.permission.WarnPermissionsController#getWarnPermissions
     */
    public Permissions getWarnPermissions(ClcObject aSeq, Object aPublicVisitor) {
        return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                                 Permissions.SEQUENCE_CHANGE_RESIDUES);
    }

    /**
     * @see com.zalvevio.api.free.datatypes.framework.permission.ReservedPermissionsController#getReservedPermissions
     */
    public Permissions getReservedPermissions(ClcObject aSeq, Object aPublicVisitor) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "The sequence has trace data";
    }

    /**
     * Called when the sequence is changed.
     * Inserts blank trace data.
     * @param aSeq the ClcSequence which is about to change
     * @param aResidues the new residue-data
     * @param aStartPos the start position where the residues are to be replaced
     * @param aPastEnd the position one past the last position to be replaced
     */
    public void notifyResiduesReplaced(ClcObject aSeq, byte[] aResidues, int aStartPos, int aPastEnd) {
        // On a reversed sequence the range is mirrored into stored orientation, so with 10 bases
        // the range 2..5 (past end) becomes 5..8.
        if (isReverse()) {
            int temp = aStartPos;
            int bases = getNrOfBases();
            aStartPos = bases - aPastEnd;
            aPastEnd = bases - temp;
        }
        // The edit keeps the current sequence, confidence and peaks objects. Every step below
        // builds new ones instead of modifying these, so the kept objects remain the pre-edit
        // state that undo swaps back in.
        aSeq.postEdit(new OldTraceEdit(aSeq, bases, sequence, confidence, peaks));
        // Correct sequence
        char[] chars = new char[aResidues.length];
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        for (int i = 0; i < aResidues.length; i++) {
            // Residue bytes are always decoded with the DNA alphabet.
            chars[i] = alphabet.getSymbol(aResidues[i]).getCharName();
        }
        StringBuffer newSequence = new StringBuffer();
        newSequence.append(sequence.substring(0, aStartPos));
        newSequence.append(chars);
        newSequence.append(sequence.substring(aPastEnd));

        sequence = newSequence;

        // Positive when the replacement is longer than the replaced range. Zero means only
        // characters changed, so confidence and peaks keep their positions and undo still restores
        // the old sequence.
        int sequenceLengthDif = aResidues.length - (aPastEnd - aStartPos);
        if (sequenceLengthDif == 0) {
            // No change
            return;
        }
        int b = getNrOfBases();

        if (confidence != null) {
            // The sizes and copies assume confidence and peaks hold exactly getNrOfBases entries.
            // Inserted positions get confidence 0.
            byte[] newConfidence = new byte[b + sequenceLengthDif];
            System.arraycopy(confidence, 0, newConfidence, 0, aStartPos);
            // The tail after the replaced range moves to aStartPos + aResidues.length, which
            // equals aPastEnd + sequenceLengthDif.
            System.arraycopy(confidence, aPastEnd, newConfidence, aPastEnd + sequenceLengthDif, b - aPastEnd);
            confidence = newConfidence;
        }

        if (peaks != null) {
            int[] newPeaks = new int[b + sequenceLengthDif];

            System.arraycopy(peaks, 0, newPeaks, 0, aStartPos);
            System.arraycopy(peaks, aPastEnd, newPeaks, aPastEnd + sequenceLengthDif, b - aPastEnd);

            // sampleStart and sampleEnd are the peaks bracketing the new bases. At either end of
            // the read, one peak spacing is extrapolated: with first peaks 100 and 112,
            // sampleStart is 88. A single peak serves as both brackets.
            int sampleStart;
            if (peaks.length == 1) {
                sampleStart = peaks[0];
            } else if (aStartPos == 0) {
                sampleStart = 2 * peaks[0] - peaks[1];
            } else {
                sampleStart = peaks[aStartPos - 1];
            }
            int sampleEnd;
            if (peaks.length == 1) {
                sampleEnd = peaks[0];
            } else if (aPastEnd == peaks.length) {
                sampleEnd = 2 * peaks[peaks.length - 1] - peaks[peaks.length - 2];
            } else {
                sampleEnd = peaks[aPastEnd];
            }
            for (int i = 0; i < aResidues.length; i++) {
                // New peaks are spread evenly between the brackets, so from 100 to 140 with 3 new
                // bases gives 110, 120 and 130. Multiplying before dividing keeps the integer
                // steps even, and results are clamped to 0..samples-1.
                newPeaks[i + aStartPos] = (i + 1) * (sampleEnd - sampleStart) / (aResidues.length + 1) + sampleStart;
                if (newPeaks[i + aStartPos] < 0) {
                    newPeaks[i + aStartPos] = 0;
                } else if (newPeaks[i + aStartPos] >= getNrOfSamples()) {
                    newPeaks[i + aStartPos] = getNrOfSamples() - 1;
                }
            }

            peaks = newPeaks;
        }
        // This is updated last, because getNrOfBases above must still return the old count.
        bases += sequenceLengthDif;
    }

    /**
     * An edit class to change the trace-data
     */
    private class OldTraceEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = -952729346990579038L;
        private int bases;
        private StringBuffer sequence;
        private byte[] confidence;
        private int[] peaks;

        public OldTraceEdit(ClcObject aObject, int aBases, StringBuffer aSequence, byte[] aConfidence, int[] aPeaks) {
            super(aObject);
            bases = aBases;
            sequence = aSequence;
            confidence = aConfidence;
            peaks = aPeaks;
        }

        /**
         * Swaps the kept state with the live state instead of copying it, so each call flips
         * between before and after; redo is the same swap.
         */
        protected void performUndo() throws CannotRedoException {

            byte[] c = OldTraceData.this.confidence;
            OldTraceData.this.confidence = confidence;
            confidence = c;

            int[] p = OldTraceData.this.peaks;
            OldTraceData.this.peaks = peaks;
            peaks = p;

            int b = OldTraceData.this.bases;
            OldTraceData.this.bases = bases;
            bases = b;

            StringBuffer s = OldTraceData.this.sequence;
            OldTraceData.this.sequence = sequence;
            sequence = s;
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }
    }

    /**
     * Called when the sequence is reversed
     * @param aSeq the ClcSequence
     */
    public void notifySequenceReversed(ClcObject aSeq) {
        // Reversing twice restores the original flag; the stored data is not reordered here.
        isReverse = !isReverse;
    }

    /**
     * Clones trace data.
     * @return an independent clone, or null
     */
    public Object clone() {
        // Shallow copy: peaks and confidence are duplicated, while data and sequence stay shared
        // with the original.
        OldTraceData clone = null;
        try {
            clone = (OldTraceData)super.clone();
        } catch (CloneNotSupportedException e) {
            // Do nothing - this should never occur
        }
        if (peaks != null) {
            clone.peaks = (int[])peaks.clone();
        }
        if (confidence != null) {
            clone.confidence = (byte[])confidence.clone();
        }
        return clone;
    }

    public boolean isReverse() {
        return isReverse;
    }

    TraceDataImpl getNuTraceDataObject() {
        return nuTraceData;
    }

    public QualityScores getQualityScoresObject() {
        return qualityScores;
    }

    // Replaceable for writing
    public Object writeReplace() throws ObjectStreamException {
        // Written as TraceDataValue. version, dnaOrder, bases and toString are not stored, and
        // bases is recomputed from the sequence length on reading.
        TraceDataValue tdv = new TraceDataValue();
        tdv.confidence = confidence;
        tdv.peaks = peaks;
        tdv.data = data;
        tdv.sequence = new String(sequence);
        tdv.comments = comments;
        tdv.trimStart = trimStart;
        tdv.trimEnd = trimEnd;
        tdv.minSample = minSample;
        tdv.maxSample = maxSample;
        tdv.type = type;
        tdv.maxConfidence = maxConfidence;
        tdv.confidencePresent = confidencePresent;
        tdv.samples = samples;
        tdv.isReverse = isReverse;
        return tdv;
    }

    // Replaceable for reading
    public void restoreState(Object state) {
        // Throw exception if state is null!
        TraceDataValue tdv = (TraceDataValue)state;
        // Reading does not refill this object's fields. It builds a TraceDataImpl, reached through
        // getNuTraceDataObject, and packData converts the samples from [peak][trace] to
        // [trace][peak] layout.
        nuTraceData = new TraceDataImpl();
        nuTraceData.peaks = tdv.peaks;
        nuTraceData.data = TraceDataImpl.packData(tdv.data);
        nuTraceData.sequence = new StringBuffer(tdv.sequence);
        nuTraceData.comments = tdv.comments;
        nuTraceData.minSample = tdv.minSample;
        nuTraceData.maxSample = tdv.maxSample;
        nuTraceData.type = tdv.type;
        nuTraceData.samples = tdv.samples;
        nuTraceData.bases = tdv.sequence.length();
        nuTraceData.isReverse = tdv.isReverse;
        // Copy quality scores if present and matching the sequence length
        if (tdv.confidence != null && tdv.confidence.length == tdv.sequence.length()) {
            // Confidence goes to a separate QualityScores only when there is one value per base;
            // otherwise no quality scores are kept. trimStart, trimEnd and maxConfidence are not
            // carried over.
            qualityScores = new QualityScores();
            qualityScores.setConfidence(tdv.confidence);
            qualityScores.setIsReverse(tdv.isReverse);
        }
    }
}
// end of file
