/*
 * Adapts a MatchList and a GlobalAlignment into a MultiIndexer that maps between alignment columns
 * and positions within each match. Each match is addressed by an IndexSequenceLocator whose index
 * is its place in the match list, and a null locator stands for one past the last match. Most
 * coordinate queries turn the locator into that index and delegate to the GlobalAlignment, always
 * passing the includeEnds flag fixed at construction. Column queries instead build a one-column
 * MatchIntersection and walk its children. Parts flagged HEAD or TAIL are clipped or shifted by
 * the alignment length cached in the constructor.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultAlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SimpleAlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final
public class MatchListIndexer
implements MultiIndexer
{
    public 
    MatchListIndexer
    (final MatchList matchList, final boolean includeEnds)
    {
	// Uses the match list's own global alignment, so this form and getConcurrentInstance agree on
	// coordinates.
	this(matchList, matchList.getGlobalAlignment(), includeEnds);
    }

    public
    MatchListIndexer
    (final MatchList matchList, final GlobalAlignment globalAlignment, final boolean includeEnds)
    {
	this.matchList = matchList;
	this.isCircular = matchList.isCircular();
	this.matches = matchList.getMatches();
	this.globalAlignment = globalAlignment;
	// Cached once for the bounds check in getAlignmentColumn and for HEAD/TAIL wrapping; getLength
	// instead asks the alignment again on each call.
	this.length = globalAlignment.getLength(includeEnds);
	// When false, getAlignmentPosition throws, and knowsAlignmentPositions reports the same answer
	// for every locator.
	this.knowsAlignmentPositions = !(this.globalAlignment instanceof DefaultSequenceClusterGlobalAlignment);
	this.includeEnds = includeEnds;
    }

    public
    GlobalAlignment
    getGlobalAlignment()
    {
	return globalAlignment;
    }

    public MatchListIndexer
    getConcurrentInstance()
    {
	// Built from the match list alone, so the copy uses matchList.getGlobalAlignment() even if
	// this instance was given a different alignment.
	return new MatchListIndexer(this.matchList, this.includeEnds);
    }
    
    public Iterator<AlignmentColumnEntry>
    getAlignmentColumn(final int alignmentPosition)
    {
	// Rejects positions outside [0, length), where length depends on includeEnds.
	IndexOutOfBoundsExceptions.checkIndex(alignmentPosition, length);
	// The half-open range [p, p + 1) selects exactly the single column p.
	final MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forMatchList(matchList, globalAlignment), alignmentPosition, alignmentPosition + 1);
	final UnalignedEnds ends = includeEnds? UnalignedEnds.INCLUDE: UnalignedEnds.EXCLUDE;
	return new Iterator<AlignmentColumnEntry>()
	    {
		// Primed by moving to the first child; afterwards it tells whether the intersection sits
		// on a child not yet returned.
		private
		boolean hasNext = intersection.findChild(ends);

		public boolean
		hasNext()
		{
		    return hasNext;
		}

		public AlignmentColumnEntry
		next()
		{
		    if (!hasNext) throw new NoSuchElementException();
		    AlignmentColumnEntry result;
		    final SequenceLocator locator = intersection.currentMatchLocator();
		    // A match with several children can put more than one child in the same column, so
		    // their positions are gathered into one entry.
		    if (intersection.currentMatchChildCount() != 1)
		    {
			IntegerList seqPositions = IntegerCollections.mutableListOf();
			// Consecutive children with the same locator are merged; for example two children of
			// one match at sequence positions 10 and 40 give one entry holding {10, 40}. The loop
			// stops on the first child of another match and leaves the intersection there for the
			// next call.
			do
			{
			    seqPositions.add(intersection.currentChildSequencePos(ends, alignmentPosition));
			    hasNext = intersection.findChild(ends);
			}
			while (hasNext && locator.equals(intersection.currentMatchLocator()));
			result = new DefaultAlignmentColumnEntry(alignmentPosition, locator, seqPositions.toArray());
		    }
		    else
		    {
			// The position is read before advancing, because findChild moves the intersection off
			// the current child.
			result = new SimpleAlignmentColumnEntry(alignmentPosition, locator, intersection.currentChildSequencePos(ends, alignmentPosition));
			hasNext = intersection.findChild(ends);
		    }
		    return result;
		}
		
		public void
		remove()
		{
		    throw new UnsupportedOperationException();
		}
	    };
    }

    public int
    getAlignmentPosition(final SequenceLocator locator, final int sequencePosition, final boolean isFirst)
    {
	if (!knowsAlignmentPositions) throw new UnsupportedOperationException();
	// The locator becomes a match index, so the alignment answers by position in the match list.
	return globalAlignment.getAlignmentPositionMatch(includeEnds, indexOf(locator), sequencePosition, isFirst);
    }

    public Alphabet
    getAlphabet()
    {
	// Takes the alphabet of the first match; with an empty match list, List.get(0) throws
	// IndexOutOfBoundsException.
	return matches.get(0).getBasicSequence().getAlphabet();
    }
    
    public BasicSequence
    getBasicSequence(final SequenceLocator locator)
    {
	return matches.get(indexOf(locator)).getBasicSequence();
    }

    public int 
    getLength()
    {
	return globalAlignment.getLength(includeEnds);
    }
    
    public MatchList
    getObject()
    {
	return matchList;
    }
    
    public BasicIndexer
    getMainIndexer()
    {
	// The indexer has no special sequences, which is also why getMainLocator returns null and
	// getSequenceCount ignores includeSpecial.
	throw new IllegalStateException("This indexer does not have any special sequences");
    }
    
    public SequenceLocator 
    getMainLocator()
    {
	return null;
    }
    
    public Region
    getSelection(final SequenceLocator locator)
    {
	// The selection is held in sequence coordinates; when there is none, null is returned without
	// converting.
	final Region sequenceRegion = getSequence(locator).getSelection().getRegion();
	if (sequenceRegion == null) return null;
	// A single-sequence view of this indexer supplies the mapping from sequence to alignment
	// coordinates.
	return RegionTools.convertToAlignmentCoordinates(sequenceRegion, new DefaultSingleIndexer(this, locator));
    }

    public Sequence
    getSequence(final SequenceLocator locator)
    {
	return matches.get(indexOf(locator)).getSequence();
    }
    
    public int 
    getSequenceChildCount(final SequenceLocator locator)
    {
	return globalAlignment.getMatchChildCount(indexOf(locator));
    }

    public int
    getSequenceChildSeparator(final SequenceLocator locator, final int childIndex)
    {
	// Child 0 never reaches the match, so the first separator is 0 whatever the match stores.
	if (childIndex == 0) return 0; // Convenient special case
	return matches.get(indexOf(locator)).getChildLocalAlignmentSeparator(childIndex);
    }

    public int
    getSequenceChildIndex(final SequenceLocator locator, final int sequencePosition)
    {
	return matches.get(indexOf(locator)).getChildLocalAlignmentIndex(sequencePosition);
    }
    
    public int
    getSequenceCount(final boolean includeSpecial, final boolean includeRegular)
    {
	// Only regular sequences exist, so includeSpecial has no effect.
	return includeRegular? matches.size(): 0;
    }
    
    public int
    getSequenceEnd(final SequenceLocator locator)
    {
	return globalAlignment.getMatchEnd(includeEnds, indexOf(locator));
    }
    
    public int
    getSequenceEnd(final SequenceLocator locator, final int childIndex)
    {
	return globalAlignment.getMatchEnd(includeEnds, indexOf(locator), childIndex);
    }
    
    public int
    getSequenceEnd(final SequencePart part)
    {
	final int end;
	if (part.isChild()) 
	{
	    end = globalAlignment.getMatchEnd(includeEnds, indexOf(part.locator()), part.childIndex());
	}
	else
	{
	    end = globalAlignment.getMatchEnd(includeEnds, indexOf(part.locator()));
	}
	// With length 100 and an end of 130, HEAD clips to 100 while TAIL gives 30, the part that runs
	// past the end.
	switch (part.wrap())
	{
	case NO:
	    return end;
	case HEAD:
	    return Math.min(end, length);
	case TAIL:
	    return end - length;
	default:
	    throw new AssertionError();
	}
    }

    public SequenceLocator
    getSequenceLocator(final BasicSequence sequence)
    {
	// A result of -1 means the sequence's id is not in the match list.
	final int matchIndex = matchList.getMatchNumber(sequence.getId());
	if (matchIndex == -1) throw new IllegalArgumentException("unknown sequence " + sequence);
	return IndexSequenceLocator.valueOf(matchIndex);
    }

    public Iterator<SequenceLocator>
    getSequenceLocators(final boolean includeSpecial, final boolean includeRegular)
    {
	final int start = 0;
	// Excluding regular sequences gives end 0, so the iterator is empty.
	final int end = includeRegular? matches.size(): 0;
	return getSequenceLocators(start, end);
    }

    public Iterator<SequenceLocator>
    getSequenceLocators(final SequenceLocator startLocator, final SequenceLocator endLocator)
    {
	// A null end locator maps to matches.size(), so iteration runs through the last match.
	final int start = indexOf(startLocator);
	final int end = indexOf(endLocator);
	return getSequenceLocators(start, end);
    }
    
    // A null locator stands for the position just past the last match
    private int
    indexOf(final SequenceLocator locator)
    {
	if (locator == null) return matches.size();
	// Locators must be IndexSequenceLocator instances; any other kind fails the cast with
	// ClassCastException.
	return ((IndexSequenceLocator)locator).getIndex();
    }
    
    private SequenceLocator
    locatorFor(final int index)
    {
	// Inverse of indexOf: the index one past the last match maps back to null.
	if (index == matches.size()) return null;
	return IndexSequenceLocator.valueOf(index);
    }

    final
    private
    Iterator<SequenceLocator>
    getSequenceLocators(final int start, final int end)
    {
	// Equal start and end give an empty iterator; only a reversed range is rejected.
	if (end < start) throw new IllegalArgumentException("end less than start");
	return new Iterator<SequenceLocator>()
	    {
		private int index = start;
		
		public boolean
		hasNext()
		{
		    return index < end;
		}
		
		public SequenceLocator
		next()
		{
		    if (index == end) throw new NoSuchElementException();
		    return locatorFor(index++);
		}
		
		public void
		remove()
		{
		    throw new UnsupportedOperationException();
		}
	    };
    }

    public int
    getSequencePosition(final SequencePart part, final int alignmentPosition)
    {
	switch (part.wrap())
	    {
	    // For NO and HEAD the column is passed unchanged; part.childIndex() is used even when the
	    // part is not a child.
	    case NO: case HEAD:
		return globalAlignment.getMatchPosition(includeEnds, indexOf(part.locator()), part.childIndex(), alignmentPosition);
	    case TAIL:
		// TAIL columns are shifted forward by the length, so with length 100 column 5 is looked up
		// as 105.
		return globalAlignment.getMatchPosition(includeEnds, indexOf(part.locator()), part.childIndex(), alignmentPosition + length);
	    default:
		throw new AssertionError();
	    }
    }

    public int 
    getSequencePosition(final SequenceLocator locator, final int childIndex, final int alignmentPosition)
    {
	return globalAlignment.getMatchPosition(includeEnds, indexOf(locator), childIndex, alignmentPosition);
    }

    public int
    getSequenceStart(final SequenceLocator locator)
    {
	return globalAlignment.getMatchStart(includeEnds, indexOf(locator));
    }

    public int
    getSequenceStart(final SequenceLocator locator, final int childIndex)
    {
	return globalAlignment.getMatchStart(includeEnds, indexOf(locator), childIndex);
    }

    public int
    getSequenceStart(final SequencePart part)
    {
	final int start;
	if (part.isChild()) 
	{
	    start = globalAlignment.getMatchStart(includeEnds, indexOf(part.locator()), part.childIndex());
	}
	else
	{
	    start = globalAlignment.getMatchStart(includeEnds, indexOf(part.locator()));
	}
	// Mirrors getSequenceEnd: with length 100, a TAIL part starting at 130 starts at 30, and one
	// starting at 90 is clamped to 0.
	switch (part.wrap())
	{
	case NO:
	case HEAD:
	    return start;
	case TAIL:
	    return Math.max(0, start - length);
	default:
	    throw new AssertionError();
	}
    }
    
    public int
    getStep(final SequenceLocator locator)
    {
	final ScatteredLocalAlignment sla = matches.get(indexOf(locator));
	// Only LocalAlignment matches carry a step; any other ScatteredLocalAlignment counts as step
	// 1.
	if (sla instanceof LocalAlignment)
	{
	    return ((LocalAlignment)sla).getStep();
	}
	return 1;
    }
    
    public int
    getMinimumChildDistance(final SequenceLocator locator)
    {
	return globalAlignment.getMinimumChildDistance(includeEnds, indexOf(locator));
    }

    public boolean
    isCovering(final SequenceLocator locator, final int alignmentPosition)
    {
	return isCovering(SequencePart.valueOf(locator), alignmentPosition);
    }

    public boolean
    isCovering(final SequenceLocator locator, final int childIndex, final int alignmentPosition)
    {
	return isCovering(SequencePart.valueOf(locator, childIndex), alignmentPosition);
    }

    public boolean
    isCovering(final SequencePart part, final int alignmentPosition)
    {
	// Coverage is tested on the half-open range [start, end), so the end column itself is outside.
	if (alignmentPosition < getSequenceStart(part) || getSequenceEnd(part) <= alignmentPosition) 
	{
	    return false;
	}
	// A child is contiguous within its range, so being inside the range is enough.
	if (part.isChild()) return true;
	final int childCount = getSequenceChildCount(part.locator());
	// A whole match can have gaps between children, so a column inside its overall range counts
	// only if some child covers it.
	for (int i = 0; i < childCount; i++)
	{
	    if (isCovering(part.forChild(i), alignmentPosition)) 
	    {
		return true;
	    }
	}
	return false;
    }
    
    public boolean
    isCircular()
    {
	return isCircular;
    }
    
    public boolean
    knowsAlignmentPositions(final SequenceLocator locator)
    {
	return knowsAlignmentPositions;
    }

    public boolean
    isIncludingUnalignedEnds()
    {
	return includeEnds;
    }

    public String
    toString()
    {
	final StringBuffer sb = new StringBuffer("MatchListIndexer[");
	sb.append(matchList.getName());
	// Details are printed only for fewer than ten matches, to keep the text short for large lists.
	if (matches.size() < 10)
	{
	    sb.append(",\n");
	    final String[] strings = SequenceClusterTools.getStrings(matchList, includeEnds);
	    for (int i = 0; i < strings.length; i++)
	    {
		sb.append("\n");
		sb.append(strings[i]);
	    }
	    sb.append(",\n");
	    final int n = matches.size();
	    for (int i = 0; i < n; i++)
	    {
		sb.append(matches.get(i));
		sb.append("\n");
	    }
	}
	sb.append("]");
	return sb.toString();
    }
	
    final
    private MatchList matchList;
    
    /**
     * Taken from matchList.getMatches() at construction; a locator's index is a position in this
     * list.
     */
    final
    private List<ScatteredLocalAlignment> matches;

    final
    private GlobalAlignment globalAlignment;
    
    final
    private boolean isCircular;
    
    /**
     * The alignment length for the includeEnds setting, as read at construction.
     */
    final
    private int length;
    
    final
    private boolean knowsAlignmentPositions;
    
    final
    private boolean includeEnds;
    
}
