/*
 * Holds a paired-end read as two child local alignments against one main sequence, with both mates
 * laid end to end in one match coordinate space. The mate that starts first on the main sequence
 * becomes the left child, and its match positions run from 0 to the left length. The right child's
 * match positions are shifted by the left length, so they run up to the total length of the
 * combined sequence. Constructors order the mates, shift the right child and check both children
 * against their segments. Realigning, reversal, views, span queries and serialization all rely on
 * this two-segment layout.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceDataInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue3;

import java.io.ObjectStreamException;
import java.util.EnumSet;

/**
 * Paired alignment whose two children share the combined sequence held by the superclass, split at
 * getLeftSequenceLength().
 */
final class PackedPairedEndLocalAlignment
    extends AbstractPairedLocalAlignment 
    implements PairedEndLocalAlignment ,SizeEstimateable,Replaceable,ClcObjectPlaceHolder {
    
    /**
     * Child in the first segment, match coordinates 0 to the left length, and at construction the
     * mate with the earlier main start.
     */
    private BasicLocalAlignmentImpl leftAlignment;
    /**
     * Child in the second segment, with match coordinates already shifted past the left segment.
     */
    private BasicLocalAlignmentImpl rightAlignment;

    PackedPairedEndLocalAlignment(
        int multiMatchCount, 
        BasicSequence lSequence,BasicLocalAlignment lAlignment,
        BasicSequence rSequence,BasicLocalAlignment rAlignment, boolean wasSwapped) {
        
        // The last argument tells the superclass whether the mates were reordered, which happens
        // when the given left mate starts later on the main sequence.
        super(
            lSequence, 
            rSequence,
            multiMatchCount,
            lAlignment.getMainStartPosition()>rAlignment.getMainStartPosition()
        );
        this.multiMatchCount=multiMatchCount;
        
        // The left alignment is the one that starts first on the main sequence
        if(lAlignment.getMainStartPosition()<=rAlignment.getMainStartPosition()) {
            // When the main starts are equal, the given left mate stays first.
            initAlignments(
                lSequence,
                lAlignment,
                rAlignment
            );
        } else {
            initAlignments(
                rSequence,
                rAlignment,
                lAlignment
            );
        }
        // The swap status combines the externally specified swap with the swap caused by
        // the mates being reordered by their start position.
        boolean selfSwap=lAlignment.getMainStartPosition()>rAlignment.getMainStartPosition();
        // The right child is checked against the full combined length, because its match start now
        // includes the left segment's length.
        try {
            rightAlignment.validate(sequence.getLength());
        } catch(IllegalArgumentException iae) {
            // propagate returns its argument, so the same exception is rethrown unchanged.
            throw propagate(iae);
        }
        
        // Combines both swaps with XOR: if the caller had already swapped the mates and this
        // constructor swaps them back, true != true gives false and the swaps cancel.
        super.swapStatus(selfSwap!=wasSwapped);
        validate();
    }
    
    /**
     * Builds both children with the given first-placed mate and its sequence. Only the right
     * child's match start is moved, by that mate's length.
     */
    private void initAlignments(BasicSequence lSeq,BasicLocalAlignment lAlignment, BasicLocalAlignment rAlignment) {
        leftAlignment = new BasicLocalAlignmentImpl(lAlignment);
        // For example, a first mate of length 100 and a right match start of 5 give a stored match
        // start of 105.
        rightAlignment = new BasicLocalAlignmentImpl(rAlignment,rAlignment.getMainStartPosition(),rAlignment.getMatchStartPosition()+lSeq.getLength());
        leftAlignment.validate(lSeq.getLength());
        
    }

    /**
     * Builds the pair from raw start positions and flag arrays. Each mate is validated against its
     * own length before any reordering or shifting.
     */
    PackedPairedEndLocalAlignment(
        int multiMatchCount, 
        BasicSequence lSequence,int lMainStart,boolean[] lMainFlags,int lMatchStart,boolean[] lMatchFlags,
        BasicSequence rSequence,int rMainStart,boolean[] rMainFlags,int rMatchStart,boolean[] rMatchFlags) {
        
        // With equal main starts, >= reports a swap, matching the else branch below that places
        // the r mate first.
        super(lSequence, rSequence,multiMatchCount,lMainStart>=rMainStart);
        // Validate the flag arrays against the sequence lengths
        BasicLocalAlignmentImpl.validate(lSequence.getLength(),lMainStart,lMainFlags,lMatchStart,lMatchFlags);
        BasicLocalAlignmentImpl.validate(rSequence.getLength(),rMainStart,rMainFlags,rMatchStart,rMatchFlags);
        
        // Strict < sends ties to the else branch, so on equal starts the r mate becomes the left
        // child.
        if(lMainStart<rMainStart) {
            init(multiMatchCount,lSequence,lMainStart,lMainFlags,lMatchStart,lMatchFlags,rMainStart,rMainFlags,rMatchStart,rMatchFlags);
        } else {
            init(multiMatchCount,rSequence,rMainStart,rMainFlags,rMatchStart,rMatchFlags,lMainStart,lMainFlags,lMatchStart,lMatchFlags);
        }
    }
    
    /**
     * Shifts the right mate's match start by the first mate's length, then checks the left child
     * against its own length, the right child against the combined length, and both against their
     * segment bounds.
     */
    private void init(
        int multiMatchCount, 
        BasicSequence lSequence,int lMainStart,boolean[] lMainFlags,int lMatchStart,boolean[] lMatchFlags,
        int rMainStart,boolean[] rMainFlags,int rMatchStart,boolean[] rMatchFlags) {
        
        leftAlignment = new BasicLocalAlignmentImpl(lMainStart,lMainFlags,lMatchStart,lMatchFlags);
        rightAlignment = new BasicLocalAlignmentImpl(rMainStart,rMainFlags,rMatchStart+lSequence.getLength(),rMatchFlags);
        this.multiMatchCount=multiMatchCount;
        leftAlignment.validate(lSequence.getLength());
        rightAlignment.validate(sequence.getLength());
        validate();
    }

    
    /**
     * Same ordering as the flag-array constructor, but each mate's alignment comes as packed match
     * data. That data is validated over positions 0 to that mate's length before ordering.
     */
    PackedPairedEndLocalAlignment(
        int multiMatchCount, 
        BasicSequence lSequence,int lMainStart,CasTools.PackedLocalAlignmentInfo lAlignmentInfo,
        BasicSequence rSequence,int rMainStart,CasTools.PackedLocalAlignmentInfo rAlignmentInfo) {
        
        super(lSequence, rSequence,multiMatchCount,lMainStart>=rMainStart);
        // Validate the packed match data against the sequence lengths
        PackedAlignedSequenceDataInterpreter.validate(lAlignmentInfo.getMatchData(), 0, lSequence.getLength());
        PackedAlignedSequenceDataInterpreter.validate(rAlignmentInfo.getMatchData(), 0, rSequence.getLength());
        
        if(lMainStart<rMainStart) {
            init(multiMatchCount,lSequence,lMainStart,lAlignmentInfo,rMainStart,rAlignmentInfo);
        } else {
            init(multiMatchCount,rSequence,rMainStart,rAlignmentInfo,lMainStart,lAlignmentInfo);
        }
    }
    
    /**
     * Builds both children from packed info, then sets the right child's match start separately to
     * the shifted value.
     */
    private void init(
        int multiMatchCount, 
        BasicSequence lSequence,int lMainStart,CasTools.PackedLocalAlignmentInfo lAlignmentInfo,
        int rMainStart,CasTools.PackedLocalAlignmentInfo rAlignmentInfo) {
        
        leftAlignment = new BasicLocalAlignmentImpl(lMainStart,lAlignmentInfo);
        rightAlignment = new BasicLocalAlignmentImpl(rMainStart,rAlignmentInfo);
        // For a first mate of length 80 and a packed right match start of 2, the right child
        // starts at 82 in the combined sequence.
        rightAlignment.setMatchStartPosition(rAlignmentInfo.getMatchStart()+lSequence.getLength());
        this.multiMatchCount=multiMatchCount;
        leftAlignment.validate(lSequence.getLength());
        rightAlignment.validate(sequence.getLength());
        validate();
    }
    
    /**
     * Used by realign: the children are taken as given, already in combined coordinates, and
     * lSequenceLength becomes the split point. No segment validation runs here. Index and
     * container come from the source.
     */
    PackedPairedEndLocalAlignment(
        AbstractPairedLocalAlignment source,BasicLocalAlignment lAlignment,BasicLocalAlignment rAlignment,int lSequenceLength) {
        
        super(source.sequence,source.multiMatchCount,lSequenceLength,source.getLeftSequenceNameLength(),source);
        
        leftAlignment=new BasicLocalAlignmentImpl(lAlignment);
        rightAlignment=new BasicLocalAlignmentImpl(rAlignment);
        index = source.index;
        container = source.container;
    }
    
    /**
     * Copy constructor: superclass state comes from copyMe, and each child is replaced by the
     * result of its createObject().
     */
    PackedPairedEndLocalAlignment(PackedPairedEndLocalAlignment copyMe) {
        super(copyMe);
        leftAlignment = copyMe.leftAlignment.createObject();
        rightAlignment= copyMe.rightAlignment.createObject();
        
    }
    

    
    /** 
     * Verify that each child alignment lies within its own part of the match sequence.
     */
    private void validate() {
        for (int i = 0; i < 2; i++) {
            BasicLocalAlignment childLocalAlignment = getChildLocalAlignment(i);
            int sequenceSeparator = getChildLocalAlignmentSeparator(i);
            int nextSequenceSeparator = getChildLocalAlignmentSeparator(i + 1);
            int matchStart = childLocalAlignment.getMatchStartPosition();
            int matchEnd = childLocalAlignment.getMatchEndPosition();
            // For a left length of 100 and a total of 250, a right child matching 105 to 240 gives
            // prefix 5 and suffix 10. A start of 95 gives prefix -5 and fails.
            int prefix = matchStart - sequenceSeparator;
            int suffix = nextSequenceSeparator - matchEnd;
            try {
                if (prefix < 0) {
                    throw new IllegalArgumentException("Invalid paired-end prefix < 0");
                }
            } catch(IllegalArgumentException iae) {
                throw propagate(iae);
            }
            try {
                if (suffix < 0) {
                    throw new IllegalArgumentException("Invalid paired-end suffix < 0");
                }
            } catch(IllegalArgumentException iae) {
                throw propagate(iae);
            }
        }
    }

    
    @Override
    protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment other) {
        PackedPairedEndLocalAlignment objToCompare = (PackedPairedEndLocalAlignment) other;
        try {
            if(!super.sameContentsAsInner(other)) {
                return false;
            }
            return (
                leftAlignment.equals(objToCompare.leftAlignment) &&
                rightAlignment.equals(objToCompare.rightAlignment)
            );
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }

    @Override
    public MutableScatteredLocalAlignment realign(BasicLocalAlignment[] childLocalAlignments, int[] sequenceSeparators) {
        try {
            if(
                childLocalAlignments.length != 2 ||
                sequenceSeparators.length != 1 ) {
                throw new IllegalArgumentException((
                    "Expected 2 child alignments and 1 separator, got "
                    + childLocalAlignments.length + " and " + sequenceSeparators.length
                ));
    
            }
            if(childLocalAlignments[0] == null || childLocalAlignments[1] == null) {
                // Return an unpaired version.
                try {
                    sequence.addAnnotation("assembly_paired_end_info",null); // tag that this is a paired read
                    // The reverse tag is cleared first, so it is present afterwards only if the
                    // kept mate is found reversed below.
                    if(sequence.hasAnnotation("assembly_reverse")) {
                        sequence.removeAnnotation("assembly_reverse"); // clear any previous reverse tag
                    }
                } catch(IllegalArgumentException iae) {
                    throw propagate(iae);
                }
                
                // One mate is missing, so only the other one is kept.
                BasicLocalAlignment aln;
                if(childLocalAlignments[0]==null) {
                    aln = childLocalAlignments[1];
                    try {
                        // Reversal is checked on this pair, before it is replaced, for the mate
                        // that is kept.
                        if(ReverseTools.isRightReversed(this)) {
                            sequence.addAnnotation("assembly_reverse",null); // tag that this is a reverse read
                        }
                    } catch(IllegalArgumentException iae) {
                        throw propagate(iae);
                    }
                } else {
                    aln = childLocalAlignments[0];
                    try {
                        if(ReverseTools.isLeftReversed(this)) {
                            sequence.addAnnotation("assembly_reverse",null); // tag that this is a reverse read
                        }
                    } catch(IllegalArgumentException iae) {
                        throw propagate(iae);
                    }
                }
                
                // The unpaired result keeps the combined sequence and takes this object's index
                // and container.
                PackedLocalAlignment packedPairedEndLocalAlignment = new PackedLocalAlignment(sequence,multiMatchCount,aln);
                packedPairedEndLocalAlignment.index=this.index;
                packedPairedEndLocalAlignment.container=this.container;
                return packedPairedEndLocalAlignment;
            } else {
                return new PackedPairedEndLocalAlignment(this,childLocalAlignments[0],childLocalAlignments[1],sequenceSeparators[0]);
            }
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }
    

    /** Returns a view of the left-hand child alignment of the paired-end local alignment data. */
    @Override
    public CompoundLocalAlignment getLeftLocalAlignment() {
        return new LeftAlignmentView();
    }
    
    
    /**
     * A one-child compound view spanning the first segment, 0 to the left length, with no inner
     * separators and the left flags. getChild ignores its index.
     */
    private class LeftAlignmentView extends CompoundLocalAlignmentImpl {
        LeftAlignmentView() {
            super(new CompoundLocalAlignmentImpl.ChildAlignmentSource() {
                @Override
                public int getChildCount() {
                    return 1;
                }
                @Override
                public BasicLocalAlignment getChild(int index) {
                    return PackedPairedEndLocalAlignment.this.leftAlignment;
                }
                
                @Override
                public int[] getSeparators() {
                    return ArrayTools.NO_INTS;
                }

                @Override
                public int getFirstSeparator() {
                    return 0;
                }
                
                @Override
                public int getLastSeparator() {
                    return PackedPairedEndLocalAlignment.this.getLeftSequenceLength();
                }
                
                @Override
                public EnumSet<AlignmentFlag> getFlagSet() {
                    return PackedPairedEndLocalAlignment.this.getLeftFlags();
                }
                @Override
                public boolean hasFlag2(AlignmentFlag flag) {
                    return PackedPairedEndLocalAlignment.this.hasLeftFlag(flag);
                }
            },PackedPairedEndLocalAlignment.this);
        }
    }

    /** Returns a view of the right-hand child alignment of the paired-end local alignment data. */
    @Override
    public CompoundLocalAlignment getRightLocalAlignment() {
        return new RightAlignmentView();
    }

    /**
     * A one-child view over the second segment, from the left length to the combined length, using
     * the right flags.
     */
    private class RightAlignmentView extends CompoundLocalAlignmentImpl {
        RightAlignmentView() {
            super(new CompoundLocalAlignmentImpl.ChildAlignmentSource() {
                @Override
                public int getChildCount() {
                    return 1;
                }
                @Override
                public BasicLocalAlignment getChild(int index) {
                    return PackedPairedEndLocalAlignment.this.rightAlignment;
                }
                
                @Override
                public int[] getSeparators() {
                    return ArrayTools.NO_INTS;
                }

                @Override
                public int getFirstSeparator() {
                    return PackedPairedEndLocalAlignment.this.getLeftSequenceLength();
                }
                
                @Override
                public int getLastSeparator() {
                    return PackedPairedEndLocalAlignment.this.sequence.getLength();
                }
                
                @Override
                public EnumSet<AlignmentFlag> getFlagSet() {
                    return PackedPairedEndLocalAlignment.this.getRightFlags();
                }
                @Override
                public boolean hasFlag2(AlignmentFlag flag) {
                    return PackedPairedEndLocalAlignment.this.hasRightFlag(flag);
                }

            },PackedPairedEndLocalAlignment.this);
        }
    }
    

    @Override
    public int getChildLocalAlignmentCount() {
        return 2;
    }

    @Override
    public int getLeftAlignmentIndex() {
        return 0;
    }

    @Override
    public int getRightAlignmentIndex() {
        return 1;
    }

    @Override
    public ChildLocalAlignment getChildLocalAlignment(int index) {
        try {
            if(index<0 || index>1) {
                throw new IndexOutOfBoundsException("Child index: "+index+" is out of bounds for " + this.getClass().getSimpleName());
            }
            return index==0 ? leftAlignment : rightAlignment;
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }
    
    @Override
    public int getChildLocalAlignmentSeparator(int index) {
         return index==0 ? 0 : index==1 ? getLeftSequenceLength() : sequence.getLength();
    }
    
    @Override
    public int[] getChildLocalAlignmentSeparators() {
        return new int[] {getLeftSequenceLength()};
    }

    
    /**
     * Accepts positions 0 through the combined length, both ends included. For a left length of
     * 100, position 99 maps to child 0, and positions 100 up to the end map to child 1.
     */
    public int getChildLocalAlignmentIndex(int matchSequencePosition) {
        try {
            if(matchSequencePosition < 0 || sequence.getLength() < matchSequencePosition) {
                throw new IndexOutOfBoundsException("matchSequencePosition " + matchSequencePosition + " is out of bounds [0.." + sequence.getLength() + "]");
            }
            return matchSequencePosition<getLeftSequenceLength() ? 0 : 1;
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }
    
    /**
     * Lazily built merge of both children. It is transient, so it is rebuilt on first use after
     * deserialization.
     */
    private transient ChildLocalAlignment unifiedView = null; 
    
    @Override
    protected ChildLocalAlignment getSingleLocalAlignmentView() {
        try {
            if(unifiedView==null) {
                unifiedView = AlignmentTools2.unifyAlignments(new BasicLocalAlignment[] {leftAlignment,rightAlignment},new int[]{getLeftSequenceLength()},sequence.getLength());
            }
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
        return unifiedView;
    }
    
    @Override
    public PackedPairedEndLocalAlignment createObject() {
        return new PackedPairedEndLocalAlignment(this);
    }
    
    @Override
    public int setMatchStartPosition(int position) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void replacePositions(int mainStart, int matchStart, boolean[] mainFlags, boolean[] matchFlags) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void reverseChildren(int sequenceLength, int[] mainForwardLength) {
        int seqLength = sequence.getLength();
        leftAlignment.reverse(seqLength,sequenceLength, mainForwardLength);
        rightAlignment.reverse(seqLength,sequenceLength, mainForwardLength);
        
        BasicLocalAlignmentImpl tmp = leftAlignment;
        leftAlignment = rightAlignment;
        rightAlignment = tmp;


        super.reverse();
    }

    @Override
    public int getMatchStartPosition() {
        return leftAlignment.getMatchStartPosition();
    }

    @Override
    public int getMatchEndPosition() {
        return rightAlignment.getMatchEndPosition();
    }

    @Override
    public int getMainStartPosition() {
        return Math.min(leftAlignment.getMainStartPosition(), rightAlignment.getMainStartPosition());
    }

    @Override
    public int getMainEndPosition() {
        return Math.max(leftAlignment.getMainEndPosition(), rightAlignment.getMainEndPosition());
    }

    @Override
    public int getMatchStartOffset() {
        try {
            if(MatchStartAndEndTools.compareMatchStart(leftAlignment,rightAlignment) <= 0) {
                return leftAlignment.getMatchStartOffset();
            } else {
                return rightAlignment.getMatchStartOffset();
            }
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }

    @Override
    public int getMatchEndOffset() {
        try {
            if(MatchStartAndEndTools.compareMatchEnd(leftAlignment,rightAlignment) >= 0) {
                return leftAlignment.getMatchEndOffset();
            } else {
                return rightAlignment.getMatchEndOffset();
            }
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }

    @Override
    public int getMainSpanSize() {
    	return getMainEndPosition()+(sequence.getLength()-rightAlignment.getMatchEndPosition()) -
    		(getMainStartPosition()-leftAlignment.getMatchStartPosition());
    }

	public int getDistance() {
		// the distance is the span size
		return getMainSpanSize();
	}
    
    
    /**
     * The 79 is added to the sequence's and both children's own estimates. The sequence must
     * implement SizeEstimateable, or the cast fails.
     */
    @Override
    public int getEstimatedSizeInBytes() {
        return 79 + ((SizeEstimateable)sequence).getEstimatedSizeInBytes() + leftAlignment.getEstimatedSizeInBytes() + rightAlignment.getEstimatedSizeInBytes();
    }

    /**
     * Returns the main-sequence gap between the mates, or null when their ranges overlap or touch.
     * With includeOverlapping, each mate is widened by its unaligned ends, and the right mate's
     * match start is measured from the left length.
     */
    public DoubleInt getMainVoid(boolean includeOverlapping) {
        try {
            int leftStart = leftAlignment.getMainStartPosition() - (includeOverlapping? leftAlignment.getMatchStartPosition() : 0);
            int leftEnd = leftAlignment.getMainEndPosition() + (includeOverlapping? getLeftSequenceLength()-leftAlignment.getMatchEndPosition() : 0);
            int rightStart = rightAlignment.getMainStartPosition() - (includeOverlapping? rightAlignment.getMatchStartPosition()-getLeftSequenceLength() : 0);
            int rightEnd = rightAlignment.getMainEndPosition() + (includeOverlapping? sequence.getLength()-rightAlignment.getMatchEndPosition() : 0);
            
            // For a left main range of 100 to 200 and a right of 300 to 400, this gives (200,
            // 300). If the left mate's match end is 95 of length 100, includeOverlapping moves
            // leftEnd to 205.
            if(leftEnd<rightStart) {
                return new DoubleInt(leftEnd, rightStart) ;
            }
            // Covers a right mate that lies entirely before the left one on the main sequence.
            if(rightEnd<leftStart) {
                return new DoubleInt(rightEnd, leftStart);
            }
            return null;
        } catch(IllegalArgumentException iae) {
            throw propagate(iae);
        }
    }
    
    @Override
    public int getStep() {
        return 1;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PackedPairedEndLocalAlignment[");
        sb.append("seq lengths=").append(getLeftSequenceLength()).append("/").append(getRightSequenceLength()).append(", ");
        sb.append("multimatch count=").append(multiMatchCount).append(", ");
        sb.append("left=").append(leftAlignment).append(", ");
        sb.append("right=").append(rightAlignment);
        return sb.toString();
    }
    

    /**
     * Leaves both children null until restoreState fills them.
     */
    PackedPairedEndLocalAlignment() {}
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        PackedPairedEndLocalAlignmentValue3 val = new PackedPairedEndLocalAlignmentValue3();
        val.sequence=sequence;
        val.leftAlignment = leftAlignment;
        val.rightAlignment = rightAlignment;
        val.multiMatchCount=multiMatchCount;
        val.leftSequenceLength = getLeftSequenceLength();
        val.leftSequenceNameLength = getLeftSequenceNameLength();
        val.readGroupIndex = readGroupIndex;
        val.flags = flags;
        return val;
    }
    
    @Override
    public void restoreState(Object o) {
        super.restoreState(o);
        
        if(o instanceof PackedPairedEndLocalAlignmentValue) {
            PackedPairedEndLocalAlignmentValue val = (PackedPairedEndLocalAlignmentValue)o;
            
            // In the first form the whole read is one alignment. It is rebuilt from its raw data
            // and split at the stored left length into the two children.
            BasicLocalAlignmentImpl pblai = new BasicLocalAlignmentImpl();
            pblai.mainShift=val.mainShift;
            pblai.matchShift=val.matchShift;
            pblai.mainData = val.mainData;
            pblai.matchData=val.matchData;
            pblai.length = val.length;
            
            BasicLocalAlignmentImpl[] subAlignments = AlignmentTools2.splitAlignment(pblai,new int[] {val.leftSequenceLength});
            leftAlignment = subAlignments[0];
            rightAlignment = subAlignments[1];
            multiMatchCount=val.multiMatchCount;
            // Neither of the first two forms carries flags or a read group, so both are reset to
            // 0.
            this.flags = 0;
            this.readGroupIndex =0;
        } else if(o instanceof PackedPairedEndLocalAlignmentValue2) {
            PackedPairedEndLocalAlignmentValue2 val = (PackedPairedEndLocalAlignmentValue2)o;
            
            leftAlignment=(BasicLocalAlignmentImpl)val.leftAlignment;
            rightAlignment=(BasicLocalAlignmentImpl)val.rightAlignment;
            multiMatchCount=val.multiMatchCount;
            this.flags = 0;
            this.readGroupIndex =0;
        } else if(o instanceof PackedPairedEndLocalAlignmentValue3) {
            PackedPairedEndLocalAlignmentValue3 val = (PackedPairedEndLocalAlignmentValue3)o;
            
            leftAlignment=(BasicLocalAlignmentImpl)val.leftAlignment;
            rightAlignment=(BasicLocalAlignmentImpl)val.rightAlignment;
            multiMatchCount=val.multiMatchCount;
            // Only the third form carries a read group index, which is passed through
            // checkReadGroupIndex before use, along with its flags.
            this.readGroupIndex = AlignmentTools2.checkReadGroupIndex(val.readGroupIndex);
            this.flags = val.flags;
        }
    }

    /**
     * Returns the exception it is given. Every catch in this class throws that same object again.
     */
    private static IllegalArgumentException propagate(IllegalArgumentException iae) {
        return iae;
    }
    
}
