/*
 * Presents a match list as a read-only multiple alignment: each match is one row, addressed by an
 * IndexSequenceLocator carrying its index in the list. Almost every coordinate query (length,
 * start, end, positions, covering children) goes to the global alignment, passing the stored
 * includeEnds flag, while sequences, child indices and separators come straight from the matches.
 * Public methods that take a locator first call checkLocator and then cast it to
 * IndexSequenceLocator. Column and row iterators walk integer index ranges lazily. No field is
 * changed after construction, and getConcurrentInstance hands out a fresh indexer for use in
 * another thread.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.base.math.misc.DoubleInt;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SimpleAlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 Read-only indexer for the MatchList class.

 @see MatchList
 @see SequenceClusterIndexer  
 **/

public final class MatchListIndexer
implements MultiIndexer
{
    /** Get the global alignment */
    public GlobalAlignment getGlobalAlignment()
    {
        return globalAlignment;
    }
    
    /** Get an indexer (thread instance) that can safely be used indepedently in multiple threads. */
    public MatchListIndexer getConcurrentInstance() 
    {
        // The copy uses the one-argument-list constructor, so its global alignment is fetched
        // again from the match list rather than copied from this indexer's field.
        return new MatchListIndexer(matchList, includeEnds);
    }
    
    public MatchListIndexer(MatchList l, boolean includeEnds) 
    {
        this(l, l.getGlobalAlignment(), includeEnds);
    }

    /**
     Constructs an indexer for a match list using the given global alignment.
     @param l The match list.
     @param globalAlignment The global alignment; if this is a 
     {@link DefaultSequenceClusterGlobalAlignment} the indexer does not know alignment positions.
     @param includeEnds Whether the ends of the matches are included.
     **/
    
    public MatchListIndexer(MatchList l, GlobalAlignment globalAlignment, boolean includeEnds)
    {
        matchList = l;
        this.globalAlignment = globalAlignment;
        // With a DefaultSequenceClusterGlobalAlignment this flag is false, and
        // getAlignmentPosition then throws UnsupportedOperationException.
        knowsAlignmentPositions = ! (this.globalAlignment instanceof DefaultSequenceClusterGlobalAlignment);
        this.includeEnds = includeEnds;
    }

    /**
     * Match index i in this list is the same index held by the IndexSequenceLocator for row i, and
     * the same index the global alignment is queried with.
     */
    private final MatchList matchList;
    private final GlobalAlignment globalAlignment;
    
    private final boolean knowsAlignmentPositions, includeEnds;
    

    public Iterator<AlignmentColumnEntry> getAlignmentColumn(int alignmentPosition)
    {
	if (alignmentPosition<0 || alignmentPosition>=getLength())
	    throw new IndexOutOfBoundsException("" + alignmentPosition + "" + getLength() + "");
	// Asks for the matches intersecting the one-column range [alignmentPosition,
	// alignmentPosition+1); n1..n2 is an inclusive range of match indices.
	final DoubleInt range = globalAlignment.getIntersectingMatches(includeEnds, alignmentPosition, alignmentPosition+1);
        // An inverted range means no match reaches this column, so an empty iterator is returned.
        if (range.n2<range.n1) {
            return Collections.<AlignmentColumnEntry>emptyList().iterator();
        }
	return new Iterator<AlignmentColumnEntry>()
	{
	    public boolean hasNext()
	    {
		// next holds the next covering match, or range.n2+1 once the range is used up.
		return next<=range.n2;
	    }
	    
	    public AlignmentColumnEntry next()
	    {
		if (next>range.n2)
		    throw new NoSuchElementException();
		// The single-child branch builds its entry without testing child 0, because findNext
		// already confirmed the match covers the column.
		int childCount = globalAlignment.getMatchChildCount(next);
		final int seqIndex = next;
		final IndexSequenceLocator locator = IndexSequenceLocator.valueOf(seqIndex);
		AlignmentColumnEntry result;
                if (childCount==1) {
                    // optimise for single child case:
                    result = new SimpleAlignmentColumnEntry(alignmentPosition, locator, getSequencePosition(locator, 0, alignmentPosition));
                    next = findNext(next+1);
                    return result;
                }
		// Collects the sequence position of every child covering the column; a match may yield
		// several positions, one per covering child.
		IntegerList list = IntegerCollections.mutableListOf(); 
		for (int i=0; i<childCount; i++) {
		    if (isCovering(locator, i, alignmentPosition))
			list.add(getSequencePosition(locator, i, alignmentPosition));
		}
		result = new DefaultAlignmentColumnEntry(alignmentPosition, locator, list.toArray());
		// Advancing before returning keeps hasNext accurate; for example, with n1=2, n2=4 and
		// match 3 not covering, calls yield matches 2 and 4, then next becomes 5.
		next = findNext(next+1);
		return result;
	    }
	    
	    public void remove()
	    {
		throw new UnsupportedOperationException();
	    }
	    
	    // Returns the first match index from i on that covers the column, or range.n2+1 if none does.
	    private int findNext(int i) 
	    {
		while (i<=range.n2) {
		    if (isCovering(IndexSequenceLocator.valueOf(i), alignmentPosition))
			return i;
		    i++;
		}
		return i;
	    }
	    
	    
	    
	    // Set when the iterator is built, so the first covering match is located before hasNext is
	    // called; matches in the range that intersect but do not cover are skipped.
	    private int next = findNext(range.n1);
    	};
    }
    
    public int getAlignmentPosition(SequenceLocator locator, int childIndex, boolean last)
    {
        checkLocator(locator);
        if (!knowsAlignmentPositions)
            throw new UnsupportedOperationException();
        // Asks the global alignment for the column of the child's first or last residue, depending
        // on last.
        return globalAlignment.getAlignmentPositionMatch(includeEnds,((IndexSequenceLocator) locator).index, childIndex, last);
    }
    
    
    
    public Alphabet getAlphabet()
    {
	BasicSequence seq;
	// The alphabet is read from match 0 only, so the list must hold at least one match.
	seq = matchList.getMatch(0).getBasicSequence();
	return seq.getAlphabet();
    }
    
    public BasicSequence getBasicSequence(SequenceLocator locator)
    {
        checkLocator(locator);
        BasicSequence seq = matchList.getMatch(((IndexSequenceLocator) locator).index).getBasicSequence();
        return seq;
    }
    
    public int getLength()
    {
	// The length changes with includeEnds, since the ends of matches widen the alignment when
	// included.
	return globalAlignment.getLength(includeEnds);
    }
    
    public MatchList getObject()
    {
        return matchList;
    }
    
    public BasicIndexer getMainIndexer()
    {
        // This indexer has no main sequence; getMainLocator returns null for the same reason.
        throw new IllegalStateException("");
    }
    
    public SequenceLocator getMainLocator()
    {
        return null;
    }

    /** {@inheritDoc} */

    public int getMinimumChildDistance(SequenceLocator locator)
    {
        // Special locators are answered with Integer.MAX_VALUE before any cast to
        // IndexSequenceLocator.
        if (locator.isSpecial())
            return Integer.MAX_VALUE;
        return globalAlignment.getMinimumChildDistance(includeEnds, ((IndexSequenceLocator) locator).index);
    }
    
    public Region getSelection(SequenceLocator locator)
    {
        // The selection is held in the sequence's own coordinates; a single-row indexer over this
        // locator converts it to alignment columns.
        Region region = getSequence(locator).getSelection().getRegion();
        if (region==null)
            return null;
        else
            return RegionTools.convertToAlignmentCoordinates(region, new DefaultSingleIndexer(this, locator));
    }

    public Sequence getSequence(SequenceLocator locator)
    {
        checkLocator(locator);
        return matchList.getMatch(((IndexSequenceLocator) locator).index).getSequence();
    }
    
    public int getSequenceChildCount(SequenceLocator locator)
    {
        checkLocator(locator);
        int seqIndex = ((IndexSequenceLocator) locator).index;
        int childCount = globalAlignment.getMatchChildCount(seqIndex);
        return childCount;
    }


    public int getSequenceChildSeparator(SequenceLocator locator, int childIndex)
    {
        checkLocator(locator);
        // Child 0 has separator 0 without consulting the match; later children ask the match for
        // their separator.
        if (childIndex==0)
            return 0;
        else {
            ScatteredLocalAlignment lc = matchList.getMatch(((IndexSequenceLocator) locator).index);
            return lc.getChildLocalAlignmentSeparator(childIndex);
        }
    }
    
    public int getSequenceChildIndex(SequenceLocator locator, int childIndex)
    {
        checkLocator(locator); 
        return matchList.getMatch(((IndexSequenceLocator) locator).index).getChildLocalAlignmentIndex(childIndex);
    }
    
    public int getSequenceCount(boolean includeSpecial, boolean includeAny)
    {
        // Special rows are never counted, whatever includeSpecial says; with includeAny every
        // match counts.
        int result = includeAny ? matchList.getMatchCount() : 0;
        return result;
    }
    
    public int getSequenceEnd(SequenceLocator locator)
    {
        checkLocator(locator);
        return globalAlignment.getMatchEnd(includeEnds, ((IndexSequenceLocator) locator).index);
    }
    
    public int getSequenceEnd(SequenceLocator locator, int childIndex)
    {
        checkLocator(locator);
        return globalAlignment.getMatchEnd(includeEnds, ((IndexSequenceLocator) locator).index, childIndex);
    }
    
    public SequenceLocator getSequenceLocator(BasicSequence seq)
    {
        // Lookup is by sequence id; -1 means no match carries that id.
        int seqIndex = matchList.getMatchNumber(seq.getId());
        if (seqIndex==-1)
            throw new IllegalArgumentException("" + seq);
        return IndexSequenceLocator.valueOf(seqIndex);
    }

    public Iterator<SequenceLocator> getSequenceLocators(boolean includeSpecial, boolean includeAny)
    {
        int from = 0;
        // Without includeAny the range is empty, so the iterator yields nothing.
        int to = includeAny ? matchList.getMatchCount() : 0;
        return getSequenceLocators(from, to);
    }

    public Iterator<SequenceLocator> getSequenceLocators(SequenceLocator from, SequenceLocator to)
    {
        return getSequenceLocators(indexOf(from), indexOf(to));
    }
    
    private int indexOf(SequenceLocator locator)
    {
        checkLocator(locator);
        // A null locator stands for the end of the list, so a null upper bound runs through the
        // last match; for example, with 5 matches, from index 1 and to null gives indices 1 to 4.
        return locator==null ? matchList.getMatchCount() : ((IndexSequenceLocator) locator).index;
    }
    
    final SequenceLocator locatorFor(int i)
    {
        // The match count maps back to null, mirroring indexOf.
        return i==matchList.getMatchCount() ? null : IndexSequenceLocator.valueOf(i);
    }
    
    private Iterator<SequenceLocator> getSequenceLocators(final int start, final int end)
    {
        // The range is half-open [start, end); equal bounds give an empty iterator.
        if (end<start)
            throw new IllegalArgumentException("");
        return new Iterator<SequenceLocator>()
        {
            public boolean hasNext()
            {
                return index<end;
            }
            public SequenceLocator next()
            {
                if (index==end)
                    throw new NoSuchElementException();
                // Since index stays below end and end is at most the match count when it comes
                // from indexOf, every returned locator is non-null.
                return locatorFor(index++);
            }
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
            
            private int index = start;
        };
    }
    
    public int getSequencePosition(SequenceLocator locator, int childIndex, int alignmentPosition)
    {
        checkLocator(locator);
        return globalAlignment.getMatchPosition(includeEnds, ((IndexSequenceLocator) locator).index, childIndex, alignmentPosition); 
    }
    
    public int getSequenceStart(SequenceLocator locator)
    {
        checkLocator(locator);
        return globalAlignment.getMatchStart(includeEnds, ((IndexSequenceLocator) locator).index);
    }
    
    public int getSequenceStart(SequenceLocator locator, int childIndex)
    {
        checkLocator(locator);
        return globalAlignment.getMatchStart(includeEnds, ((IndexSequenceLocator) locator).index, childIndex);
    }
    
    public int getStep(SequenceLocator locator)
    {
        checkLocator(locator);
        ScatteredLocalAlignment match = matchList.getMatch(((IndexSequenceLocator) locator).index);
        // LocalAlignment matches report their own step; any other match kind counts as step 1.
        return match instanceof LocalAlignment ? ((LocalAlignment) match).getStep() : 1;
    }

    public boolean isCovering(SequenceLocator locator, int alignmentPosition)
    {
        checkLocator(locator);
	// Covering needs the column inside the match's start and end and some child covering
	// [alignmentPosition, alignmentPosition+1), searched from child 0; a column falling in a gap
	// between children fails the last test.
	return alignmentPosition>=getSequenceStart(locator) &&
               getSequenceEnd(locator)>alignmentPosition &&
               0<=globalAlignment.findCoveringChild(includeEnds, ((IndexSequenceLocator) locator).index, alignmentPosition,alignmentPosition+1,0);
    }
    
    public boolean isCovering(SequenceLocator locator, int childIndex, int alignmentPosition)
    {
        checkLocator(locator);
	// The child must span the column, and the covering child found when searching from childIndex
	// must be that very child.
	return alignmentPosition>=getSequenceStart(locator,childIndex) &&
               getSequenceEnd(locator,childIndex)>alignmentPosition &&
               childIndex==globalAlignment.findCoveringChild(includeEnds, ((IndexSequenceLocator) locator).index, alignmentPosition,alignmentPosition+1,childIndex);
    }

    public boolean knowsAlignmentPositions(SequenceLocator locator)
    {
        checkLocator(locator);
        return knowsAlignmentPositions;
    }

    private void checkLocator(SequenceLocator locator)
    {
        // Only the CONSENSUS and MAIN special locators are rejected here; any other locator is
        // cast to IndexSequenceLocator by the caller.
        if (locator==ClusterSpecialLocator.CONSENSUS || locator==ClusterSpecialLocator.MAIN) 
            throw new IllegalArgumentException(getClass().getName() + "");
    }

    /**
     Returns a short description of this object; mainly intended for debugging.
     **/

    @Override
    public String toString()
    {
	StringBuffer b = new StringBuffer("");
        b.append(matchList.getName());
        // Per-row strings and match details are added only when the list holds fewer than 10
        // matches.
        if (matchList.getMatchCount()<10) {
            b.append("");
            // One rendered row per line, built with the same includeEnds setting as this indexer.
            for (String row : SequenceClusterTools.getStrings( matchList, includeEnds)) {
                b.append("\n");
                b.append(row);
            }
            b.append("");
            for (int i=0,n=matchList.getMatchCount(); i<n; i++)
                b.append(matchList.getMatch(i)+"\n");
        }
        b.append("");
	return b.toString();
    }
}
