/*
 * Base for a mutable alignment of one read against a reference made of child local alignments. It
 * holds the read (a full Sequence or a lighter BasicSequence or placeholder), the multi-match
 * count, and a transient container and index. Read-level position and residue queries go to a
 * single-alignment view that subclasses provide, while setMainStartPosition shifts each child.
 * getSequence resolves the read to a full Sequence through the UsageCache or the sequence factory
 * and caches it. equals and hashCode depend only on the read id, while sameContentsAs compares
 * exact class, count, read contents and subclass contents.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectReplacer;
import com.zalvevio.datatypes.bioinformatics.sequence.LeanSequence;

import java.util.Collections;
import java.util.List;

abstract class AbstractMutableScatteredLocalAlignment implements MutableScatteredLocalAlignment {

    /**
     * Neither field is serialized; index stays Integer.MIN_VALUE until set, and while it does
     * getSequence adds no "matchIndex" annotation.
     */
    transient ClcObject container;
    transient int index = Integer.MIN_VALUE;

    /**
     * Either a full Sequence or a lighter BasicSequence, possibly a placeholder, that asSequence
     * resolves on demand.
     */
    BasicSequence sequence;
    int multiMatchCount;

    AbstractMutableScatteredLocalAlignment() {
    }

    AbstractMutableScatteredLocalAlignment(BasicSequence sequence, int multiMatchCount) {
        this.sequence = sequence;
        this.multiMatchCount = multiMatchCount;
    }

    protected abstract void reverseChildren(int mainLength, int[] globalGaps);
    protected abstract MutableLocalAlignment getSingleLocalAlignmentView();
    protected abstract boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment other);

    @Override
    public final boolean sameContentsAs(Object o) {
        if (this==o) return true;
        if (o==null) return false;
        // Requires the exact same class, stricter than equals, which accepts any subclass.
        if (getClass()!=o.getClass()) return false;
        
        AbstractMutableScatteredLocalAlignment other = (AbstractMutableScatteredLocalAlignment)o;
        if (multiMatchCount!=other.multiMatchCount) {
            return false;
        }
        
        // When neither side's read is available, the stored basic sequences are compared as they
        // are without resolving them; otherwise both sides go through getSequence, which may build
        // replacements and puts them in the cache.
        if ((!hasSequence()) && (!other.hasSequence())) {
            if (!sequence.sameContentsAs(other.sequence)) {
                return false;
            }
        } else if (!getSequence().sameContentsAs(other.getSequence()))
            return false;
        
        return sameContentsAsInner(other);
    }

    /**
     * Both replacement hooks act only when the read is a placeholder; for any other read they do
     * nothing.
     */
    @Override
    public final void setReplacement(ClcObject object) {
        if (sequence instanceof ClcObjectPlaceHolder)
            ((ClcObjectPlaceHolder)sequence).setReplacement(object);
    }

    @Override
    public final void setReplaceInfo(ClcObjectReplacer replacer, int index) {
        if (sequence instanceof ClcObjectPlaceHolder)
            ((ClcObjectPlaceHolder)sequence).setReplaceInfo(replacer, index);
    }

    @Override
    public final String getId() {
        return sequence.getId();
    }

    public String getLocalId() {
        return sequence.getLocalId();
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public MutableScatteredLocalAlignment withRealigned(BasicLocalAlignment[] childAlignments) {
        return MutableScatteredLocalAlignmentRealigner.realign(this, childAlignments);
    }   
    
    @Override
    public final void updateId() {
        if (sequence instanceof ClcObjectPlaceHolder) {
            ((ClcObjectPlaceHolder)sequence).updateId();
        }
    }

    @Override
    public boolean hasFlag(AlignmentFlag flag) {
        return getFlags().contains(flag);
    }

    /**
     * Hash and equality use only the read id, so two alignments of the same read with different
     * positions are equal.
     */
    @Override
    public final int hashCode() {
        return getId().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AbstractMutableScatteredLocalAlignment)) {
            return false;
        }

        AbstractMutableScatteredLocalAlignment other = (AbstractMutableScatteredLocalAlignment) obj;
        return getId().equals(other.getId());
    }

    /**
     * Reports the read only when it is held directly as a Sequence; a lighter read gives an empty
     * list even if it is cached.
     */
    public final List<ClcObject> getContainedObjects() {
        if (sequence instanceof Sequence) {
            return Collections.<ClcObject>singletonList((Sequence) sequence);
        } else {
            return Collections.<ClcObject>emptyList();
        }
    }

    /**
     * A matching id resolves the read into a full Sequence (see asSequence); any other id gives
     * null.
     */
    public final ClcObject getContainedObjectById(String id) {
        if (sequence.getId().equals(id)) {
            return asSequence(sequence);
        } 
        return null;
    }

    @Override
    public final void setContainerObject(ClcObject container) {
        setContainerObject(container, true);
    }

    /**
     * Passes foreign=false, so a full Sequence is reattached through its object holder instead of
     * setContainerObject.
     */
    public void reestablishContainerObject(ClcObject container) {
        setContainerObject(container, false);
    }

    @Override
    public final void setContainerObject(ClcObject container, boolean foreign) {
        // Returning early when the container is unchanged skips re-registering the read.
        if (container == this.container) {
            return;
        }
        this.container = container;
        if (sequence instanceof Sequence) {
            if (foreign)
                ((Sequence) sequence).setContainerObject(container);
            else
                ((Sequence) sequence).getObjectHolder().setContainerObject(container,(Sequence) sequence,  false);
        } else if (container==null) {
            Sequence cached = (Sequence) UsageCache.getInstance().getCached(sequence.getId());
            if (cached!=null) {
                cached.setContainerObject(null);
            }
        }
    }

    @Override
    public final ClcObject getContainerObject() {
        return container;
    }

    @Override
    public final void reverse(int mainLength, int newIndex, int[] globalGaps) {
        // The "assembly_reverse" annotation is toggled rather than set, so reversing twice removes
        // it again; subclasses then reverse the children against the reference length and gaps.
        this.index = newIndex;
        sequence.reverseComplement();
        if (sequence.hasAnnotation("assembly_reverse")) {
            sequence.removeAnnotation("assembly_reverse");
        } else {
            sequence.addAnnotation("assembly_reverse", null);
        }
        reverseChildren(mainLength, globalGaps);
    }

    private Sequence asSequence(BasicSequence sequence) {
        if (sequence instanceof Sequence) {
            return (Sequence) sequence;
        }

        // Have a look in the usage cache
        String id = sequence.getId();
        // Without a container, a LeanSequence is looked up in the cache by its local id rather
        // than its id.
        if (container==null && sequence instanceof LeanSequence) {
            id = ((LeanSequence)sequence).getLocalId();
        }
        Sequence replacement = (Sequence) UsageCache.getInstance().getCached(id);
        if (replacement==null) {
            // Couldn't find it - create a new sequence
            replacement = FactoryManager.getInstance().getSequenceFactory().createSequenceReplacement(sequence, (BasicSequenceContainer) container);
        }      
        
        // With a container, the resolved sequence is recorded on the placeholder for later calls.
        if (container!=null) {
            ((ClcObjectPlaceHolder)sequence).setReplacement(replacement);
        }
        
        return replacement;
    }

    @Override
    public final int getMultiMatchCount() {
        return multiMatchCount;
    }

    @Override
    public void setMultiMatchCount(int multiMatchCount) {
        this.multiMatchCount = multiMatchCount;
    }

    @Override
    public final Sequence getSequence() {
        // Every call re-caches the resolved sequence and, once an index is set, tags it with that
        // index.
        Sequence s = asSequence(sequence);
        if (index != Integer.MIN_VALUE) {
            s.addTransientAnnotation("matchIndex", index);
        }
        UsageCache.getInstance().cache(s);
        return s;
    }

    @Override
    public final BasicSequence getBasicSequence() {
        return sequence;
    }

    @Override
    public final boolean hasSequence() {
        // Checks the cache by id only, even for a LeanSequence without a container, which
        // asSequence looks up by local id.
        return sequence instanceof Sequence || UsageCache.getInstance().isCached(sequence.getId());
    }

    public int getStep() {
        return 1;
    }    
    
    @Override
    public final void setSequenceDirect(Sequence sequence) {
        // Unlike setSequence, this stores the read without attaching it to the current container.
        this.sequence = sequence;
    }

    @Override
    public final Sequence getSequenceDirect() {
        return sequence instanceof Sequence ? (Sequence) sequence : null;
    }

    @Override
    public final void setSequence(BasicSequence sequence) {
        this.sequence = sequence;
        if (sequence instanceof Sequence)
            ((Sequence) sequence).setContainerObject(container);
    }    
    
    @Override
    public int getIndelCount() {
        return BasicLocalAlignmentImplTools.getIndelCount(this);
    }

    @Override
    public int getAlignedMismatchCount(BulkByteIterator mainSequenceResidueIterator) {
        return BasicLocalAlignmentImplTools.getAlignedMismatchCount((CompoundLocalAlignment) this, sequence, mainSequenceResidueIterator);
    }
    
    /**
     * Moves each child by the same offset and returns the old start; moving from 100 to 150 shifts
     * children at 100 and 300 to 150 and 350.
     */
    @Override
    public int setMainStartPosition(int startPos) {
        int old = getMainStartPosition();
        int offset = startPos-old;
        int n = getChildLocalAlignmentCount();
        for (int i=0;i<n;i++) {
            MutableLocalAlignment child = getChildLocalAlignment(i);
            int childOld = child.getMainStartPosition();
            child.setMainStartPosition(childOld+offset);
        }
        return old;
    }

    /**
     * These read-level queries all forward to the subclass's single-alignment view, so they treat
     * the children as one continuous alignment.
     */
    @Override
    public IntegerIterator getMainAlternatingResidueGapCountIterator() {
        return getSingleLocalAlignmentView().getMainAlternatingResidueGapCountIterator();
    }

    @Override
    public int getMainIndex(int position) {
        return getSingleLocalAlignmentView().getMainIndex(position);
    }

    @Override
    public boolean[] getMainResidues(int start, int end) {
        return getSingleLocalAlignmentView().getMainResidues(start, end);
    }

    @Override
    public MovableIntegerIterator getMainSequencePositionIterator() {
        return getSingleLocalAlignmentView().getMainSequencePositionIterator();
    }

    @Override
    public void fillMainSequencePositions(int srcOffset, int[] dst, int dstOffset, int count) {
        getSingleLocalAlignmentView().fillMainSequencePositions(srcOffset, dst, dstOffset, count);
    }

    @Override
    public void fillMatchSequencePositions(int srcOffset, int[] dst, int dstOffset, int count) {
        getSingleLocalAlignmentView().fillMatchSequencePositions(srcOffset, dst, dstOffset, count);
    }

    @Override
    public IntegerIterator getMatchAlternatingResidueGapCountIterator() {
        return getSingleLocalAlignmentView().getMatchAlternatingResidueGapCountIterator();
    }

    @Override
    public int getMatchIndex(int position) {
        return getSingleLocalAlignmentView().getMatchIndex(position);
    }

    @Override
    public int getMatchLength() {
        return getSingleLocalAlignmentView().getMatchLength();
    }

    @Override
    public boolean[] getMatchResidues(int start, int end) {
        return getSingleLocalAlignmentView().getMatchResidues(start, end);
    }

    @Override
    public MovableIntegerIterator getMatchSequencePositionIterator() {
        return getSingleLocalAlignmentView().getMatchSequencePositionIterator();
    }

    @Override
    public int getMainResidueCount() {
        return getSingleLocalAlignmentView().getMainResidueCount();
    }

    @Override
    public int getMatchResidueCount() {
        return getSingleLocalAlignmentView().getMatchResidueCount();
    }

    /**
     * This alignment is its own root.
     */
    @Override
    public ScatteredLocalAlignment getRootLocalAlignment() {
        return this;
    }
    
}
