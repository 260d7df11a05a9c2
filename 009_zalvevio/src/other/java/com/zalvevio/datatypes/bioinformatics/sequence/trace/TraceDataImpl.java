/*
 * Holds a four-channel sequencing trace (sample arrays per channel, base calls, and one peak
 * sample position per base) and keeps it aligned with the sequence it annotates. When residues in
 * the owning sequence are replaced, notifyResiduesReplaced rewrites the base string and rebuilds
 * the peak array, interpolating peaks for inserted bases and posting an undoable edit that holds
 * the prior state. Reversal only flips a flag, and later edits mirror their positions through it.
 * The permission methods tell the framework which sequence edits to deny, notify or warn about.
 * Serialization goes through a value object written by writeReplace and read back by restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData2Value;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

/**
 * Trace annotation attached to a sequence; the fields below are shared by the accessors, the edit
 * notification, the undo edit and the serialization pair.
 */
final class TraceDataImpl implements Replaceable, NotifyResiduesReplacedPermissionController, NotifySequenceReversedPermissionController, CloneableAnnotation, SizeEstimateable, TraceData
{
    int samples;
    /**
     * Start as sentinels (MAX for min, MIN for max) until restoreState copies real bounds in.
     */
    int minSample=Integer.MAX_VALUE, maxSample=Integer.MIN_VALUE;
    /**
     * Laid out as data[channel][position], which is the order getData, setData and packData all
     * use.
     */
    short[][] data;	// The data
    int[] peaks;	// the peaks for the sequence
    String comments="";
    String version="";
    int type;
    int bases;
    /**
     * dnaOrder maps base letters to channel indices via indexOf, and toString's text is a fixed
     * entry, both taken from the static string table.
     */
    String dnaOrder=strings[0];
    StringBuffer sequence = new StringBuffer();
    boolean isReverse;
    String toString = strings[1];

    @Override
    public int getEstimatedSizeInBytes()
    {
        // Fixed overhead of 100 bytes plus seven references, then each non-null array or text adds
        // its payload.
        final int referenceSize = SizeEstimateable.SizeUnit.REFERENCES.toBytes( 1 );

        int size = 100 + 7*referenceSize;

        //peaks array (int[])
        size += ( (peaks==null) ? 0 :
                     SizeEstimateable.SizeUnit.INTS.toBytes( peaks.length ) );

        //comments String
        size += ( (comments==null) ? 0 :
              30 + referenceSize +
              SizeEstimateable.SizeUnit.CHARS.toBytes( comments.length() ) );

        //sequence String
        size += ( (sequence==null) ? 0 :
              30 + referenceSize +
              SizeEstimateable.SizeUnit.CHARS.toBytes( sequence.length() ) );

        //data array (short[][])
        size += ( ( data == null ) ? 0 :
                 ( ( data.length == 0 ) ? 0 :
                   data.length* (  referenceSize +
                                   SizeEstimateable.SizeUnit.SHORTS.toBytes( data[0].length ) ) ) );

        return size;
    }


    @Deprecated
    public TraceDataImpl()
    {
    }

    @Deprecated
    public TraceDataImpl(final int type)
    {
        this.type=type;
    }

    /**
     * Masks with 0xffff so stored shorts read back as unsigned values, e.g. a stored -1 returns
     * 65535.
     */
    public int getSample(final int position, final int channel)
    {
        final short s=getData(position,channel);
        return ((int)s)&0xffff;
    }

    void setDnaOrder(final String dnaOrder)
    {
        this.dnaOrder=dnaOrder;

    }

    /**
     * Reorders the four channel values at one position so channel i ends up holding the value for
     * basesWanted' i-th letter, e.g. with dnaOrder "ACGT" and wanted "TGCA" the new channel 0 gets
     * the old T value. All four values are read into r before any write, so no channel is
     * overwritten before it is read; dnaOrder itself is left unchanged.
     */
    void convertToDnaOrder(final int position, final String basesWanted)
    {
        final String m = basesWanted.toUpperCase();
        final short[] r = new short[4];

        for (int i=0; i<4; i++)
        {
            final char d = m.charAt(i);
            r[i] = getData(position,dnaOrder.indexOf(d));
        }
        setData(position, r);
    }

    public void setValue(final int position, final int channel, final int variable)
    {
        setData(position, channel, (short)variable);
    }

    /**
     * The base letter is upper-cased and looked up in dnaOrder to pick the channel; the value is
     * returned unsigned.
     */
    public int getValue(final int position, final char base)
    {
        final char b = Character.toUpperCase(base);
        final int c = dnaOrder.indexOf(b);
        return getData(position, c)&0xffff;
    }

    public boolean isAbi()
    {
        // The format is identified only by the numeric type code copied in by the constructor or
        // restoreState.
        return type == 2;
    }

    public boolean isScf()
    {
        return type == 3;
    }

    public boolean isPhd()
    {
        return type == 1;
    }

    @Override
    public String toString()
    {
        return toString;
    }

    @Override
    public String getSequence()
    {
        return sequence.toString().toUpperCase();
    }

    @Override
    public int getNrOfBases()
    {
       return bases;
    }

    @Override
    public boolean samplesAvailable()
    {
       return samples > 0;
    }


    public int getMaxSample()
    {
        return maxSample;
    }

    public int getMinSample()
    {
        return minSample;
    }

    public int getNrOfSamples()
    {
        return samples;
    }

    public String getVersion()
    {
        return version;
    }

    public String getComments()
    {
       return comments;
    }

    public int getPeak(final int i)
    {
        return peaks[i];
    }

    /**
     * Undo record for one residue replacement, storing the bases count, sequence buffer and peak
     * array from before the edit. This works because notifyResiduesReplaced installs new buffer
     * and array objects instead of mutating the saved ones.
     */
    private class SequenceStateEdit extends ClcUndoableEdit
    {
		private static final long serialVersionUID = 5875552264847524805L;
		private int savedBases;
        private StringBuffer savedSequence;
        private int[] savedPeaks;

		public SequenceStateEdit(final ClcObject clcObject, final int savedBases, final StringBuffer savedSequence, final int[] savedPeaks)
        {
            super(clcObject);
            this.savedBases=savedBases;
            this.savedSequence=savedSequence;
            this.savedPeaks=savedPeaks;
        }

		@Override
		protected void performUndo() throws CannotRedoException
        {
            {
                final int tmp[]=TraceDataImpl.this.peaks;
                TraceDataImpl.this.peaks = savedPeaks;
                savedPeaks=tmp;
            }
            {
                final int tmp=TraceDataImpl.this.bases;
                TraceDataImpl.this.bases = savedBases;
                savedBases=tmp;
            }
            {
                final StringBuffer tmp = TraceDataImpl.this.sequence;
                TraceDataImpl.this.sequence = savedSequence;
                savedSequence=tmp;
            }
        }

        @Override
        protected void performRedo() throws CannotRedoException
        {
            // Because undo is a swap, redoing is the same swap again.
            performUndo();
        }

    }

    /**
     * Inserting or deleting residues and changing circularity are denied for the owning sequence.
     */
    public Permissions getDeniedPermissions(final ClcObject clcObject, final Object editSource)
    {
        final Permissions permissionsDenied = Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
        final Permissions permissionsDenied2 = Permissions.SEQUENCE_CHANGE_CIRCULARITY;
        return Permissions.union(permissionsDenied, permissionsDenied2);
    }


    @Override
    public Permissions getNotifyPermissions(final ClcObject c, final Object editSource)
    {
        return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
    }


    public Permissions getWarnPermissions(final ClcObject clcObject, final Object editSource)
    {
        return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES);
    }


    public Permissions getReservedPermissions(final ClcObject clcObject, final Object editSource)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return strings[3];
    }


    @Override
    public void notifyResiduesReplaced(final ClcObject clcObject,final byte[] replaceWith,final int start,final int end)
    {
        // Refuses ranges ending beyond the current bases or peaks; it logs the object with a stack
        // trace and returns with no state changed and no edit posted.
        if (sequence.length() < end || (peaks != null && peaks.length < end))
        {
            System.err.println(strings[2] + clcObject);
            new Throwable().printStackTrace(System.err);
            return;
        }

        // Net length change: positive for insertion, negative for deletion, zero for same-length
        // replacement.
        final int nIns = replaceWith.length - ( end-start );

        // on a reversed trace the edited range is mirrored
        int start1, end1;
        if (isReverse())
        {
            final int n = getNrOfBases();
            // For example n=10, start=2, end=5 gives start1=5, end1=8 in the trace's own
            // orientation.
            start1 = n - end; end1 = n - start;
        }
        else
        { start1 = start; end1 = end; }

        // Posted before any field is reassigned, so the edit captures the old buffer, peaks and
        // count.
        if (clcObject!=null) clcObject.postEdit(new SequenceStateEdit(clcObject, bases, sequence, peaks));
        // Replacement residues arrive as alphabet byte codes and are turned into DNA letters
        // before splicing.
        final char[] buff = AlphabetTools.getDnaAlphabet().getCharNames(replaceWith);
        final StringBuffer sb = new StringBuffer();
        sb.append(sequence.substring(0, start1));
        sb.append(buff);
        sb.append(sequence.substring(end1));
        sequence = sb;

        // A same-length replacement keeps every peak and the base count; only the letters change.
        if (nIns == 0) return;

        // Relies on bases equalling peaks.length, the invariant that checkValidity reports on.
        final int oldBases = getNrOfBases();

        if( peaks!= null )
        {
            // Copies the untouched prefix [0,start1) and the suffix from end1, shifting the suffix
            // by nIns.
            final int[] newPeaks = new int[oldBases + nIns];
            System.arraycopy( peaks, 0, newPeaks, 0, start1 );
            System.arraycopy( peaks, end1, newPeaks, end1 + nIns, oldBases - end1 );

            // Anchor before the insert: the previous peak, or at position 0 a linear
            // extrapolation, e.g. peaks 10 and 20 give 0; a single peak is used on both sides.
            final int peakStart = ( peaks.length == 1 ? peaks[0] :
                    ( start1 == 0 ? 2*peaks[0] - peaks[1] // extrapolate to minus first peak
                                  : peaks[start1-1] ) );

            final int peakEnd = ( peaks.length == 1 ? peaks[0] :
                    ( end1 == peaks.length ? 2*peaks[ peaks.length-1 ] - peaks[ peaks.length-2 ] // extrapolate beyond last peak
                                           : peaks[end1] ) );

            // interpolate the peaks of the inserted bases, clamped to the sample range
            for( int i = 0; i < replaceWith.length; i++ )
            {
                // Even spacing by integer division, e.g. peakStart=100, peakEnd=160 and two new
                // bases give 120 and 140. Extrapolated anchors can fall outside the sample range,
                // hence the clamp to [0, samples-1] below.
                newPeaks[i+start1] = peakStart + ((i+1)*(peakEnd-peakStart))/(replaceWith.length+1);

                if (newPeaks[i+start1] < 0 )
                {
                    newPeaks[i+start1] = 0;
                }
                else if (newPeaks[i+start1] >= getNrOfSamples())
                {
                    newPeaks[i+start1] = getNrOfSamples()-1;
                }
            }

            peaks = newPeaks;
        }
        bases += nIns;
    }


    public boolean checkValidity( BasicSequence sequence )
    {
        return checkValidity(sequence, 0);
    }

    /**
     * nExtra offsets only the comparison against the given sequence's length; the public overload
     * passes 0. Checks run in order and the first mismatch logs and returns false.
     */
    private boolean checkValidity( final BasicSequence sequence, final int nExtra )
    {
        if (peaks != null && bases != peaks.length)
        {
            System.err.println( strings[9] + (sequence==null?"":strings[11] + sequence.getName()) + strings[8] + strings[7] + bases + strings[6] + peaks.length + "" );
            new Throwable().printStackTrace(System.err);
            return false;
        }

        if (this.sequence != null && bases != this.sequence.length())
        {
            System.err.println( strings[9] + (sequence==null?"":strings[11] + sequence.getName()) + strings[8] + strings[7] + bases + strings[5] + this.sequence.length() + "" );
            new Throwable().printStackTrace(System.err);
            return false;
        }

        if (sequence != null && bases+nExtra != sequence.getLength())
        {
            System.err.println( strings[12] + sequence.getName() + strings[4] + strings[7] + (bases+nExtra) + strings[10] + sequence.getLength() + "" );
            new Throwable().printStackTrace(System.err);
            return false;
        }

        return true;
    }

    @Override
    public void notifySequenceReversed(final ClcObject clcObject)
    {
        // Only toggles orientation; samples, peaks and bases are not reordered, and later edits
        // are mirrored instead.
        isReverse = !isReverse;
    }

    @Override
    public Object clone()
    {
        try
        {
            // The shallow copy shares data and the sequence buffer; only peaks gets its own array.
            final TraceDataImpl copy = (TraceDataImpl) super.clone();
            if (peaks != null)
                copy.peaks = (int[])peaks.clone();
            return copy;
        }
        catch ( final CloneNotSupportedException ex) {}
        return null;
    }

    public boolean isReverse()
    {
       return isReverse;
    }

    /**
     * Converts per-sample rows of four channel values into four channel rows.
     */
    static short[][] packData(final short[][] ds)
    {
        if (ds != null && ds.length != 0)
        {
            final short[][] d = new short[4][ds.length];
            for (int i = 0; i < ds.length; i++)
                if (ds[i] != null && ds[i].length == 4)
                    for (int j = 0; j < 4; j++) d[j][i] = ds[i][j];

            return d;
        }

        return ds;
    }

    private short getData(final int position, final int channel)
    {
        return data[channel][position];
    }

    private void setData(final int position, final int channel, final short s)
    {
        data[channel][position] = s;
    }

    private void setData(final int position, final short[] shorts)
    {
        // Writes shorts[i] into channel i, so the array length must not exceed the channel count.
        for (int i=0; i < shorts.length; i++) data[i][position] = shorts[i];
    }

    /**
     * Replace this with a TraceData3Value object that wraps all
     * the information of this trace data for serialization.
     * It is restored using restoreState() below.
     *
     * @return A TraceData3Value.
     * @throws ObjectStreamException
     */
    @Deprecated
	public Object writeReplace() throws ObjectStreamException
    {
        // Java serialization writes this value object in place of the trace; bases is not stored
        // because restoreState recomputes it from the sequence length.
        final TraceData3Value tdv = new TraceData3Value();
        tdv.peaks = peaks;
        tdv.data = data;
        tdv.sequence = sequence.toString();
        tdv.comments = comments;
        tdv.minSample = minSample;
        tdv.maxSample = maxSample;
        tdv.type = type;
        tdv.samples = samples;
        tdv.isReverse = isReverse;
        return tdv;
    }

    /**
     * Restore a TraceData2Value or TraceData3Value
     * @param o
     */
    @Deprecated
    public void restoreState(final Object o)
    {
        // The newer value already has per-channel data and is copied directly.
        if (o instanceof TraceData3Value)
        {
            final TraceData3Value tdv = (TraceData3Value)o;
            peaks = tdv.peaks;
            data  = tdv.data;
            sequence = new StringBuffer(tdv.sequence);
            comments = tdv.comments;
            minSample = tdv.minSample;
            maxSample = tdv.maxSample;
            type      = tdv.type;
            samples   = tdv.samples;
            bases  = tdv.sequence.length();
            isReverse = tdv.isReverse;
            return;
        }
        // Any other object is cast to the older value type, so a different type fails with
        // ClassCastException. Its per-sample data is turned into per-channel rows by packData.
        final TraceData2Value dsr = (TraceData2Value)o;
        peaks = dsr.peaks;
        data  = packData(dsr.data);
        sequence = new StringBuffer(dsr.sequence);
        comments = dsr.comments;
        minSample = dsr.minSample;
        maxSample = dsr.maxSample;
        type = dsr.type;
        samples = dsr.samples;
        bases  = dsr.sequence.length();
        isReverse = dsr.isReverse;
    }

    // XOR-encoded string constants
    private static final String strings[];
    static {
        final String encodedStrings[] = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String decodedStrings[] = new String[encodedStrings.length];
        // Each character is XORed with a key that cycles through five fixed values by character
        // index, and each result is interned before the table is published.
        for (int n = 0; n < encodedStrings.length; n++)
        {
            final char[] charArray = encodedStrings[n].toCharArray();
            for (int i = 0; i < charArray.length; i++)
            {
                int key;
                switch(i%5)
                {
                    case 0:
                     key=39;
                    break;
                    case 1:
                     key=13;
                    break;
                    case 2:
                     key=96;
                    break;
                    case 3:
                     key=104;
                    break;
                    default :
                     key=116;
                    break;
                }
                charArray[i] = (char) (charArray[i] ^ key);
            }
            decodedStrings[n] = new String(charArray).intern();
        }
        strings = decodedStrings;
    }
}
