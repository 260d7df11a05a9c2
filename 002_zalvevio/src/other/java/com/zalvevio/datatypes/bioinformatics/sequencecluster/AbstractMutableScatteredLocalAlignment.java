/*
 * Base for a mutable scattered local alignment bound to one sequence. That sequence is either a
 * full Sequence or a lighter BasicSequence, which is resolved on demand through UsageCache or the
 * sequence factory. Identity in equals, hashCode and getId comes from the sequence id, while
 * sameContentsAs compares the multi-match count, the sequence and subclass contents. Position and
 * residue queries go to a single view the subclass supplies, and setMainStartPosition and reverse
 * act through the children. The transient container and index are pushed to the sequence: the
 * container when it is set, and the index as a "matchIndex" annotation on each getSequence call.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectReplacer;
import com.zalvevio.datatypes.bioinformatics.sequence.LeanSequence;

import java.util.Collections;
import java.util.List;

abstract class AbstractMutableScatteredLocalAlignment implements MutableScatteredLocalAlignment {
    /**
     * Either a full Sequence or a basic placeholder. Many methods branch on which one it is, and a
     * null here makes getId and hashCode throw.
     */
    BasicSequence sequence;

    /**
     * A null container changes how asSequence looks up a LeanSequence and leaves factory-made
     * replacements without a container.
     */
    transient ClcObject container;

    /**
     * Integer.MIN_VALUE marks the index as unset, and getSequence then skips the matchIndex
     * annotation.
     */
    transient int index = Integer.MIN_VALUE; // The index of this localalignment in a list
    int multiMatchCount;

    /**
     * reverse calls this last and passes its own length argument as mainSequenceStart.
     */
    abstract protected void reverseChildren(int mainSequenceStart, int[] indices);

    /**
     * Leaves sequence null and multiMatchCount 0, so a sequence must be set before any id-based
     * method is called.
     */
    AbstractMutableScatteredLocalAlignment() {
    }

    AbstractMutableScatteredLocalAlignment(BasicSequence sequence, int multiMatchCount) {
        this.sequence = sequence;
        this.multiMatchCount = multiMatchCount;
    }

    protected abstract MutablePositionedLocalAlignment getSingleLocalAlignmentView();

    /**
     * Called by sameContentsAs only after the runtime class, multi-match count and sequence all
     * match, so the argument always has this object's class.
     */
    protected abstract boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment other);

    @Override
    public final boolean sameContentsAs(Object that) {
        if (this == that) {
            return true;
        } else if (that == null) {
            return false;
        } else if (getClass() != that.getClass()) {
            return false;
        } else {
            AbstractMutableScatteredLocalAlignment other = (AbstractMutableScatteredLocalAlignment) that;
            if (multiMatchCount != other.multiMatchCount) {
                return false;
            } else if (!hasSequence() && !other.hasSequence()) {
                if (!sequence.sameContentsAs(other.sequence)) {
                    return false;
                }
            } else if (!getSequence().sameContentsAs(other.getSequence())) {
                return false;
            }
            return sameContentsAsInner(other);
        }
    }

    @Override
    public final void setReplacement(ClcObject replacement) {
        // Placeholder hooks: this and setReplaceInfo and updateId act only when the sequence is a
        // ClcObjectPlaceHolder and do nothing for a full Sequence.
        if (this.sequence instanceof ClcObjectPlaceHolder) {
            ((ClcObjectPlaceHolder) this.sequence).setReplacement(replacement);
        }
    }

    @Override
    public final void setReplaceInfo(ClcObjectReplacer replacer, int index) {
        if (this.sequence instanceof ClcObjectPlaceHolder) {
            ((ClcObjectPlaceHolder) sequence).setReplaceInfo(replacer, index);
        }
    }

    @Override
    public final String getId() {
        return this.sequence.getId();
    }

    public String getLocalId() {
        return this.sequence.getLocalId();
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
    public final void updateId() {
        if (this.sequence instanceof ClcObjectPlaceHolder) {
            ((ClcObjectPlaceHolder) sequence).updateId();
        }
    }

    @Override
    public boolean hasFlag(AlignmentFlag flag) {
        return getFlags().contains(flag);
    }

    /**
     * Hash and equality use only the sequence id, so they agree with each other.
     */
    @Override
    public final int hashCode() {
        return getId().hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The instanceof test lets two different subclasses with the same sequence id be equal,
        // even though sameContentsAs would reject them for having different classes.
        if (!(o instanceof AbstractMutableScatteredLocalAlignment)) {
            return false;
        }

        AbstractMutableScatteredLocalAlignment ma = (AbstractMutableScatteredLocalAlignment) o;
        return getId().equals(ma.getId());
    }

    public final List<ClcObject> getContainedObjects() {
        // Only a full Sequence counts as contained. A placeholder gives an empty list, and nothing
        // is resolved for it.
        if (this.sequence instanceof Sequence) {
            return Collections.<ClcObject>singletonList((Sequence) this.sequence);
        } else {
            return Collections.<ClcObject>emptyList();
        }
    }

    public final ClcObject getContainedObjectById(String id) {
        // A matching id resolves the sequence through asSequence, which may create it and cache
        // it. Any other id gives null.
        if (sequence.getId().equals(id)) {
            return asSequence(sequence);
        } else {
            return null;
        }
    }

    @Override
    public final void setContainerObject(ClcObject newContainer) {
        setContainerObject(newContainer, true);
    }

    /**
     * Same as setContainerObject, except that setForSequence is false, so a full sequence is
     * updated through its object holder.
     */
    public void reestablishContainerObject(ClcObject newContainer) {
        setContainerObject(newContainer, false);
    }

    @Override
    public final void setContainerObject(ClcObject newContainer, boolean setForSequence) {
        // Setting the same container again returns at once and does not push it down to the
        // sequence again.
        if (newContainer == container) {
            return;
        }

        container = newContainer;
        if (sequence instanceof Sequence) {
            // When true, the sequence sets its own container. When false, the change goes through
            // the sequence's object holder, which is also given false.
            if (setForSequence) {
                ((Sequence) sequence).setContainerObject(newContainer);
            } else {
                ((Sequence) sequence).getObjectHolder().setContainerObject(newContainer, (Sequence) sequence, setForSequence);
            }
        } else if (newContainer == null) {
            // Clearing the container of a placeholder also detaches any resolved copy cached under
            // its id.
            Sequence cached = (Sequence) UsageCache.getInstance().getCached(sequence.getId());
            if (cached != null) {
                cached.setContainerObject(null);
            }
        }
    }

    @Override
    public final ClcObject getContainerObject() {
        return container;
    }

    /**
     * Reverses alignment of this match.
     *
     * @param length         passed on to reverseChildren
     * @param indexInSubject index of this local alignment in its list
     * @param indices        passed on to reverseChildren
     */
    @Override
    public final void reverse(int length, int indexInSubject, int[] indices) {
        // The index is stored before the children are reversed, so reverseChildren sees the new
        // position. The "assembly_reverse" annotation is toggled, so reversing twice restores both
        // the sequence and its annotation.
        index = indexInSubject; // Set the index of this local alignment in the list
        sequence.reverseComplement();
        if (sequence.hasAnnotation("assembly_reverse")) {
            sequence.removeAnnotation("assembly_reverse");
        } else {
            sequence.addAnnotation("assembly_reverse", null);
        }
        reverseChildren(length, indices);
    }

    /**
     * A full Sequence is returned as is. Otherwise the cache is checked first, and if that misses
     * the factory builds a replacement for the current container. Without a container a
     * LeanSequence is looked up by its local id. With a container, the object must be a
     * ClcObjectPlaceHolder, or the cast throws.
     */
    private Sequence asSequence(BasicSequence obj) {
        if (obj instanceof Sequence) {
            return (Sequence) obj;
        }
        String id = obj.getId();
        if (container == null && obj instanceof LeanSequence) {
            id = ((LeanSequence) obj).getLocalId();
        }
        Sequence candidate = (Sequence) UsageCache.getInstance().getCached(id);
        if (candidate == null) {
            candidate = FactoryManager.getInstance().getSequenceFactory().createSequenceReplacement(obj,
                    (BasicSequenceContainer) container);
        }
        if (container != null) {
            ((ClcObjectPlaceHolder) obj).setReplacement(candidate);
        }
        return candidate;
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
        Sequence result = asSequence(sequence);
        // The matchIndex annotation is added on every call once the index is set. Caching the
        // result lets hasSequence report it as resolved.
        if (index != Integer.MIN_VALUE) {
            result.addTransientAnnotation("matchIndex", index);
        }
        UsageCache.getInstance().cache(result);
        return result;
    }

    @Override
    public final BasicSequence getBasicSequence() {
        return this.sequence;
    }

    @Override
    public final boolean hasSequence() {
        // Answers without resolving anything: true if the sequence is full or its id is already in
        // UsageCache.
        return this.sequence instanceof Sequence || UsageCache.getInstance().isCached(sequence.getId());
    }

    /**
     * Not final, so subclasses may return a different step.
     */
    public int getStep() {
        return 1;
    }

    @Override
    public final void setSequenceDirect(Sequence sequence) {
        // Unlike setSequence, this does not pass the current container to the new sequence.
        this.sequence = sequence;
    }

    @Override
    public final Sequence getSequenceDirect() {
        return (sequence instanceof Sequence ? (Sequence) sequence : null);
    }

    @Override
    public final void setSequence(BasicSequence sequence) {
        this.sequence = sequence;
        // A new full Sequence gets this alignment's container at once, and a placeholder gets it
        // later through asSequence.
        if (sequence instanceof Sequence) {
            ((Sequence) sequence).setContainerObject(container);
        }
    }

    public int getIndelCount() {
        return AlignmentStatistics.countIndels(this);
    }

    public int getAlignedMismatchCount(BulkByteIterator querySequenceIterator) {
        // The cast requires the concrete subclass to be a CompoundLocalAlignment. The raw,
        // unresolved sequence is passed on.
        return AlignmentStatistics.countAlignedMismatches((CompoundLocalAlignment) this, sequence, querySequenceIterator);
    }

    @Override
    public int setMainStartPosition(int mainStartPosition) {
        // Moves each child by the difference and returns the old start. With an old start of 10
        // and a new start of 25, a child at 40 moves to 55, and the method returns 10.
        int oldMainStartPosition = getMainStartPosition();
        int step = mainStartPosition - oldMainStartPosition;
        MutablePositionedLocalAlignment child;
        for (int i = 0, c = getChildLocalAlignmentCount(); i < c; ++i) {
            child = getChildLocalAlignment(i);
            child.setMainStartPosition(child.getMainStartPosition() + step);
        }
        return oldMainStartPosition;
    }

    /**
     * This and the following position, residue and length queries all go to
     * getSingleLocalAlignmentView, so they follow whatever view the subclass builds.
     */
    @Override
    public IntegerIterator getMainAlternatingResidueGapCountIterator() {
        return getSingleLocalAlignmentView().getMainAlternatingResidueGapCountIterator();
    }

    @Override
    public int getMainIndex(int mainSequencePos) {
        return getSingleLocalAlignmentView().getMainIndex(mainSequencePos);
    }

    @Override
    public boolean[] getMainResidues(int mainSequenceStartPosition, int mainSequenceEndPosition) {
        return getSingleLocalAlignmentView().getMainResidues(mainSequenceStartPosition, mainSequenceEndPosition);
    }

    @Override
    public MovableIntegerIterator getMainSequencePositionIterator() {
        return getSingleLocalAlignmentView().getMainSequencePositionIterator();
    }

    @Override
    public void fillMainSequencePositions(
            int mainSequencePosition,
            int[] positions,
            int startIndex,
            int endIndex)
    {
        getSingleLocalAlignmentView().fillMainSequencePositions(mainSequencePosition, positions, startIndex, endIndex);
    }

    @Override
    public void fillMatchSequencePositions(
            int matchSequencePosition,
            int[] positions,
            int startIndex,
            int endIndex)
    {
        getSingleLocalAlignmentView().fillMatchSequencePositions(
                matchSequencePosition,
                positions,
                startIndex,
                endIndex);
    }

    @Override
    public IntegerIterator getMatchAlternatingResidueGapCountIterator() {
        return getSingleLocalAlignmentView().getMatchAlternatingResidueGapCountIterator();
    }

    @Override
    public int getMatchIndex(int matchSequencePos) {
        return getSingleLocalAlignmentView().getMatchIndex(matchSequencePos);
    }

    @Override
    public int getMatchLength() {
        return getSingleLocalAlignmentView().getMatchLength();
    }

    @Override
    public boolean[] getMatchResidues(int matchSequenceStartPosition, int matchSequenceEndPosition) {
        return getSingleLocalAlignmentView().getMatchResidues(matchSequenceStartPosition, matchSequenceEndPosition);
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
     * The scattered alignment is the root of its own tree of children.
     */
    @Override
    public ScatteredLocalAlignment getRootLocalAlignment() {
        return this;
    }
}
