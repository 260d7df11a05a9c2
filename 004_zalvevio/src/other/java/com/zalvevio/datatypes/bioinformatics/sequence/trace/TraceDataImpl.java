package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceComplementedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData2Value;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

/**
 * Trace and sequence information for a single read.
 */
final class TraceDataImpl implements Replaceable,
                                     NotifyResiduesReplacedPermissionController,
                                     NotifySequenceReversedPermissionController,
                                     NotifySequenceComplementedPermissionController,
                                     CloneableAnnotation,
                                     SizeEstimateable,
                                     TraceData {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TraceDataImpl");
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
    String toString = "TraceData";
    // type
    int type = 0;
    // current file is reverse complement
    boolean isReverse = false;
    // current file is complemented
    boolean isComplemented = false;

    public TraceDataImpl(int type) {
        this.type = type;
    }

    /**
     * Info on the estimated size object needs in serialized form
     */
    public int getEstimatedSizeInBytes() {

        // Rough serialized size. It counts a fixed 100-byte head, and each string as 30 bytes plus
        // a reference plus its characters. Each data row is one reference plus its shorts, and 7
        // references cover the remaining fields.
        int refSize = SizeEstimateable.SizeUnit.REFERENCES.toBytes(1);
        int headSize = 100;
        int peakSize = peaks == null ? 0 : SizeEstimateable.SizeUnit.INTS.toBytes(peaks.length);
        int commentsSize = comments == null ? 0 :
                        30 + refSize + SizeEstimateable.SizeUnit.CHARS.toBytes(comments.length());
        int charsSize = sequence == null ? 0 :
                        30 + refSize + SizeEstimateable.SizeUnit.CHARS.toBytes(sequence.length());
        // Every data row is counted as long as the first.
        int dataSize = data == null || data.length == 0 ? 0 :
                        data.length * (refSize + SizeEstimateable.SizeUnit.SHORTS.toBytes(data[0].length));
        int fieldsSize = peakSize + commentsSize + charsSize + dataSize + 7 * refSize;

        return headSize + fieldsSize;
    }

    /**
     * Get the sample value for a given peak and trace
     * @param aNrOfPeak a peak number
     * @param aTrace a trace number (0 <= aTrace < 4);
     * @return a sample value
     */
    public int getSample(int aNrOfPeak, int aTrace) {
        // data is stored as [trace][peak]. The mask returns the stored short as unsigned 0..65535,
        // so a stored -1 reads as 65535.
        return getData(aNrOfPeak, aTrace) & 0xffff;
    }

    /**
     * Set the internal dna order.
     */
    void setDnaOrder(String aDnaOrder) {
        dnaOrder = aDnaOrder;
    }

    /**
     * Convert the samples of one peak to a new dna order.
     */
    void convertToDnaOrder(int aNrOfPeak, String aDnaOrder) {

        // Both orders must hold at least 4 characters, each present in dnaOrder, or the lookup
        // throws.
        aDnaOrder = aDnaOrder.toUpperCase();

        // All four values are read before any is written back, because writing in place would
        // overwrite samples still to be read.
        short[] data = new short[4];

        for (int i = 0; i < 4; i++) {
            char ch = aDnaOrder.charAt(i);
            data[i] = getData(aNrOfPeak, dnaOrder.indexOf(ch));
        }
        // dnaOrder itself is not changed here; getValue keeps resolving bases through it until
        // setDnaOrder is called.
        setData(aNrOfPeak, data);
    }

    /**
     * Set the sample value for a given peak and trace
     * Converts int to short
     * @param aNrOfPeak A peak number
     * @param aTrace A trace number (0 <= aTrace < 4);
     * @param aValue A sample value
     */
    public void setValue(int aNrOfPeak, int aTrace, int aValue) {
        // Only the low 16 bits are kept, so 65535 is stored as -1 and read back as 65535.
        setData(aNrOfPeak, aTrace, (short)aValue);
    }

    /**
     * Get a trace value
     * @param aNr a peak number
     * @param aBase a base
     * @return a sample value for a given base.
     */
    public int getValue(int aNr, char aBase) {
        aBase = Character.toUpperCase(aBase);
        // A character not in dnaOrder gives -1, and the array access throws.
        int index = dnaOrder.indexOf(aBase);
        return getData(aNr, index) & 0xffff;
    }

    /**
     * Returns true if it is a ABI format
     * @return boolean
     */
    public boolean isAbi() {
        // Format codes are 1 PHD, 2 ABI and 3 SCF; 0, left by the no-argument constructor, matches
        // none.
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
     * Returns the sequence corresponding the traces
     * @return String
     */
    public String getSequence() {
        return sequence.toString().toUpperCase();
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
     * Returns true if traces are available
     * @return boolean;
     */
    public boolean samplesAvailable() {
        return samples > 0;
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
     * Inserts blank trace data. Logs a warning and does nothing if the
     * trace data is shorter than the replaced range.
     *
     * @param aSeq the ClcSequence which is about to change
     * @param aResidues the new residue-data
     * @param aStartPos the start position where the residues are to be replaced
     * @param aPastEnd the position one past the last position to be replaced
     */
    public void notifyResiduesReplaced(ClcObject aSeq,
                                       byte[] aResidues,
                                       int aStartPos,
                                       int aPastEnd) {

        // Checked on the positions as given, before reverse mapping. A range past the stored
        // sequence or peaks leaves everything untouched and posts no edit.
        if (sequence.length() < aPastEnd ||
            (peaks != null && peaks.length < aPastEnd)) {
            LOGGER.warn("Trace data length mismatch detected for " + aSeq, new Throwable());
            return;
        }
        // The length change is the same before and after mirroring, so it can be taken here.
        int sequenceLengthDif = aResidues.length - (aPastEnd - aStartPos);

        // On a reversed sequence the range is mirrored into stored orientation, so with 10 bases
        // the range 2..5 (past end) becomes 5..8.
        if (isReverse()) {
            int temp = aStartPos;
            int bases = getNrOfBases();
            aStartPos = bases - aPastEnd;
            aPastEnd = bases - temp;
        }
        // Without a sequence to post to, the change is applied with no undo entry.
        if (aSeq != null) {
            // The edit keeps the current sequence and peaks objects. The steps below build new
            // ones instead of modifying these, so undo can swap the old ones back in.
            aSeq.postEdit(new TraceDataImplEdit(aSeq, bases, sequence, peaks));
        }
        // Correct sequence
        char[] chars = AlphabetTools.getDnaAlphabet().getCharNames(aResidues);
        StringBuffer newSequence = new StringBuffer();
        newSequence.append(sequence.substring(0, aStartPos));
        newSequence.append(chars);
        newSequence.append(sequence.substring(aPastEnd));

        sequence = newSequence;

        // Only characters changed, so the peaks keep their positions.
        if (sequenceLengthDif == 0) {
            // No change
            return;
        }
        int b = getNrOfBases();

        if (peaks != null) {
            // Assumes peaks hold getNrOfBases entries, as checkValidity requires. The tail moves
            // to aStartPos + aResidues.length, which is aPastEnd + sequenceLengthDif.
            int[] newPeaks = new int[b + sequenceLengthDif];

            System.arraycopy(peaks, 0, newPeaks, 0, aStartPos);
            System.arraycopy(peaks, aPastEnd, newPeaks, aPastEnd + sequenceLengthDif, b - aPastEnd);

            // Peaks bracketing the new bases. At either end of the read, one peak spacing is
            // extrapolated: with first peaks 100 and 112, sampleStart is 88. A single peak serves
            // as both brackets.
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
            // Even spread between the brackets, so 100 to 140 with 3 new bases gives 110, 120 and
            // 130. Results are clamped to 0..samples-1.
            for (int i = 0; i < aResidues.length; i++) {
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
     * Checks that the trace data is consistent internally and with the
     * length of the given sequence, logging a warning if it is not.
     */
    public boolean checkValidity(BasicSequence aSequence) {
        return checkValidity(aSequence, 0);
    }

    /**
     * Variation on method above allowing an offset between the sequence length
     * and the number of bases in the trace data.
     */
    private boolean checkValidity(BasicSequence aSequence, int aValidationModifier) {
        // Invariant: bases equals both the peak count and the internal sequence length. The
        // internal checks run before the comparison with the given sequence, and only the first
        // mismatch found is logged.
        if (peaks != null && bases != peaks.length) {
            LOGGER.warn("Trace data " + (aSequence == null ? "" : "of " + aSequence.getName())
                        + " is internally inconsistent (bases=" + bases + ", peak count="
                        + peaks.length + ")", new Throwable());
            return false;
        }
        if (sequence != null && bases != sequence.length()) {
            LOGGER.warn("Trace data " + (aSequence == null ? "" : "of " + aSequence.getName())
                        + " is internally inconsistent (bases=" + bases + ", internal sequence length="
                        + sequence.length() + ")", new Throwable());
            return false;
        }
        // aValidationModifier shifts only the base count compared with the given sequence length;
        // checkValidity(BasicSequence) passes 0.
        if (aSequence != null && bases + aValidationModifier != aSequence.getLength()) {
            LOGGER.warn("Trace data of " + aSequence.getName()
                        + " is inconsistent with sequence length (bases="
                        + (bases + aValidationModifier)  + ", sequence length="
                        + aSequence.getLength() + ")", new Throwable());
            return false;
        }
        return true;
    }

    /**
     * An edit class to change the trace-data
     */
    private class TraceDataImplEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = 5875552264847524805L;
        private int bases;
        private StringBuffer sequence;
        private int[] peaks;

        public TraceDataImplEdit(ClcObject aObject,
                                 int aBases,
                                 StringBuffer aSequence,
                                 int[] aPeaks) {

            super(aObject);
            bases = aBases;
            sequence = aSequence;
            peaks = aPeaks;
        }

        /**
         * Swaps the kept state with the live state, so each call flips between before and after;
         * redo is the same swap.
         */
        protected void performUndo() throws CannotRedoException {
            int[] p = TraceDataImpl.this.peaks;
            TraceDataImpl.this.peaks = peaks;
            peaks = p;

            int b = TraceDataImpl.this.bases;
            TraceDataImpl.this.bases = bases;
            bases = b;

            StringBuffer s = TraceDataImpl.this.sequence;
            TraceDataImpl.this.sequence = sequence;
            sequence = s;
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }
    }

    /**
     * Called when the sequence is reversed
     *
     * @param aSeq the ClcSequence
     */
    public void notifySequenceReversed(ClcObject aSeq) {
        // Kept separately from isComplemented, so each flag toggles only on its own notification.
        isReverse = !isReverse;
    }

    /**
     * Called when the sequence is complemented
     *
     * @param aSeq the ClcSequence
     */
    public void notifySequenceComplemented(ClcObject aSeq) {
        isComplemented = !isComplemented;
    }

    /**
     * Clones trace data.
     * @return an independent clone, or null
     */
    public Object clone() {
        try {
            // Shallow copy: peaks are duplicated, while data and sequence stay shared with the
            // original.
            TraceDataImpl clone = (TraceDataImpl)super.clone();
            if (peaks != null) {
                clone.peaks = (int[])peaks.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Do nothing - this should never occur
        }
        return null;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public boolean isComplemented() {
        return isComplemented;
    }

    /**
     * Used when restoring; type stays 0 until restoreState sets it.
     */
    public TraceDataImpl() {
    }

    static short[][] packData(short[][] data) {
        // A null or empty array is returned unchanged, as the same object.
        if (data == null || data.length == 0) {
            return data;
        }
        // Transposes [peak][4] into [4][peak], so 1000 peaks of 4 traces become 4 rows of 1000.
        // Rows that are null or not exactly 4 long stay zero.
        short[][] transpose = new short[4][data.length];
        for (int base = 0; base < data.length; ++base) {
            if (data[base] != null && data[base].length == 4) {
                for (int samp = 0; samp < 4; ++samp) {
                    transpose[samp][base] = data[base][samp];
                }
            }
        }
        return transpose;
    }

    /**
     * Arguments are given peak first, but storage is indexed trace first.
     */
    private short getData(int base, int sample) {
        return data[sample][base];
    }

    private void setData(int base, int sample, short value) {
        data[sample][base] = value;
    }

    private void setData(int base, short[] values) {
        for (int samp = 0; samp < values.length; ++samp) {
            data[samp][base] = values[samp];
        }
    }

    // Replaceable for writing
    public Object writeReplace() throws ObjectStreamException {
        // Written as TraceData3Value with data already packed. version, dnaOrder, bases and
        // toString are not stored, and bases is recomputed from the sequence length on reading.
        TraceData3Value tdv = new TraceData3Value();
        tdv.peaks = peaks;
        tdv.data = data;
        tdv.sequence = sequence.toString();
        tdv.comments = comments;
        tdv.minSample = minSample;
        tdv.maxSample = maxSample;
        tdv.type = type;
        tdv.samples = samples;
        tdv.isReverse = isReverse;
        tdv.isComplemented = isComplemented;
        return tdv;
    }

    // Replaceable for reading
    public void restoreState(Object state) {
        // Throw exception if state is null!
        if (state instanceof TraceData3Value) {
            TraceData3Value tdv = (TraceData3Value)state;
            peaks = tdv.peaks;
            data = tdv.data;
            sequence = new StringBuffer(tdv.sequence);
            comments = tdv.comments;
            minSample = tdv.minSample;
            maxSample = tdv.maxSample;
            type = tdv.type;
            samples = tdv.samples;
            bases = tdv.sequence.length();
            isReverse = tdv.isReverse;
            // A stored value without a complement flag falls back to isReverse.
            isComplemented = tdv.isComplemented == null ? tdv.isReverse : tdv.isComplemented;
        } else {
            // Any other state is cast to TraceData2Value, whose samples are in [peak][trace]
            // layout and get packed. A state of neither type throws ClassCastException.
            TraceData2Value tdv = (TraceData2Value)state;
            peaks = tdv.peaks;
            data = packData(tdv.data);
            sequence = new StringBuffer(tdv.sequence);
            comments = tdv.comments;
            minSample = tdv.minSample;
            maxSample = tdv.maxSample;
            type = tdv.type;
            samples = tdv.samples;
            bases = tdv.sequence.length();
            isReverse = tdv.isReverse;
            // This format has no complement flag, so the flag follows isReverse.
            isComplemented = tdv.isReverse;
        }
    }
}
//end of file
