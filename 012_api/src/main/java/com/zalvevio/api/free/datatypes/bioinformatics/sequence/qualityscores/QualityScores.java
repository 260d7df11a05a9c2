/*
 * Holds per-base Phred quality scores for a sequence as a byte array, plus a flag saying whether
 * the sequence has been reversed relative to the stored order. Scores passed in are copied and
 * clamped to 0 to 64. Edits to the owning sequence change this state: replacing residues resizes
 * the array and reversing flips the flag, and each posts an undoable edit that swaps or toggles
 * the same fields. The class also declares which sequence edits are denied, warned about or
 * reported, and checks that its length matches a sequence. It persists through versioned value
 * objects, reading three forms and writing the second.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ValidatedSequenceAnnotation;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.DataStreamException;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.qualityscores.QualityScoresValue;
import com.zalvevio.data.bioinformatics.sequences.qualityscores.QualityScoresValue2;
import com.zalvevio.data.bioinformatics.sequences.qualityscores.QualityScoresValue3;
import com.zalvevio.data.streams.QuickLZ;

import java.io.ObjectStreamException;
import java.util.Arrays;

import javax.swing.undo.CannotRedoException;

public final class QualityScores
implements
Replaceable,
NotifyResiduesReplacedPermissionController,
NotifySequenceReversedPermissionController,
CloneableAnnotation,
SizeEstimateable,
ValidatedSequenceAnnotation {

    // Extra space eventually added to estimate
    private static final int BASE_SIZE = 64;
    // Min/max phred quality scores
    public static final byte MIN_QUALITY_SCORE = (byte) (+0);
    public static final byte MAX_QUALITY_SCORE = (byte) (+64);

    public static final String ANNOTATION_KEY = "qualityscores";

    /**
     * The scores stay in stored order; when this is true, index i of the sequence corresponds to
     * index length-1-i of confidence, and join and notifyResiduesReplaced translate positions
     * accordingly.
     */
    private boolean isReverse = false; // some trace data can be reversed
    private byte[] confidence;

    public static QualityScores join ( QualityScores left, QualityScores right ) {
        // Both inputs must have non-null score arrays. Each reversed input is reversed on a copy,
        // so the inputs stay untouched and the unreversed result lists scores in sequence order:
        // left {1,2,3} marked reversed plus right {4} gives {3,2,1,4}.
        byte[] confidence = new byte[left.confidence.length+right.confidence.length];

        byte[] leftConfidence;
        if(left.isReverse) {
            leftConfidence = (byte[])left.confidence.clone();
            ArrayTools.reverse(leftConfidence);
        } else {
            leftConfidence = left.confidence;
        }

        byte[] rightConfidence;
        if(right.isReverse) {
            rightConfidence = (byte[])right.confidence.clone();
            ArrayTools.reverse(rightConfidence);
        } else {
            rightConfidence = right.confidence;
        }

        System.arraycopy(leftConfidence,0,confidence,0,leftConfidence.length);
        System.arraycopy(rightConfidence,0,confidence,leftConfidence.length,rightConfidence.length);

        // The constructor copies and clamps the combined array once more.
        return new QualityScores(confidence);
    }

    public QualityScores() {
    }

    /**
     * Clamp the quality scores to the range MIN_QUALITY_SCORE to MAX_QUALITY_SCORE
     * @param scores
     * @return capped scores
     */
    private static final byte[] capQualityScores ( byte[] scores ) {
        if(scores==null)
            return null;

        // Works on a clone, so the caller's array is neither kept nor changed; for example {-3,
        // 30, 90} becomes {0, 30, 64}.
        byte[] copyscores = (byte[])scores.clone();
        for(int i = 0;i<scores.length;i++) {
            if(copyscores[i]>MAX_QUALITY_SCORE)
                copyscores[i] = MAX_QUALITY_SCORE;
            if(copyscores[i]<MIN_QUALITY_SCORE)
                copyscores[i] = MIN_QUALITY_SCORE;
        }
        return copyscores;
    }

    // Values are expressed in the Phred scale. Valid range 0 -> 64
    public static byte getMaxQualityScore() {
        return 64;
    }

    public QualityScores ( byte[] qualityScores ) {
        confidence = capQualityScores(qualityScores);
    }

    public void setConfidence ( byte[] qualityScores ) {
        confidence = capQualityScores(qualityScores);
    }

    public int getEstimatedSizeInBytes() {
        // A rough estimate of 64 bytes of overhead plus one byte per score, so 1000 scores give
        // 1064.
        return BASE_SIZE+(confidence==null?0:confidence.length);
    }

    public int getNrOfBases() {
        return confidence==null?0:confidence.length;
    }

    public int hashCode() {
        int result = 19;
        // Combines the array contents with the reverse flag, matching equals, which compares both.
        result = 31*result+Arrays.hashCode(confidence);
        result = 31*result+(isReverse?1:0);
        return result;
    }

    public boolean equals( Object obj ) {
        if(obj==this) {
            return true;
        }
        if(!(obj instanceof QualityScores)) {
            return false;
        }
        QualityScores other = (QualityScores)obj;
        return Arrays.equals(this.confidence, other.confidence) && this.isReverse == other.isReverse;
    }

    public void restoreState( Object value ) throws ObjectStreamException {
        // Reads the newest form first. Compression type 0 holds raw scores and type 1 holds
        // QuickLZ-compressed bytes; any other type throws DataStreamException. Scores read here
        // are not clamped.
        if(value instanceof QualityScoresValue3) {
            QualityScoresValue3 value3 = (QualityScoresValue3) value;
            this.confidence = value3.confidence;
            this.isReverse = value3.isReverse;
            switch(value3.compressionType) {
                case 0:
                    break;
                case 1:
                    this.confidence = QuickLZ.decompress(this.confidence);
                    break;
                default:
                    throw new DataStreamException("Unsupported compression type "+value3.compressionType);

            }
        } else if(value instanceof QualityScoresValue2) {
            QualityScoresValue2 value2 = (QualityScoresValue2) value;
            this.confidence = value2.confidence;
            this.isReverse = value2.isReverse;
        } else {
            // Any value that is not one of the two newer forms is cast to the original
            // QualityScoresValue, so an unrelated object throws ClassCastException.
            QualityScoresValue qsv = (QualityScoresValue) value;
            this.confidence = qsv.confidence;
            this.isReverse = qsv.isReverse;
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        // This method always writes the uncompressed second form, which restoreState reads back
        // directly.
        QualityScoresValue2 qsv = new QualityScoresValue2();
        qsv.confidence = this.confidence;
        qsv.isReverse = this.isReverse;
        return qsv;
    }

    public void notifyResiduesReplaced( ClcObject object, byte[] newSymbols, int start, int end ) {
        // verify the interval
        if(confidence != null) {
            // Returns early for an invalid interval or when there are no scores, so no undo edit
            // is posted in those cases.
            if(end < start || start < 0 || end > confidence.length)
                return;
        } else {
            // no quality scores
            return;
        }

        if(this.isReverse()) {
            // Maps sequence coordinates into stored order: with 10 scores, start 2 and end 4
            // become start 6 and end 8.
            int tmp = start;
            start = confidence.length-end;
            end = confidence.length-tmp;
        }

        if(object!=null)
            object.postEdit(new ChangeEdit(object,confidence));
        // Example: replacing 2 residues with 5 gives a change of 3. The prefix before start keeps
        // its place, the suffix from end moves 3 places right, and the slots in between are left
        // at zero.
        int change = newSymbols.length-(end-start);
        if(change==0) {
            return;
        }

        if(confidence!=null) {
            byte[] newConfidence = new byte[confidence.length+change];
            System.arraycopy(confidence,0,newConfidence,0,start);
            System.arraycopy(confidence,end,newConfidence,end+change,confidence.length-end);
            confidence = newConfidence;
        }
    }

    public Permissions getDeniedPermissions( ClcObject clcObject, Object permissionSeeker ) {
        // Reports the union of the insert-or-delete-residues and change-circularity permissions as
        // denied for the owning object.
        return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,Permissions.SEQUENCE_CHANGE_CIRCULARITY);
    }

    public Permissions getNotifyPermissions( ClcObject clcObject, Object permissionSeeker ) {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }

    public Permissions getWarnPermissions( ClcObject clcObject, Object permissionSeeker ) {
        // Warns both on inserting or deleting residues and on changing residues, while
        // notifications cover only insert and delete.
        return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,Permissions.SEQUENCE_CHANGE_RESIDUES);
    }

    public Permissions getReservedPermissions( ClcObject clcObject, Object permissionSeeker ) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "The sequence has quality scores.";
    }

    public void notifySequenceReversed( ClcObject object ) {
        // Only the flag flips and the array is not reordered; the posted edit toggles the flag
        // back on undo and again on redo.
        isReverse = !isReverse;
        if(object!=null)
            object.postEdit(new ReverseChangeEdit(object));
    }

    public boolean isValidFor( BasicSequence bs ) {
        // A QualityScores with no scores counts as valid for a sequence of any length.
        return confidence==null||confidence.length==bs.getLength();
    }

    public void assumeValidFor( BasicSequence bs ) throws IllegalArgumentException {
        if(!isValidFor(bs)) {
            throw new IllegalArgumentException("QualityScores with "+confidence.length+" scores is not valid for sequence of length "+bs.getLength());
        }
    }

    public Object clone() {
        try {
            QualityScores clone = (QualityScores)super.clone();
            // Copies the array so that the clone and the original can be edited independently.
            clone.confidence = confidence==null? null : (byte[])confidence.clone();
            clone.isReverse = isReverse;
            return clone;
        } catch(CloneNotSupportedException e) {
            throw new AssertionError("cannot happen");
        }
    }

    public boolean isReverse() {
        return isReverse;
    }

    /**Clean up confidence data: scores above MAX_QUALITY_SCORE are capped,
     * and if maxConfidence < 2 all scores are set to zero.
     */
    public void checkConfidence() {
        if(confidence==null) {
            return;
        }

        // An empty array gives a maximum of Integer.MIN_VALUE, which sets resetToZero but changes
        // nothing. For example, {1, 0, 1} has maximum 1 and becomes all zeros, while {5, 70}
        // becomes {5, 64}. Values below zero are not raised here.
        boolean resetToZero = false;
        if(getMaxConfidence()<2) {
            resetToZero = true;
        }
        for(int i = 0;i<confidence.length;i++) {
            if(resetToZero) {
                confidence[i] = 0;
            } else if(confidence[i]>MAX_QUALITY_SCORE) {
                confidence[i] = MAX_QUALITY_SCORE;
            }
        }
    }

    /**
     * Indexes the stored array directly, without applying isReverse.
     */
    @Deprecated
    public byte getConfidence( int basenr ) {
        return confidence[basenr];
    }

    /**
     * Returns the internal array itself, not a copy, so the caller's writes change these scores
     * without clamping.
     */
    @Deprecated
    public byte[] getConfidence() {
        return confidence;
    }

    /**
     * Returns the highest score, or Integer.MIN_VALUE if there are no scores.
     */
    public int getMaxConfidence() {
        // Starts at Integer.MIN_VALUE, so null or empty scores return that value unchanged.
        int maxConfidence = Integer.MIN_VALUE;
        if(confidence!=null) {
            for(int i = 0;i<confidence.length;i++) {
                if(maxConfidence<confidence[i]) {
                    maxConfidence = confidence[i];
                }
            }
        }
        return maxConfidence;
    }

    private class ChangeEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = -7143389051355408181L;
        /**
         * Holds the array swapped out by the last undo or redo; it starts as the scores from
         * before the edit.
         */
        private byte[] oldConfidence;

        public ChangeEdit( ClcObject object, byte[] oldConfidence ) {
            super(object);
            this.oldConfidence = oldConfidence;
        }

        protected void performUndo() throws CannotRedoException {
            // Undo and redo perform the same swap between the live array and the saved one, so
            // repeated calls alternate between the two states.
            byte[] bTmp = confidence;
            confidence = this.oldConfidence;
            this.oldConfidence = bTmp;
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }

    }

    private class ReverseChangeEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = -7143389051355408181L;

        public ReverseChangeEdit( ClcObject object ) {
            super(object);
        }

        protected void performUndo() throws CannotRedoException {
            // Toggling is its own inverse, so undo and redo share the same step.
            isReverse = !isReverse;
        }

        protected void performRedo() throws CannotRedoException {
            isReverse = !isReverse;
        }

    }

    public void setIsReverse ( boolean ir ) {
        // Sets the flag directly, without posting an undo edit.
        isReverse = ir;
    }

}
