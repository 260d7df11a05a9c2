/*
 * Holds chromatogram trace data for one sequence: per-channel intensities stored channel-major as
 * data[channel][sample], one peak sample position per base, and the base string. When residues are
 * replaced, notifyResiduesReplaced first posts a TraceDataEdit holding the old buffer, peak array
 * and base count, then builds new ones; undo and redo swap those snapshots with the live fields.
 * Reversal and complementation only toggle flags, and the reverse flag mirrors replaced ranges
 * into stored coordinates. Serialization writes a TraceData3Value; restoreState also accepts the
 * older TraceData2Value, whose per-sample rows packData turns into the channel-major layout.
 */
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

final class TraceDataImpl
    implements
        Replaceable,
        NotifyResiduesReplacedPermissionController,
        NotifySequenceReversedPermissionController,
        NotifySequenceComplementedPermissionController,
        CloneableAnnotation,
        SizeEstimateable,
        TraceData
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TraceDataImpl");
    /**
     * minSample and maxSample start at the opposite extremes, so the first real sample replaces
     * each. checkValidity expects bases to equal both the peak count and the stored sequence
     * length.
     */
    int samples, // the number of elements in the trace data
            minSample = Integer.MAX_VALUE,
            maxSample = Integer.MIN_VALUE, bases; // the number of bases (peak positions)
    StringBuffer sequence = new StringBuffer(); // sequence string excluding the confidence scores
    String comments = "", version = "";
    int type = 0;
    int[] peaks; // locations in the data array for peaks
    /**
     * Indexed data[channel][sample]: data.length is the channel count and data[0].length is the
     * sample count.
     */
    short[][] data;
    /**
     * A base letter's channel is its index in this string, so with "ACGT" A reads channel 0 and T
     * reads channel 3.
     */
    String dnaOrder = "ACGT";
    boolean isReverse = false;
    /**
     * Toggled on its own by notifySequenceComplemented; it is tied to isReverse only when
     * restoring values that carry no complemented flag.
     */
    boolean isComplemented = false;
    String toString = "TraceData";


    @Deprecated
    public TraceDataImpl(int type) {
        this.type = type;
    }


    /** Estimates the size of the object in bytes. */
    public int getEstimatedSizeInBytes()
    {
        // Fixed 100 bytes of overhead plus one reference size for each scalar field, then the
        // sizes of the variable parts below.
        SizeUnit pointerSize = SizeUnit.REFERENCES;
        int basicOverheadPerObject = 100;
        int refSize = pointerSize.toBytes(1);
        int estimate =
            basicOverheadPerObject+
                1*refSize+ // isReverse=false
                1*refSize+ // isComplemented=false
                1*refSize+ // maxSample=Integer.MIN_VALUE
                1*refSize+ // minSample=Integer.MAX_VALUE
                1*refSize+ // samples
                1*refSize+ // bases
                1*refSize+ // type
                0;
        estimate += peaks==null ? 0 : SizeUnit.INTS.toBytes(peaks.length);
        estimate += comments==null ? 0 : 30+refSize+SizeUnit.CHARS.toBytes(comments.length());
        estimate += sequence==null ? 0 : 30+refSize+SizeUnit.CHARS.toBytes(sequence.length());
        // Uses data[0].length for every channel; with 4 channels of 1000 samples this adds
        // 4*(refSize+SizeUnit.SHORTS.toBytes(1000)).
        estimate += data==null || data.length==0 ? 0 : data.length*(refSize+SizeUnit.SHORTS.toBytes(data[0].length));
        return estimate;
    }


    /**
     * Returns the sample value for a given dna base and sample.
     *
     * @param sample the sample number
     * @param dnaBase the dna base
     */
    @Override
    public int getSample( int sample, int dnaBase)
    { return getData( sample, dnaBase)&0xffff; }


    /**
     * Changes only the letter-to-channel mapping; no intensities are moved.
     */
    void setDnaOrder(String dnaOrder) {
        this.dnaOrder = dnaOrder;
    }


    /**
     * Reorders one sample so that channel i holds the base wantedDnaOrder.charAt(i): with dnaOrder
     * "ACGT" and wanted "GATC", new channel 0 gets old channel 2. dnaOrder itself is unchanged, so
     * getValue keeps the old mapping until setDnaOrder is called.
     */
    void convertToDnaOrder(int sample, String wantedDnaOrder) {
        final String wantedDnaOrderUpperCase = wantedDnaOrder.toUpperCase();
        final short[] intensities = new short[4];
        for (int i=0; i<4; i++) {
            final char dnaBase = wantedDnaOrderUpperCase.charAt(i);
            final int currentChannelMapping = dnaOrder.indexOf(dnaBase);
            // A letter absent from dnaOrder gives index -1 and getData then throws
            // ArrayIndexOutOfBoundsException.
            intensities[i] = getData(sample, currentChannelMapping);
        }
        setData(sample, intensities);
    }


    /**
     * The cast keeps the low 16 bits; with the 0xffff mask on reads, 40000 is stored as -25536 and
     * read back as 40000.
     */
    public void setValue(int sample, int base, int value)
    { setData( sample, base, (short)value); }


    public int getValue(int sample, char base)
    {
        base = Character.toUpperCase(base);
        // As in convertToDnaOrder, a letter missing from dnaOrder makes rpos -1 and the array
        // access throws.
        int rpos = dnaOrder.indexOf(base);
        return getData( sample, rpos)&0xffff;
    }


    /** Returns true if the trace data is traced using AB1 format */
    public boolean isAbi(){ return type==2; }
    /** Returns true if the trace data is traced using SCF format */
    public boolean isScf(){ return type==3; }
    /** Returns true if the trace data is traced using PHD format */
    public boolean isPhd() { return type==1; }


    /** Returns the name of the trace data */
    public String toString(){ return toString; }

    /** Returns the sequence string excluding confidence scores */
    public String getSequence()
    { return (sequence.toString()).toUpperCase(); }

    /** Returns the number of bases
     * @see #getNrOfSamples()
     */
    public int getNrOfBases(){ return bases; }


    /** Returns true if trace data contains sample (curve) data */
    public boolean samplesAvailable(){ return samples>0; }

    /** Returns the maximum sample value */
    public int getMaxSample() { return maxSample; }
    /** Returns the minimum sample value */
    public int getMinSample() { return minSample; }
    /** Returns the number of samples */
    public int getNrOfSamples(){ return samples; }
    /** Returns the version information in the trace file (if any) */
    public String getVersion() { return version; }
    /** Returns the comments in the trace file (if any) */
    public String getComments() { return comments; }
    /** Return the sample position of a peak. */
    public int getPeak(int base) { return peaks[base]; }



    /**
     * Together these four answers tell the permission framework which sequence edits trace data
     * denies, is notified of, warns about or reserves.
     */
    public Permissions getDeniedPermissions( ClcObject sequence, Object o)
    { return Permissions.union(
            Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
            Permissions.SEQUENCE_CHANGE_CIRCULARITY); }
    public Permissions getNotifyPermissions( ClcObject sequence, Object o)
    { return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES; }
    public Permissions getWarnPermissions( ClcObject sequence, Object o)
    { return Permissions.union(
            Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
            Permissions.SEQUENCE_CHANGE_RESIDUES); }
    public Permissions getReservedPermissions( ClcObject sequence, Object o)
    { return Permissions.NO_PERMISSIONS; }
    public String getReason() {return "The sequence has trace data";}


    @Override
    public void notifyResiduesReplaced(ClcObject object, byte[] residues,
                                       int start, int end) {
        // Checked in the caller's coordinates before any reverse mapping; if the range runs past
        // the stored sequence or peaks, a warning with a stack trace is logged and the trace data
        // is left untouched.
        if (sequence.length() < end || (peaks != null && peaks.length < end ) ) {
            LOGGER.warn("Trace data length mismatch detected for " + object, new Throwable());
            return;
        }
        // Length change of the replacement, the same before or after mirroring: replacing 2
        // residues with 5 gives offset 3.
        int offset=residues.length-(end-start);
        // Mirrors the range into stored coordinates: with 10 bases, [2,4) becomes [6,8).
        if(isReverse()){
            int tstart=start,tend=end;
            start = getNrOfBases()-tend;
            end = getNrOfBases()-tstart;
        }
        
        
        
        if( null != object)
        {
            // Posted before any change; the edit keeps references to the current buffer and peak
            // array, which remain an intact snapshot because both are replaced below, not mutated.
            // A null object means no undo is recorded.
            object.postEdit( new TraceDataEdit(object, bases, sequence, peaks));
        }
        
        char[] c = AlphabetTools.getDnaAlphabet().getCharNames(residues);
        StringBuffer newSeq=new StringBuffer();
        newSeq.append(sequence.substring(0, start));
        newSeq.append( c);
        newSeq.append(sequence.substring( end));
        sequence=newSeq;
        
        // A same-length replacement changes only the letters; existing peak positions and the base
        // count stay.
        if( offset == 0){
            return;
        }
        
        // Still the old base count, because bases is updated only at the end.
        int sz=getNrOfBases();
        
        if (peaks!=null){
            // Prefix copied as is and suffix shifted by offset: with sz=10, start=2, end=4,
            // offset=3, old peaks[4..9] land in tmp[7..12].
            int[ ] tmp = new int[ sz+offset];
            System.arraycopy( peaks, 0, tmp, 0, start);
            System.arraycopy( peaks, end, tmp, end+offset, sz-end);
            // interpolate peaks position of inserted residues
            int a=0, b=0;
            // a is the peak just before the replaced range; at start 0 it is extrapolated one
            // spacing before the first peak (peaks 100,112 give 88). A single peak serves as both
            // a and b.
            if(peaks.length==1)
                a = b = peaks[0];
            else if(start == 0)
                a = 2*peaks[0]-peaks[1];
            else
                a = peaks[start-1];
            // b is the peak just after the range, extrapolated one spacing past the last peak when
            // the range reaches the end.
            if(peaks.length==1)
                b = a;
            else if(end == peaks.length)
                b = 2*peaks[peaks.length-1]-peaks[peaks.length-2];
            else
                b = peaks[end];
            
            // New peaks are evenly spaced strictly between a and b with integer division: a=100,
            // b=140 and 3 residues give 110, 120, 130. Results are clamped to 0..samples-1. For a
            // shrinking edit only residues.length positions are filled, as the array is already
            // shorter.
            for(int i=0; i<residues.length; i++){
                tmp[start+i] = a+( (i+1)*(b-a)/(residues.length+1) );
                if(tmp[start+i]<0)
                    tmp[start+i] = 0;
                else if(tmp[start+i]>=getNrOfSamples())
                    tmp[start+i] = getNrOfSamples()-1;
            }
            peaks=tmp;
        }
        bases += offset;
    }


    /**
     * Same checks with no expected difference between the trace and the sequence length.
     */
    public boolean checkValidity( BasicSequence sequence) {
        return checkValidity( sequence, 0);
    }


    /**
     * Checks peak count, internal sequence length, then the outer sequence length plus
     * deltaLength, logging and returning false at the first mismatch; null peaks, buffer or
     * sequence skip their check.
     */
    private boolean checkValidity( BasicSequence sequence, int deltaLength) {
        // Check that the peaks count corresponds to the number of bases:
        if( null != peaks && bases != peaks.length) {
            LOGGER.warn(
                "Trace data " + (sequence == null ? "" : "of " + sequence.getName()) + " is internally inconsistent " +
                "(bases=" + bases + ", peak count=" + peaks.length + ")", new Throwable());
            return false;
        }

        // Check that the sequence string corresponds to the number of bases:
        if( null != this.sequence && bases != this.sequence.length()) {
            LOGGER.warn(
                "Trace data " + (sequence == null ? "" : "of " + sequence.getName()) + " is internally inconsistent " +
                "(bases=" + bases + ", internal sequence length=" + this.sequence.length() + ")", new Throwable());
            return false;
        }

        // The number of bases should correspond to the length of the sequence minus the specified deltaLength:
        if( null != sequence && bases+deltaLength != sequence.getLength()) {
            LOGGER.warn(
                "Trace data of " + sequence.getName() + " is inconsistent with sequence length " +
                "(bases=" + (bases+deltaLength) + ", sequence length=" + sequence.getLength() + ")", new Throwable());
            return false;
        }

        return true;
    }


    /** Toggles the reversed state of the trace data. */
    public void notifySequenceReversed( ClcObject object_)
    {
        // Only the flag changes; data and peaks are not reordered, and notifyResiduesReplaced
        // reads the flag to mirror ranges.
        isReverse = !isReverse;
    }

    @Override
    public void notifySequenceComplemented(ClcObject clcObject) {
        isComplemented = !isComplemented;
    }


    /**
     * Holds one snapshot of bases, sequence buffer and peaks. Each performUndo swaps it with the
     * live fields, so afterwards the edit holds the newer state and a redo is the same swap.
     */
    private class TraceDataEdit
            extends ClcUndoableEdit
    {
        private static final long serialVersionUID = 5875552264847524805L;
        private int bases;
        private StringBuffer sequence;
        private int[] peaks;

        public TraceDataEdit( final ClcObject co, final int bases, final StringBuffer seq,
                              final int[] ii) {
            super( co);
            this.bases = bases;
            sequence = seq;
            peaks=ii;
        }

        protected void performUndo()
                throws CannotRedoException
        {
            final int[] i=peaks;
            peaks=TraceDataImpl.this.peaks;
            TraceDataImpl.this.peaks=i;
            final int tmp1=bases;
            bases=TraceDataImpl.this.bases;
            TraceDataImpl.this.bases=tmp1;
            final StringBuffer sb=sequence;
            sequence=TraceDataImpl.this.sequence;
            TraceDataImpl.this.sequence=sb;
        }

        protected void performRedo()
                throws CannotRedoException
        {
            performUndo();
        }
    }

    /**
     * Object.clone gives a shallow copy; only peaks is duplicated, so the data arrays and the
     * sequence buffer stay shared with the original. Returns null if cloning is refused.
     */
    public Object clone(){
        TraceDataImpl o;
        try{ o=(TraceDataImpl)super.clone(); }
        catch(CloneNotSupportedException ecs){ return null; }

        if(peaks!=null)
            o.peaks = peaks.clone();

        return o;
    }


    public boolean isReverse(){ return isReverse; }


    public boolean isComplemented() {
      return isComplemented;
    }


    ////////////////////////////////////////////////
    //
    // Stuff for making the data persistant using
    // serialization
    //
    //

    @Deprecated
    public TraceDataImpl( ) {}


    /**
     * Arguments are (sample, channel) while the array is indexed [channel][sample].
     */
    private short getData(int sample, int channel) {
        return data[channel][sample];
    }


    private void setData(int sample, int channel, short intensity) {
        data[channel][sample] = intensity;
    }


    /**
     * intensities[i] goes to channel i, so the array must not be longer than the channel count.
     */
    private void setData(int sample, short[] intensities) {
        for(int i=0; i<intensities.length; i++) {
            data[i][sample] = intensities[i];
        }
    }


    /**
     * Turns per-sample rows [sample][4] into [4][sample]: unpackedData[1]={5,6,7,8} yields
     * packedData[0][1]=5 through packedData[3][1]=8. Null or empty input is returned as is; null
     * rows or rows not exactly 4 long leave zeros for that sample.
     */
    static short[][] packData(short[][] unpackedData) {
        // Check input is valid:
        if( unpackedData == null || unpackedData.length == 0)
            return unpackedData;
        // Pack coloumn data in inner ARRAYS
        short[][] packedData = new short[4][unpackedData.length];
        for (int i = 0; i < unpackedData.length; i++) {
            if (unpackedData[i] != null) {
                if (unpackedData[i].length == 4) {
                    for (int j = 0; j < 4; j++) {
                        packedData[j][i] = unpackedData[i][j];
                    }
                }
            }
        }
        return packedData;
    }


    /** @deprecated For internal use only! Used on serialization */
    public Object writeReplace()
            throws ObjectStreamException
    {
        // Serialization writes this value instead; data is already channel-major. bases is not
        // written, since restoreState derives it from the sequence length.
        TraceData3Value v = new TraceData3Value();

        v.peaks=peaks;
        v.data=data;
        v.sequence=sequence.toString();
        v.comments=comments;

        v.minSample=minSample;
        v.maxSample=maxSample;
        v.type=type;
        v.samples=samples;
        v.isReverse=isReverse;
        v.isComplemented=isComplemented;

        return v;
    }


    /** @deprecated For internal use only! Used on serialization */
    public void restoreState( Object w)
    {
        // Newer values carry packed data and may carry a complemented flag; anything else is cast
        // to the older TraceData2Value, and another type throws ClassCastException.
        if (w instanceof TraceData3Value) {
            TraceData3Value v = (TraceData3Value) w;

            this.peaks=v.peaks;
            this.data=v.data;
            this.sequence=new StringBuffer(v.sequence);
            this.comments=v.comments;

            this.minSample=v.minSample;
            this.maxSample=v.maxSample;
            this.type=v.type;
            this.samples=v.samples;
            this.bases = v.sequence.length();

            this.isReverse = v.isReverse;
            // Values without isComplemented have this field set to null. In these cases the trace
            // is marked as complemented if it is currently marked as reversed.
            this.isComplemented = v.isComplemented == null ? v.isReverse : v.isComplemented;
        } else {
            TraceData2Value v = (TraceData2Value)w;
            
            this.peaks=v.peaks;
            this.data=packData(v.data);
            this.sequence=new StringBuffer(v.sequence);
            this.comments=v.comments;
            
            this.minSample=v.minSample;
            this.maxSample=v.maxSample;
            this.type=v.type;
            this.samples=v.samples;
            this.bases = v.sequence.length();
            
            this.isReverse = v.isReverse;
            // The older value has no complemented flag, so the reverse flag is copied, matching
            // the null case above.
            this.isComplemented = this.isReverse;
        }
    }
}
