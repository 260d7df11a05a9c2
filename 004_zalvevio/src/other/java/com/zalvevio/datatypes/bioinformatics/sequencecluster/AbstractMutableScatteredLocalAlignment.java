/*
 * Base for a mutable scattered local alignment that holds one read sequence, which may be a light
 * placeholder, plus a multi-match count, and hands per-position queries to a single child
 * alignment view that subclasses supply. getSequence turns the stored sequence into a full
 * Sequence through the usage cache or the sequence factory, tags it with the match index and
 * caches it. Container links are passed down to the full sequence when one is held. Equality and
 * hashing use only the sequence id, while sameContentsAs also compares the class, the multi-match
 * count, the sequence contents and the subclass contents.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectReplacer;
import com.zalvevio.datatypes.bioinformatics.sequence.LeanSequence;

import java.util.Collections;
import java.util.List;

abstract class AbstractMutableScatteredLocalAlignment implements MutableScatteredLocalAlignment
{
	/**
	 * Set through setContainerObject; asSequence uses it to choose the id for the cache lookup and
	 * to decide whether the placeholder gets its replacement.
	 */
	transient ClcObject container;
	/**
	 * Integer.MIN_VALUE means no index has been set, and getSequence then skips the matchIndex
	 * annotation.
	 */
	transient int index = Integer.MIN_VALUE;
	BasicSequence sequence;
	int multiMatchCount;
	AbstractMutableScatteredLocalAlignment(){}
	
	AbstractMutableScatteredLocalAlignment(BasicSequence sequence, int multiMatchCount)
	{
		this.sequence = sequence;
		this.multiMatchCount = multiMatchCount;
	}

	protected abstract void reverseChildren(int totalLength, int [] mapNew2Old);
	protected abstract ChildLocalAlignment getSingleLocalAlignmentView();
	
	public final boolean sameContentsAs(Object o)
	{
		if(this == o) return true;
		if(o == null) return false;
		if(getClass() != o.getClass()) return false;
		AbstractMutableScatteredLocalAlignment rhs = (AbstractMutableScatteredLocalAlignment)o;
		if(multiMatchCount != rhs.multiMatchCount) return false;
		// When neither side has a full or cached sequence, the raw sequences are compared, so
		// nothing is resolved; otherwise getSequence is called on both, which may create full
		// sequences and put them in the usage cache.
		if(!hasSequence() && !rhs.hasSequence())
		{
			if(!sequence.sameContentsAs(rhs.sequence))
			{
				return false;
			}
		}
		else
			if(!getSequence().sameContentsAs(rhs.getSequence())) return false;
		return sameContentsAsInner((AbstractMutableScatteredLocalAlignment)o);
	}
	
	protected abstract boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment rhs);

	/**
	 * Does nothing unless the stored sequence is a ClcObjectPlaceHolder; setReplaceInfo and
	 * updateId follow the same rule.
	 */
	public final void setReplacement (ClcObject replacement)
	{
		if (sequence instanceof ClcObjectPlaceHolder)
		{
			((ClcObjectPlaceHolder)sequence).setReplacement(replacement);
		}
	}

	public final void setReplaceInfo (ClcObjectReplacer replaceMe, int idxInReplacer)
	{
		if(sequence instanceof ClcObjectPlaceHolder)
		{
			((ClcObjectPlaceHolder)sequence).setReplaceInfo(
			
				replaceMe, idxInReplacer);
		}
	}

	public final String getId()
	{
		return sequence.getId();
	}

	public String getLocalId()
	{
		return sequence.getLocalId();
	}

	public void setIndex(int i)
	{
		index = i;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public MutableScatteredLocalAlignment withRealigned(BasicLocalAlignment[] realigned_)
	{
		return LocalAlignmentRebuilder.replaceChildAlignments(this, realigned_);
	}

	public final void updateId()
	{
		if(sequence instanceof ClcObjectPlaceHolder)
		{
			((ClcObjectPlaceHolder) sequence).updateId();
		}
	}


	public boolean hasFlag(AlignmentFlag flag)
	{
		return getFlags().contains(flag);
	}
	/**
	 * Uses the sequence id alone, to match equals, so two alignments of different subclasses with
	 * the same sequence id are equal here even though sameContentsAs would return false for them.
	 */
	public final int hashCode()
	{
		return getId().hashCode();
	}
	public final boolean equals(Object obj)
	{
		if (obj==this) return true;
		if (!(obj instanceof AbstractMutableScatteredLocalAlignment)) return false;
		AbstractMutableScatteredLocalAlignment other = (AbstractMutableScatteredLocalAlignment)obj;
		return getId().equals(other.getId());
	}
	public final List<ClcObject> getContainedObjects()
	{
		if (sequence instanceof Sequence)
		{
			return Collections.<ClcObject>singletonList((Sequence)sequence);
		}
		return Collections.<ClcObject>emptyList();
	}
	/**
	 * The returned object may be a replacement that asSequence has just created and cached, not
	 * the stored instance.
	 */
	public final ClcObject getContainedObjectById(String id)
	{
		if (sequence.getId().equals(id))return asSequence(sequence);
		return null;
	}
	public final void setContainerObject(ClcObject containerMe)
	{
		setContainerObject(containerMe, true);
	}
	public void reestablishContainerObject(ClcObject containerMe)
	{
		setContainerObject(containerMe, false);
	}
	/**
	 * With cacheAgode true the full sequence gets the container directly; with false it goes
	 * through the sequence's object holder with a false flag.
	 */
	public final void setContainerObject(ClcObject containerMe, boolean cacheAgode)
	{
		// Passing the container that is already set returns at once, so nothing is passed down to
		// the sequence a second time.
		if (containerMe==container)return;
		container = containerMe;
		if(sequence instanceof Sequence)
		{
			if(cacheAgode)
			{
				((Sequence)sequence).setContainerObject(containerMe);
			}
			else
			{
				((Sequence)sequence).getObjectHolder().setContainerObject(containerMe, (Sequence)sequence, false);
			}

			return;
		}
		else if(containerMe == null)
		{
			Sequence cached = (Sequence) UsageCache.getInstance().getCached(sequence.getId());
			if(cached != null)
			{
				cached.setContainerObject(null);
			}
		}
	}
	public final ClcObject getContainerObject()
	{
		return container;
	}
	
	/**
	 * Sets the index to countMapping, reverse-complements the sequence and then reverses the
	 * children.
	 */
	public final void reverse(int totalLength, int countMapping, int[] mapNew2Old)
	{
		index = countMapping;
		sequence.reverseComplement();
		// The assembly_reverse annotation is toggled, so reversing twice leaves it as it was
		// before.
		if(sequence.hasAnnotation("assembly_reverse"))
		{
			sequence.removeAnnotation("assembly_reverse");
		}
		else
		{
			sequence.addAnnotation("assembly_reverse", null);
		}
		reverseChildren(totalLength, mapNew2Old);
	}
	
	/**
	 * A full Sequence is returned as is; otherwise the cache is searched by id, or by local id for
	 * a LeanSequence when there is no container, and on a miss the factory creates a replacement.
	 */
	private Sequence asSequence(BasicSequence basic)
	{
		if (basic instanceof Sequence)
		{
			return (Sequence)basic;
		}

		String id = basic.getId();
		if(container==null && basic instanceof LeanSequence) id = ((LeanSequence)basic).getLocalId();

		Sequence alsoCreated = (Sequence)UsageCache.getInstance().getCached(id);
		if(alsoCreated == null)
		{
			alsoCreated = FactoryManager.getInstance().getSequenceFactory().

				createSequenceReplacement(basic, (BasicSequenceContainer)container);
		}
		// With a container set, the basic sequence must be a ClcObjectPlaceHolder, since it is
		// cast and given the resolved replacement.
		if(container != null)
		{
			((ClcObjectPlaceHolder)basic).setReplacement(alsoCreated);
		}
		return alsoCreated;
	}
	
	public final int getMultiMatchCount()
	{
		return multiMatchCount;
	}
	public void setMultiMatchCount(int mmCount)
	{
		this.multiMatchCount = mmCount;
	}
	
	/**
	 * Caching the result makes hasSequence return true afterwards for a sequence that was only a
	 * placeholder.
	 */
	public final Sequence getSequence()
	{
		Sequence seq = asSequence(sequence);
		if(index != Integer.MIN_VALUE)
		{
			seq.addTransientAnnotation("matchIndex", index);
		}
		UsageCache.getInstance().cache(seq);
		return seq;
	}
	
	public final BasicSequence getBasicSequence()
	{
		return sequence;
	}

	public final boolean hasSequence()
	{
		return sequence instanceof Sequence || UsageCache.getInstance().isCached(sequence.getId());
	}
	
	/**
	 * Always 1 for this base class.
	 */
	public int getStep()
	{
		return 1;
	}
	
	/**
	 * Unlike setSequence, this does not pass the current container to the new sequence.
	 */
	public final void setSequenceDirect(Sequence realSequence)
	{
		this.sequence = realSequence;
	}
	public final Sequence getSequenceDirect()
	{
		return sequence instanceof Sequence ? (Sequence)sequence : null;
	}
	public final void setSequence(BasicSequence seq)
	{
		sequence = seq;
		if(sequence instanceof Sequence) ((Sequence)sequence).setContainerObject(container);
	}
	
	public int getIndelCount()
	{
		return GapCountFormatter.countIndels(this);
	}
	
	public int getAlignedMismatchCount(BulkByteIterator seqResidues)
	{
		return GapCountFormatter.countAlignedMismatches((CompoundLocalAlignment)this, sequence, seqResidues);
	}
	
	/**
	 * Moves every child by the same offset; for example, with a main start of 100 and newv 120 the
	 * diff is 20, so a child starting at 150 moves to 170, and 100 is returned.
	 */
	public int setMainStartPosition(int newv)
	{
		int oldv = getMainStartPosition();
		int diff = newv - oldv;
		int n = getChildLocalAlignmentCount();
		for(int i = 0; i < n; i++)
		{
			ChildLocalAlignment chi = getChildLocalAlignment(i);
			int oldChiStart = chi.getMainStartPosition();
			int chiDiff = oldChiStart + diff;
			chi.setMainStartPosition(chiDiff);
		}
		return oldv;
	}
	
	/**
	 * This and the position and residue methods below each fetch the subclass's single view again
	 * on every call and forward to it.
	 */
	public IntegerIterator getMainAlternatingResidueGapCountIterator()
	{
		return getSingleLocalAlignmentView().getMainAlternatingResidueGapCountIterator();
	}
	public int getMainIndex(int i)
	{
		return getSingleLocalAlignmentView().getMainIndex(i);
	}
	public boolean[] getMainResidues(int i, int j)
	{
		return getSingleLocalAlignmentView().getMainResidues(i, j);
	}
	public MovableIntegerIterator getMainSequencePositionIterator()
	{
		return getSingleLocalAlignmentView().getMainSequencePositionIterator();
	}
	public void fillMainSequencePositions(int i, int[] a, int j, int k)
	{
		getSingleLocalAlignmentView().fillMainSequencePositions(i, a, j, k);
	}
	public void fillMatchSequencePositions(int i, int[] a, int j, int k)
	{
		getSingleLocalAlignmentView().fillMatchSequencePositions(i, a, j, k);
	}
	
	public IntegerIterator getMatchAlternatingResidueGapCountIterator()
	{
		return getSingleLocalAlignmentView().getMatchAlternatingResidueGapCountIterator();
	}
	public int getMatchIndex(int i)
	{
		return getSingleLocalAlignmentView().getMatchIndex(i);
	}
	public int getMatchLength()
	{
		return getSingleLocalAlignmentView().getMatchLength();
	}
	public boolean[] getMatchResidues(int i, int j)
	{
		return getSingleLocalAlignmentView().getMatchResidues(i, j);
	}
	public MovableIntegerIterator getMatchSequencePositionIterator()
	{
		return getSingleLocalAlignmentView().getMatchSequencePositionIterator();
	}

	public int getMainResidueCount()
	{ 
		return getSingleLocalAlignmentView().getMainResidueCount();
	}
	
	public int getMatchResidueCount()
	{
		return getSingleLocalAlignmentView().getMatchResidueCount();
	}
	/**
	 * A scattered alignment is its own root.
	 */
	public ScatteredLocalAlignment getRootLocalAlignment()
	{
		return this;
	}
	
}
