package com.zalvevio.api.free.datatypes.bioinformatics.sequence.region;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.IntervalTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public final class RegionTools
{
  /**
   * Static helpers only; the class is never instantiated.
   */
  private RegionTools() { }
 
  /**
   * Converts the sequence coordinates <code>region</code> to the alignment coordinates
   * associated with the alignment <code>indexer</code>.
   * <p>The interval type and strand of the resulting intervals is identical to the
   * interval type and strand of the original sequence coordinate intervals.
   * External intervals are kept unchanged.
   * @param region the sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinates
   */
  public static Region convertToAlignmentCoordinates(Region region, SingleIndexer indexer)
  {
    // One input interval can yield several output intervals, one per sequence child it reaches, so
    // this capacity is only a starting size.
    List<Interval> intervals = new ArrayList<>(region.numIntervals());
    for(Interval interval: region)
    {
      // External intervals refer to no coordinates of this sequence and pass through unchanged.
      if (interval instanceof ExternalInterval)
      {
        intervals.add(interval);
      }
      else
      {
        Region convertedInterval = convertToAlignmentCoordinates(interval, indexer);      
        IteratorTools.addAll(convertedInterval.iterator(), intervals);
      }
    } 
    return new Region(intervals);
  }
  
  /**
   * Converts the sequence coordinates <code>region</code> to the alignment coordinates
   * associated with the <code>indexer</code>. External intervals are kept unchanged.
   * 
   * @param region a region in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the region in alignment coordinates
   */
  public static Region convertToAlignmentCoordinates(Region region, BasicIndexer indexer)
  {
    List<Interval> intervals = new ArrayList<>(region.numIntervals());
    for(Interval interval: region)
    {
      if (interval instanceof ExternalInterval)
      {
        intervals.add(interval);
      }
      else
      {
        // Exactly one output interval per input interval here, unlike the SingleIndexer overload.
        intervals.add(convertToAlignmentCoordinates(interval, indexer));      
      }
    } 
    return new Region(intervals);
  }  
  
  /**
   * Converts the sequence coordinates <code>sequenceInterval</code> to the alignment coordinates
   * associated with the alignment <code>indexer</code>.
   * <p>The interval type and strand of the resulting intervals is identical to the
   * interval type and strand of the original sequence coordinate intervals.
   * <p>It might be surprising that this method produces mixed simple/between intervals.
   * This happens if only a section of a sequence is linked from an alignment.
   * @param sequenceInterval the sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinates
   */
  public static Region convertToAlignmentCoordinates(Interval sequenceInterval, SingleIndexer indexer)
  {
    // each part of the interval lying within a sequence child is converted separately
    List<Interval> alignmentIntervals = new ArrayList<>();
    int n = indexer.getSequenceChildCount();
    for(int i = 0; i < n; i++)
    {  
      // Separators i and i + 1 bound child i, so separators are read for indices up to n.
      int childStart = indexer.getSequenceChildSeparator(i);
      int childEnd = indexer.getSequenceChildSeparator(i + 1);
      Interval intersection = sequenceInterval.getIntersectionInterval(childStart, childEnd);
      // Children the interval does not reach are skipped. Each intersection is mapped with an
      // indexer limited to its own child.
      if (null != intersection)
      {
        alignmentIntervals.add(convertToAlignmentCoordinates(intersection, new DefaultBasicIndexer(indexer, i)));
      }
    }
    return new Region(alignmentIntervals);
  }

  /**
   * Returns an alignment version of the <code>interval</code> with the alignment coordinates
   * given by the <code>basicIndexer</code>.
   * @param interval the sequence coordinates (assumed to be contained in the sequence coordinates of the <code>basicIndexer</code>)
   * @param basicIndexer the indexer for mapping to alignment coordinates
   * @return the alignment version of <code>interval</code>
   */
  public static Interval convertToAlignmentCoordinates(Interval interval, BasicIndexer basicIndexer)
  {
    Position firstPos = interval.getFirstPos();
    Position lastPos = interval.getLastPos();
    int firstMin = firstPos.getMin();
    int firstMax = firstPos.getMax();
    int lastMin = lastPos.getMin();
    int lastMax = lastPos.getMax();
    // The last end is converted first because the empty-interval case below reuses it for every
    // end.
    int alignLastMax = convertLastPosition(lastMax, basicIndexer);
    int alignFirstMin, alignFirstMax, alignLastMin;
    // An empty interval maps all four ends to the converted last position, so it stays empty.
    // Converting its start as a first position would place it after any gap, beyond its converted
    // end.
    if (firstMin == lastMax)
    {
      alignLastMin = alignFirstMin = alignFirstMax = alignLastMax;
    }
    else
    {
      alignFirstMax = convertFirstPosition(firstMax, basicIndexer);
      // Fixed ends (min equal to max) reuse the converted value instead of searching again.
      alignFirstMin = (firstMin == firstMax) ? alignFirstMax : convertFirstPosition(firstMin, basicIndexer);
      alignLastMin = (lastMin == lastMax) ? alignLastMax : convertLastPosition(lastMin, basicIndexer);
    }
    
    Position firstPosition = firstPos.getPositionWithNewEnds(alignFirstMin, alignFirstMax);
    Position lastPosition = lastPos.getPositionWithNewEnds(alignLastMin, alignLastMax);
    // If the converted ends come out reversed, they are swapped so the interval stays ordered left
    // to right.
    if (lastPosition.getMax() < firstPosition.getMin())
    {
      return interval.getInterval(lastPosition, firstPosition, interval.getStrand());
    }
    return interval.getInterval(firstPosition, lastPosition, interval.getStrand());
  }

  /** 
   * Same as convertToAlignmentCoordinates(Region, SingleIndexer), except that the result is
   * circularized onto the alignment length if the indexer is circular.
   * @param region the sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinates
   */
  public static Region convertToAlignmentCoordinatesBounded(Region region, SingleIndexer indexer)
  {
    Region converted = convertToAlignmentCoordinates(region, indexer);
    // Only circular indexers wrap; for linear ones the converted region is returned as is.
    if (indexer.isCircular())
    {
      return getCircularized(converted, indexer.getLength());
    }
    return converted;
  }
    
  /** 
   * Same as convertToAlignmentCoordinates(Region, BasicIndexer), except that the result is
   * circularized onto the alignment length if the indexer is circular.
   * @param region the region in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinates
  */
    public static Region convertToAlignmentCoordinatesBounded(Region region, BasicIndexer indexer)
    {
        Region converted = convertToAlignmentCoordinates(region, indexer);
        if (indexer.isCircular())
        {
            return getCircularized(converted, indexer.getLength());        
        }
        return converted;
    }
    
  /** 
   * Wraps convertToAlignmentCoordinatesBounded(Region, SingleIndexer) for a single interval
   * @param interval the region in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the region in alignment coordinates
   */
  public static Region convertToAlignmentCoordinatesBounded(Interval interval, SingleIndexer indexer)
  {
    return convertToAlignmentCoordinatesBounded(new Region(interval), indexer);
  }
  
  /** 
   * Same as {@link #convertFirstPosition(int, BasicIndexer) } followed by wrapping into the
   * length of a circular indexer.
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinate
   */
  public static int convertFirstPositionBounded(int sequencePosition, BasicIndexer indexer)
  {
    return convertPositionBounded(sequencePosition, true, indexer);
  }
  
  /**
   * Same as convertLastPosition(int sequencePosition, BasicIndexer indexer) followed by wrapping
   * into the length of a circular indexer.
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinate
   */
  public static int convertLastPositionBounded(int sequencePosition, BasicIndexer indexer)
  {
    return convertPositionBounded(sequencePosition, false, indexer);
  }
  
  /** 
   * Same as {@link #convertFirstPosition(int, SingleIndexer) } followed by wrapping into the
   * length of a circular indexer.
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinate
   */
  public static int convertFirstPositionBounded(int sequencePosition, SingleIndexer indexer)
  {
    return convertPositionBounded(sequencePosition, true, indexer);
  }
  
  /**
   * Same as convertLastPosition(int sequencePosition, SingleIndexer indexer) followed by wrapping
   * into the length of a circular indexer.
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the alignment coordinate
   */
  public static int convertLastPositionBounded(int sequencePosition, SingleIndexer indexer)
  {
    return convertPositionBounded(sequencePosition, false, indexer);
  }

  public static int convertPositionBounded(int sequencePosition, boolean isFirst, BasicIndexer indexer)
  {
      int alignPos = convertPosition(sequencePosition, isFirst, indexer);
      if(indexer.isCircular()) {
        int length = indexer.getLength();
        // Wraps by at most one length. A first position at or past length wraps. A last position
        // equal to length is an end after the last column and stays. With length 100, first 100
        // becomes 0, last 100 stays 100 and last 105 becomes 5.
        if(alignPos >= length && (isFirst || alignPos != length))
          alignPos = alignPos - length;
      }
      return alignPos;
  }

  public static int convertPositionBounded(int sequencePosition, boolean isFirst, SingleIndexer indexer)
  {
      int alignPos = convertPosition(sequencePosition, isFirst, indexer);
      if(indexer.isCircular()) {
        int length = indexer.getLength();
        // Same wrapping rule as the BasicIndexer overload above.
        if(alignPos >= length && (isFirst || alignPos != length))
          alignPos = alignPos - length;
      }
      return alignPos;
  }
  
  /** 
   * Wraps convertToAlignmentCoordinatesBounded(Region, BasicIndexer) for a single interval
   * @param interval the region in sequence coordinates
   * @param indexer the indexer for mapping to alignment coordinates
   * @return the region in alignment coordinates
   */
  public static Region convertToAlignmentCoordinatesBounded(Interval interval, BasicIndexer indexer)
  {
    return convertToAlignmentCoordinatesBounded(new Region(interval), indexer);
  }
  
  /**
   * @see #convertPosition(int, boolean, BasicIndexer) 
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping sequence coordinates to alignment coordinates
   * @return the first position (first in left to right text sense within the context of the <code>indexer</code>), in alignment coordinates, of symbol in sequence coordinate position <code>sequencePosition</code>
   */
   public static int convertFirstPosition(int sequencePosition, SingleIndexer indexer)
   {
     // The child holding sequencePosition decides which part of the alignment is searched.
     return convertPosition(sequencePosition, true, new DefaultBasicIndexer(indexer, indexer.getSequenceChildIndex(sequencePosition)));
   }

   /**
   * @see #convertPosition(int, boolean, BasicIndexer) 
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping sequence coordinates to alignment coordinates
   * @return the first position (first in left to right text sense within the context of the <code>indexer</code>), in alignment coordinates, of symbol in sequence coordinate position <code>sequencePosition</code>
   */
   public static int convertFirstPosition(int sequencePosition, BasicIndexer indexer)
   {
     return convertPosition(sequencePosition, true, indexer);
   }

  /**
   * @see #convertPosition(int, boolean, BasicIndexer) 
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping sequence coordinates to alignment coordinates
   * @return the last position (last in left to right text sense within the context of the <code>indexer</code>), in alignment coordinates, of symbol in sequence coordinate position <code>sequencePosition</code>
   */
  public static int convertLastPosition(int sequencePosition, SingleIndexer indexer)
  {
    return convertPosition(sequencePosition, false, new DefaultBasicIndexer(indexer, indexer.getSequenceChildIndex(sequencePosition)));
  }
  
  /**
   * @see #convertPosition(int, boolean, BasicIndexer) 
   * @param sequencePosition the position in sequence coordinates
   * @param indexer the indexer for mapping sequence coordinates to alignment coordinates
   * @return the last position (last in left to right text sense within the context of the <code>indexer</code>), in alignment coordinates, of symbol in sequence coordinate position <code>sequencePosition</code>
   */
   public static int convertLastPosition(int sequencePosition, BasicIndexer indexer)
   {
     return convertPosition(sequencePosition, false, indexer);
  } 

  /**
   * Returns the alignment coordinate of symbol with given sequence coordinate position in that the 
   * sequence coordinate is interpreted in the context of identifying the symbol, not identifying  
   * the distance to the given symbol. This means that there are actually two ways of getting the alignment
   * location if the position is between two symbols depending on whether you look at it as the end of 
   * sequence or as a starting point for the next element. In either situation the alignment coordinate 
   * is both the last position of the current symbol and the first of the next symbol.
   * @param sequencePosition the position in sequence coordinates
   * @param first true for the first position, false for the last position
   * @param indexer the indexer for mapping sequence coordinates to alignment coordinates
   * @return first or last, in alignment coordinates depending on first, of the symbol of this indexer
   */
  public static int convertPosition(int sequencePosition, boolean first, SingleIndexer indexer)
  {
    // Indexers that can answer directly skip the binary search.
    if(indexer.knowsAlignmentPositions())
      return indexer.getAlignmentPosition(sequencePosition, first);
    return convertPosition(sequencePosition, first, new DefaultBasicIndexer(indexer, indexer.getSequenceChildIndex(sequencePosition)));
  }
    
  /**
   * @see #convertPosition(int, boolean, SingleIndexer)
   * @param sequencePosition position in sequence coordinates
   * @param first true for the first position, false for the last position
   * @param indexer indexer for mapping sequence coordinates to alignment coordinates
   * @return corresponding alignment position
   */
   public static int convertPosition(int sequencePosition, boolean first, BasicIndexer indexer)
   {
     // Indexers that can answer directly skip the binary search.
     if(indexer.knowsAlignmentPositions())
       return indexer.getAlignmentPosition(sequencePosition, first); 
     // long arithmetic avoids int overflow in the scaling below
     long pos = sequencePosition;
    // The step multiplies the sequence position before the scaling by 4; a step of 1 leaves it
    // unchanged.
    int step = indexer.getStep();
    if (step != 1)
    {
      pos *= step;
    }
     // Scaling by 4 leaves room between symbols. Symbol k sits at 4k and a gap before it at 4k - 2
     // (see getIndex). The search key becomes 4s - 1 for a first position and 4s - 3 for a last
     // one. Keys are odd and indices even, so no comparison below is ever equal.
     pos<<=2;
     // subtract 1/4 or 3/4 so that if position is between symbols, then both getAlignmentPosition(position-1, false) and getAlignmentPosition(position, true) returns the same	
     if(first)
       pos--;
     else
       pos-=3;
     // Keys before column 0 map to column 0.
     int minPos=0;
     if(pos<getIndex(indexer, minPos))
       return minPos;
    // Keys past the last column map to length, one past the end. Because ties cannot occur, these
    // two early returns cover every key when length is 1.
    int maxPos=indexer.getLength()-1;
    if(getIndex(indexer, maxPos)<pos)
      return maxPos+1;
    // Invariant: getIndex(minPos) < key < getIndex(maxPos). The loop ends with maxPos at the first
    // column whose index exceeds the key. Example: symbol 0 at column 0, a gap at column 1 and
    // symbol 1 at column 2 give indices 0, 2 and 4. Sequence position 1 as a first position (key
    // 3) gives column 2; as a last position (key 1) it gives column 1. The gap stays outside both
    // neighbouring intervals.
    while(maxPos-minPos!=1){
      // The unsigned shift halves the sum without overflowing.
      int newPos=(minPos + maxPos) >>> 1;
      if(getIndex(indexer, newPos)>pos)
        maxPos=newPos;
      else
        minPos=newPos;
    }
    return maxPos;
  }
  
  // sequence position scaled by 4; gaps (negative values) are placed between the neighbouring symbols
  private static long getIndex(BasicIndexer indexer, long pos) 
  { 
    // A gap value ~k, the encoding convertFromAlignmentCoordinates decodes as the next symbol k,
    // becomes -(4k + 4) here. After the flip it is 4k - 2, halfway between symbol k - 1 (4k - 4)
    // and symbol k (4k).
    long index = ((long)indexer.getSequencePosition((int)pos))<<2;
    if(index<0)
      index = -(index+6);
    return index;
  }
  
  /** 
   * Converts a region in alignment coordinates to sequence coordinates. For a circular
   * indexer of a linear sequence the region is linearized first.
   * @param region the region in alignment coordinates
   * @param indexer the indexer for mapping to sequence coordinates
   * @return the region in sequence coordinates
   */
  public static Region convertFromAlignmentCoordinates(Region region, BasicIndexer indexer)
  {
    // Pieces split at the alignment edge are rejoined first, so a linear sequence gets one
    // interval across the origin instead of two.
    if(indexer.isCircular() && indexer.getBasicSequence().isLinear())
      region = getLinearized(region, indexer.getLength());
    List<Interval> intervals = new ArrayList<>();
    for(Interval interval: region)
    {
      intervals.add(convertFromAlignmentCoordinates(interval, indexer));
    }
    return new Region(intervals);
  }

  /** 
   * Converts both ends of an interval in alignment coordinates to sequence coordinates.
   * @param interval the interval in alignment
   * @param indexer the indexer for mapping to sequence coordinates
   * @return the interval in sequence coordinates
   */
  public static Interval convertFromAlignmentCoordinates(Interval interval, BasicIndexer indexer)
  {
    Position firstPos = convertFromAlignmentCoordinates(interval.getFirstPos(), indexer);
    Position lastPos = convertFromAlignmentCoordinates(interval.getLastPos(), indexer);
    return interval.getInterval(firstPos, lastPos, interval.getStrand());
  }

  /** 
   * Same as convertFromAlignmentCoordinates(int position, BasicIndexer indexer) for both min and max of the position
   * @param position is position in alignment
   * @param indexer the indexer for mapping to sequence coordinates
   * @return the position in sequence coordinates
   */
  public static Position convertFromAlignmentCoordinates(Position position, BasicIndexer indexer)
  {
    int alignMin = position.getMin();
    int alignMax = position.getMax();
    int seqMin = convertFromAlignmentCoordinates(alignMin, indexer);
    // Fixed positions need only one lookup.
    int seqMax = (alignMin == alignMax) ? seqMin : convertFromAlignmentCoordinates(alignMax, indexer);
    return position.getPositionWithNewEnds(seqMin, seqMax);
  }

  /** 
   * Returns the sequence coordinate of symbol with given alignment coordinate
   * in that the sequence coordinate is interpreted in the context of identifying 
   * the symbol, not identifying the distance to the given symbol. If the alignment
   * coordinate points to a gap, the sequence position of the next symbol is returned.
   * 
   * @param alignmentPosition position in alignment coordinates
   * @param indexer the indexer for mapping to sequence coordinates
   * @return corresponding sequence coordinate position
   */
   public static int convertFromAlignmentCoordinates(int alignmentPosition, BasicIndexer indexer)
   {
      // correct negative positions to zero
      if(alignmentPosition < 0)
        alignmentPosition = 0;
      int n = indexer.getLength();
     
      if(n <= alignmentPosition){
        int seqEndInAlignment = indexer.getSequenceEnd();
        // A circular indexer whose sequence ends past the alignment length still looks up
        // positions below twice the length directly.
        int alignBound = (indexer.isCircular() && n < seqEndInAlignment) ? 2 * n : n;
        // An empty alignment maps everything to 0.
        if(alignBound == 0)
          return 0;
        if(alignBound <= alignmentPosition)
        {
           // beyond the alignment: return the position after the last symbol of the sequence
           int posInSequence = indexer.getSequencePosition(seqEndInAlignment - 1);
           // A trailing gap value ~k gives abs(-k) = k, the next symbol. A symbol s gives s + 1.
           return Math.abs(posInSequence + 1);
        }
     }
     int seqPos = indexer.getSequencePosition(alignmentPosition);
     // A gap decodes to the position of the following symbol.
     return seqPos < 0 ? ~seqPos : seqPos;
   }


  /**
   * Returns the reverse strand of the strand argument: PLUS -> MINUS, MINUS -> PLUS
   * and anything else -> UNDEFINED.
   * @param strand the strand
   * @return the reverse strand of the strand argument
   */
  public static Region.Strand getReverseStrand(Region.Strand strand)
  {
    if (strand == Region.STRAND_PLUS)
      return Region.STRAND_MINUS;
    else if (strand == Region.STRAND_MINUS)
      return Region.STRAND_PLUS;
    else
      return Region.STRAND_UNDEFINED;
  }
  
  
  /**
   * Returns the combined strand of strand1 and strand2. 
   * @param strand1 the first strand
   * @param strand2 the second strand
   * @return strand1 if strand1 == strand2 and otherwise undefined
   */
  public static Region.Strand getCombinedStrand(Region.Strand strand1, Region.Strand strand2)
  {
    if (strand1 == strand2)
      return strand1;
    else
      return Region.STRAND_UNDEFINED;
  }
  
  
  /** 
   * Splits each interval of the region at the given separators.
   */
  public static Region getSlicedRegion(Region region, int[] separators)
  {
    // Null passes through as null.
    if(null == region)
      return null;
    List<Interval> intervals = new ArrayList<>();
    for(Interval interval: region)
    {
      // Each interval may break into several pieces, which are kept in order.
      Region slicedInterval = IntervalTools.getSlicedRegion(interval, separators);
      for(Interval interval2: slicedInterval)
        intervals.add(interval2);
    }
    return new Region(intervals);
  }
  
  /**
   * Returns the intervals of the region sorted by start position, with overlapping
   * or touching intervals merged into simple intervals.
   */
     
  public static Region getOrderedRegionWithoutOverlaps(Region region)
  { 
    // The region must hold at least one interval; get(0) below has no empty-list case.
    if (region == null)
      return region;
    
    List<Interval> sortedIntervals = IteratorTools.getList(region.iterator());
    
    // Ordered by the min of the first position only. Collections.sort is stable, so equal starts
    // keep their region order.
    Collections.sort(sortedIntervals,(i1, i2)->{return i1.getFirstPos().getMin()-i2.getFirstPos().getMin();});

    List<Interval> newIntervals = CreateList.of();
    Interval orgInterval = sortedIntervals.get(0);
    int start = orgInterval.getFirstPos().getMin();
    int end = orgInterval.getLastPos().getMax();
    for (int i = 1; i < sortedIntervals.size(); i++)
    {
      Interval interval = sortedIntervals.get(i);
      int thisStart = interval.getFirstPos().getMin();
      // A start equal to end still merges, so touching intervals join. [0,5], [5,8], [10,12] gives
      // a simple [0,8] and the original [10,12].
      if (thisStart > end)
      {
        // orgInterval is non-null only while the current group is one unmerged interval, which is
        // then kept with its type and positions. A merged group becomes a SimpleInterval with the
        // region's strand.
        if (orgInterval != null)
          newIntervals.add(orgInterval);
        else
          newIntervals.add(new SimpleInterval(SimplePosition.valueOf(start), SimplePosition.valueOf(end), region.getStrand())); 
        
        start=thisStart;
        end = interval.getLastPos().getMax();
        orgInterval = interval;
      }
      else
      {
        end = Math.max(end, interval.getLastPos().getMax()); 
        // Dropping the original makes the group be rebuilt from start and end.
        orgInterval = null;
      }
    }
    
    // The last open group is written out after the loop.
    if(orgInterval != null) {
      newIntervals.add(orgInterval);
    } else {
      newIntervals.add(new SimpleInterval(SimplePosition.valueOf(start), SimplePosition.valueOf(end), region.getStrand())); 
    }

    return new Region(newIntervals);
  }
  
  /**
   * Maps each original interval into the coordinates of subRegion's intervals laid end to end.
   * With subRegion [10,20], [30,40], original [32,35] falls in the second piece. It moves by -30
   * to [2,5], then by the first piece's length 10 to [12,15]. An interval overlapping several
   * pieces yields one result per piece. External intervals pass through. Returns null if nothing
   * results.
   */
  public static Region getNewSubRegion(Region original, Region subRegion)
  {
    List<Interval> intervals = new ArrayList<>();
    Iterator<Interval> i = original.getIntervalIterator();
    Interval originalInterval, subInterval;
    Position origFirst, origLast, newOrigFirst, newOrigLast;
    int origFirstMin, origLastMax, subFirstMin, subLastMax;
    int subLength, totalLength;
    while(i.hasNext())
    {
      originalInterval = i.next();
      if(originalInterval instanceof ExternalInterval)
      {
        intervals.add(originalInterval);
        continue;
      }
      origFirst = originalInterval.getFirstPos();
      origLast = originalInterval.getLastPos();
      origFirstMin = origFirst.getMin();
      origLastMax = origLast.getMax();
      totalLength = 0;
      Iterator<Interval> j = subRegion.getIntervalIterator();
      ADD_VALUES:
      while(j.hasNext())
      {
        subInterval = j.next();
        subFirstMin = subInterval.getFirstPos().getMin();
        subLastMax = subInterval.getLastPos().getMax();
        subLength = subLastMax-subFirstMin;
        // Added before the overlap test, so pieces an interval misses still count toward the
        // offset of later pieces.
        totalLength += subLength;
        // [origFirstMin,origLastMax] [subFirstMin,subLastMax]
        // confirm that intervals touch

        if(
          !(origLastMax >= subFirstMin && origFirstMin <= subLastMax)
        // non-empty intervals that only touch at an end are skipped
          || (
            origFirstMin < origLastMax
            && (origLastMax == subFirstMin || origFirstMin == subLastMax)
          )
        )
          continue ADD_VALUES;
        // subLength is passed as the bound so moved ends are held to the piece's length.
        newOrigFirst = origFirst.getMovedPositionBounded(-subFirstMin, subLength);
        newOrigLast = origLast.getMovedPositionBounded(-subFirstMin, subLength);
        // Offset by the total length of the earlier pieces.
        newOrigFirst = newOrigFirst.getMovedPosition(totalLength - subLength);
        newOrigLast = newOrigLast.getMovedPosition(totalLength - subLength);
        intervals.add(originalInterval.getInterval(newOrigFirst, newOrigLast, originalInterval.getStrand()));
      }
    }
    if(intervals.size() == 0)
      return null;
    return new Region(intervals);
  }
  
  /**
   * Non-simple first positions collapse to their min and last positions to their max, the widest
   * reading. Equal ends give a BetweenInterval, others a SimpleInterval; strands are kept.
   */
  public static Region getSimplified(Region region)
  {
    List<Interval> newSubRegions = new ArrayList<>();
    Interval tmp;
    Position firstPos;
    Position lastPos;
    Iterator<Interval> i = region.getIntervalIterator();
    while(i.hasNext())
    {
      tmp = i.next();
      firstPos = tmp.getFirstPos();
      if(!(firstPos instanceof SimplePosition))
          firstPos = SimplePosition.valueOf(firstPos.getMin());
      lastPos = tmp.getLastPos();
      if(!(lastPos instanceof SimplePosition))
          lastPos = SimplePosition.valueOf(lastPos.getMax());
      if(firstPos.equals(lastPos))
        newSubRegions.add(new BetweenInterval(firstPos, lastPos, tmp.getStrand()));
      else
        newSubRegions.add(new SimpleInterval(firstPos, lastPos, tmp.getStrand()));
    }
    return new Region(newSubRegions);
  }
  
  public static Interval getSimplified(Interval interval)
  {
    // Null passes through as null.
    if(interval == null)
       return null;
    Position firstPos, lastPos;
    firstPos = interval.getFirstPos();
    if(!(firstPos instanceof SimplePosition))
        firstPos = SimplePosition.valueOf(firstPos.getMin());
    lastPos = interval.getLastPos();
    if(!(lastPos instanceof SimplePosition))
        lastPos = SimplePosition.valueOf(lastPos.getMax());
    // An empty interval that is not already a BetweenInterval becomes one.
    if(firstPos.equals(lastPos) && !(interval instanceof BetweenInterval))
      return new BetweenInterval(firstPos, lastPos, interval.getStrand());
    else if(interval instanceof SimpleInterval)
      return interval;
    else
      return new SimpleInterval(firstPos, lastPos, interval.getStrand());
  }
  
  /**
   * Clips the interval to lowerBound..upperBound. Returns the same instance when already inside
   * and null when fully outside. An interval touching a bound is not outside: [5,10] with bounds
   * 10 and 20 becomes a BetweenInterval at 10. Clipped results use simple positions.
   */
  public static Interval getBounded(Interval interval, int lowerBound, int upperBound)
  {
    if(upperBound < lowerBound) 
      throw new IllegalArgumentException("upperBound cannot be below lowerBound: " + upperBound + "<" + lowerBound);
    int start = interval.getFirstPos().getMin(), end = interval.getLastPos().getMax();
    if(start >= lowerBound && upperBound >= end)
      // we're completely inside
      return interval;
    if((start < lowerBound && end < lowerBound) || (upperBound < start && upperBound < end))
      // we're completely outside
      return null;
    // we're intersecting
    Position newStart = SimplePosition.valueOf(Math.max(start, lowerBound)), newEnd = SimplePosition.valueOf(Math.min(end, upperBound));
    if(newStart.equals(newEnd))
      return new BetweenInterval(newStart, newEnd, interval.getStrand());
    return new SimpleInterval(newStart, newEnd, interval.getStrand());
  }
  
  public static Region getBounded(Region region, int lowerBound, int upperBound)
  {
    if(upperBound < lowerBound) 
      throw new IllegalArgumentException("upperBound cannot be below lowerBound: " + upperBound + "<" + lowerBound);
    if(null == region)
      return null;
    // The same region is returned when its outer ends already fit.
    if(lowerBound <= region.getFirstPos().getMin() && region.getLastPos().getMax() <= upperBound)
      return region;
    List<Interval> boundedIntervals = new ArrayList<>();
    Interval boundedInterval;
    Iterator<Interval> it = region.getIntervalIterator();
    while(it.hasNext())
    {
      boundedInterval = getBounded(it.next(), lowerBound, upperBound);
      if(null != boundedInterval)
        boundedIntervals.add(boundedInterval);
    }
    // Null when every interval was clipped away.
    if(boundedIntervals.isEmpty())
      return null;
    return new Region(boundedIntervals);
  }
  
    /**
     * Joins an interval onto the previous output interval when it starts exactly where the
     * previous input interval ended. ignoreStrand also joins across differing strands. Returns the
     * same region when nothing was joined.
     */
    public static Region getNeighborJoined(Region region, boolean ignoreStrand) {
	boolean changed = false;

        List<Interval> newIntervals = new ArrayList<>();
        int lastPos = -1;
        Iterator<Interval> i = region.getIntervalIterator();
        while (i.hasNext())
        {
            Interval interval = i.next();
            if (interval.getFirstPos().getMin()==lastPos) {
                int lastIndex=newIntervals.size()-1;
		Interval lastInterval=newIntervals.get(lastIndex);
		Interval newInterval;
		if (ignoreStrand || lastInterval.getStrand()==interval.getStrand()) {
		    newIntervals.remove(lastInterval);
		    // The joined result is always a SimpleInterval built from the outer ends, whatever the
		    // inputs' types.
		    newInterval=new SimpleInterval(lastInterval.getFirstPos(), interval.getLastPos());
		    newIntervals.add(newInterval);
		    
		    changed=true;

		} else  {
		    newIntervals.add(interval);
		}	    
            } else 
		newIntervals.add(interval);
	    // Tracks the input interval's end, which after a join is also the joined interval's end.
	    lastPos = interval.getLastPos().getMax();
	}

	if (changed)
	    return new Region(newIntervals);
	else
	    return region;

    }
  
    /** 
      Moves positions lying outside [0, len] back into that range, splitting intervals that cross the edge.
      @return Region the same as region if nothing had to be moved. */
  
  public static Region getCircularized(Region region, int len)
  {
    List<Interval> newIntervals = new ArrayList<>();
    SimplePosition startPosition = SimplePosition.valueOf(0), endPosition = SimplePosition.valueOf(len);
    int firstMoved, lastMoved;

    boolean changed=false;

    Iterator<Interval> i = region.getIntervalIterator(); 
    while (i.hasNext()) 
    {
      firstMoved=0;
      lastMoved=0;

      Interval interval=i.next();
      Position firstPos=interval.getFirstPos();
      Position lastPos=interval.getLastPos();		
      int firstMax=firstPos.getMax();
      int lastMin=lastPos.getMin();
      int firstMin=firstPos.getMin();
      int lastMax=lastPos.getMax();

      // A first position is shifted by multiples of len into [0, len); one landing exactly on len
      // goes to 0. If its min is in range but its max is not, the max decides the shift.
      if (firstMin<0 || firstMin>len) {
	firstMoved=getNormalizingAddend(firstMin, len, true);
      }  else if (firstMax<0 || firstMax>len) {
	firstMoved=getNormalizingAddend(firstMax, len, true);
      }

      if (firstMoved!=0)
	firstPos=firstPos.getMovedPositionBounded(firstMoved,len);



      // A last position lands in (0, len] instead, so with len 100 an end at -100 or 200 becomes
      // 100 rather than 0.
      if (lastMin<0 || lastMin>len) {
	lastMoved=getNormalizingAddend(lastMin, len, false);
      } else if (lastMax<0 || lastMax>len) {
	lastMoved=getNormalizingAddend(lastMax, len, false);
      }

      if (lastMoved!=0) {
	lastPos=lastPos.getMovedPositionBounded(lastMoved,len);
      }

      if (firstMoved==0 && lastMoved==0) {
	newIntervals.add(interval);
      } else	{
	changed=true;
	// Different shifts mean the interval crosses the edge, so it is split into [first, len] and
	// [0, last], dropping a piece that would be empty. With len 100, [90,110] becomes [90,100] and
	// [0,10].
	if (firstMoved!=lastMoved) {
	  if (!(firstPos.getMin()>=len)) {
	    newIntervals.add(interval.getInterval(firstPos, endPosition, interval.getStrand()));
	  }
	  if (lastPos.getMax()>0) {
	    newIntervals.add(interval.getInterval(startPosition, lastPos, interval.getStrand()));
	  }
	} else {
	  newIntervals.add(interval.getInterval(firstPos, lastPos, interval.getStrand()));
	}
      }
    }
    // Same instance when nothing moved.
    if (changed)
      return new Region(newIntervals);
    else
      return region;
  }

  /** 
  * @return Region the same as region if we cannot link for any intervals.
  * @return Region with intervals before and after len unified, if possible */
  public static Region getLinearized(Region region, int len)
  {
    // Reverses the split made by getCircularized. Neighbours of the same class and strand are
    // joined into one interval running past len when the first ends exactly at len and the next
    // starts at 0, both with simple positions there. With len 100, [90,100], [0,10] becomes
    // [90,110].
    List<Integer> wrapPairIndices = new ArrayList<>();
    int n = region.numIntervals();
    for(int i = 1; i < n; i++)
    {
      Interval prev = region.getIntervalAt(i - 1);
      Interval next = region.getIntervalAt(i);
      if(prev.getClass() == next.getClass() && prev.getStrand() == next.getStrand())
      {
        // only join non-empty neighbours whose combined length fits within len
        int prevLength = prev.getMaxLength();
        int nextLength = next.getMaxLength();
        // Empty neighbours and pairs longer than len together stay apart. The length check also
        // means no interval ends one pair and starts the next, which the copy loop below relies
        // on.
        if(prevLength != 0 && nextLength != 0 && len >= prevLength + nextLength)
        {
          Position prevLast = prev.getLastPos();
          Position nextFirst = next.getFirstPos();
          // only link simple positions meeting at the sequence edge
          if(prevLast.getMax() == len && nextFirst.getMin() == 0 
                  && prevLast instanceof SimplePosition && nextFirst instanceof SimplePosition)
            wrapPairIndices.add(i - 1);
        }
      }
    }
    if(wrapPairIndices.isEmpty())
        return region;
    List<Interval> newIntervals = new ArrayList<>(region.numIntervals() - wrapPairIndices.size());
    
    int index = 0;
    for(int i : wrapPairIndices)
    {
      // copy intervals up to i
      for(; index < i ; index++)
        newIntervals.add(region.getIntervalAt(index));
      // unite intervals over sequence edge
      Interval upper = region.getIntervalAt(i);
      Interval lower = region.getIntervalAt(i + 1);
      // The lower piece's end moves by len so it follows on from the upper piece.
      newIntervals.add(upper.getInterval(upper.getFirstPos(), lower.getLastPos().getMovedPosition(len), upper.getStrand()));
      index = i + 2; // upper and lower have been united
    }
    // copy remaining intervals
    for(; index < region.numIntervals() ; index++)
      newIntervals.add(region.getIntervalAt(index));
    return new Region(newIntervals);
  }

  /**
   * Returns the multiple of m to add to n to bring it into range. Java division truncates toward
   * zero, hence the extra -1 for negatives. With m 10, -3 gives 10 (to 7), 25 gives -20 (to 5) and
   * -25 gives 30 (to 5). Exact multiples go to 0 when useZero is set and to m otherwise, so -10
   * and 20 end at 0 or 10. m must not be 0, or the division throws.
   */
  private static int getNormalizingAddend(int n, int m, boolean useZero) {
    int result;
    if (n<0) {
      result=-(n/m-1)*m;
      if (result+n-m==0 && useZero) { //exploit that method is only called when n<0 || n>m
	result-=m;
      }	  
    } else {
      result=-(n/m)*m;
      if (result+n==0 && !useZero) {
	result+=m;
      }
    }
    return result;
  }



    /**
     * Every interval must be inside the range; an empty region gives true.
     */
    public static boolean regionIsInside(Region region, CircularRange range) {
	for (Interval interval:region) {
	    if (!IntervalTools.intervalIsInside(interval, range))
		return false;
	}
	return true;
    }

    /**
     * Every interval must be outside the range; an empty region gives true.
     */
    public static boolean regionIsOutside(Region region, CircularRange range) {
	for (Interval interval:region) {
	    if (!IntervalTools.intervalIsOutside(interval, range))
		return false;
	}
	return true;
    }

    /**
     * The symbols from start to end are replaced by newSymbolCount symbols. An edit keeping the
     * length, or a region ending at or before start, leaves the region untouched. Returns the same
     * region when no interval changed, and null when every interval fell inside removed symbols.
     */
    public static Region adjustToSequenceEdit(Region region, int start, int end, int newSymbolCount) {        
        if(newSymbolCount < 0)
          throw new IllegalArgumentException("newSymbolCount cannot be negative, was: " + newSymbolCount);
        // simple cases
        if(null == region || end - start == newSymbolCount || region.getLastPos().getMax() <= start)
          return region;
        
        List<Interval> newIntervals = new ArrayList<>(region.numIntervals());
        boolean changed = false;
        for(Interval interval: region)
        {
          Interval newInterval = adjustToSequenceEdit(interval, start, end, newSymbolCount);
          // Identity comparison works because the helpers return their argument unchanged when
          // nothing moves.
          if(interval != newInterval)
            changed = true;
          if(newInterval != null)
            newIntervals.add(newInterval);
        }
      if(!changed)
        return region;
      return newIntervals.isEmpty() ? null : new Region(newIntervals);
    }
    
    /**
     * Like adjustToSequenceEdit, but an interval spanning exactly start to end becomes [start,
     * start + newSymbolCount]. An empty interval at 10 with 3 symbols inserted at 10 becomes
     * [10,13].
     */
    public static Region adjustToSequenceEditWithCoincidenceHandling(Region region, int start, int end, int newSymbolCount) {        
        if(newSymbolCount < 0)
          throw new IllegalArgumentException("newSymbolCount cannot be negative, was: " + newSymbolCount);
        // simple cases
        if(null == region)
          return null;
        // The < rather than <= lets an interval ending at start still coincide with an empty edit.
        if(region == null || end - start == newSymbolCount || region.getLastPos().getMax() < start)
          return region;
        
        List<Interval> newIntervals = new ArrayList<>(region.numIntervals());
        boolean changed = false;
        // an interval coinciding exactly with the edited range is replaced by
        // a simple interval covering the newSymbolCount new symbols
        for(Interval interval: region)
        {
          boolean coincides = interval.getFirstPos().getMin() == start && interval.getLastPos().getMax() == end;
          Interval newInterval;
          if(coincides)
            newInterval = Interval.createSimple(start, start + newSymbolCount, interval.getStrand());
          else
            newInterval = adjustToSequenceEdit(interval, start, end, newSymbolCount);
          if(interval != newInterval)
            changed = true;
          if(newInterval != null)
            newIntervals.add(newInterval);
        }
      if(!changed)
        return region;
      return newIntervals.isEmpty() ? null : new Region(newIntervals);
    }

    private static Interval adjustToSequenceEdit(Interval interval, int start, int end, int newSymbolCount)
    {
      Position oldFirst = interval.getFirstPos();
      Position oldLast = interval.getLastPos();
      if(oldLast.getMax() <= start)
        return interval;
      // diff is the change in length: positive for a net insertion, negative for a net removal.
      int diff = newSymbolCount - (end - start);
      // With a net removal, an interval within start to start - diff vanishes. For start 10, end
      // 15 and 2 new symbols, diff is -3 and intervals within 10 to 13 are dropped.
      if( 
          diff < 0
          && interval.isContainedWithin(start, start - diff) // fully inside the removed symbols?
         )
        return null;
      Position newFirst = adjustToSequenceEdit(oldFirst, start, end, newSymbolCount);
      Position newLast = adjustToSequenceEdit(oldLast, start, end, newSymbolCount);
      // Same instance when neither end moved; the callers use that to detect change.
      if(oldFirst == newFirst && oldLast == newLast)
        return interval;
      return interval.getInterval(newFirst, newLast, interval.getStrand());
    }

    private static Position adjustToSequenceEdit(Position position, int start, int end, int newSymbolCount)
    {
      // positions before start, or ending at the start of a non-empty edited range, are unaffected
      int oldMax = position.getMax();
      // An insertion with start equal to end does move a position at start: inserting 5 at 10
      // moves 10 to 15.
      if(oldMax < start || oldMax == start && end > start)
        return position;
      int oldMin = position.getMin();
      int diff = newSymbolCount - (end - start);
      
      int newMin = adjustToSequenceEdit(oldMin, start, diff);
      int newMax = adjustToSequenceEdit(oldMax, start, diff);
      if(newMin == oldMin && newMax == oldMax)
        return position;
      return position.getPositionWithNewEnds(newMin, newMax);
    }

    /**
     * Positions at or after editPos shift by diff as a whole, clamped at editPos for removals.
     * With start 10, end 15 and 2 new symbols (diff -3), 20 becomes 17 and 11 becomes 10 instead
     * of 8.
     */
    private static int adjustToSequenceEdit(int pos, int editPos, int diff)
    {
      if(pos < editPos)
        // cannot be affected
        return pos;
      if(0 < diff)
        // symbols inserted: shift by the difference
        return pos + diff;
      // symbols removed: never move before the edit position
      return Math.max(editPos, pos + diff);
    }


    public static Region getExpandedRegion(Region region, int upstream, int downstream, int length)
    {
	return getExpandedRegion(region, upstream, downstream, length, false);
    }

  
  /**
   * Circular regions are rejoined across the origin, expanded without bounds, then wrapped again.
   * Linear regions use moves bounded by length.
   */
  public static Region getExpandedRegion(Region region, int upstream, int downstream, int length, boolean isCircular)
  {
      if (isCircular) {
	  Region linearRegion=getLinearized(region, length);
	  Region expandedRegion=getExpandedUnboundedRegion(linearRegion, upstream, downstream);
	  // Null when the contraction removed everything.
	  if (expandedRegion==null)
	      return null;
	  return getCircularized(expandedRegion, length);
      } else 
	  return getExpandedBoundedRegion(region, upstream, downstream, length);
  }

    /**
     * A null small is contained in anything; a null big contains nothing else. Each small interval
     * must lie within a single big interval. External intervals are ignored on both sides.
     */
    public static boolean isSubRegionOf(Region small, Region big) {
	if (small==null)
	    return true;
	if (big==null)
	    return false;
	Region smallPruned=RegionTools.getRegionWithoutExternalIntervals(small);
	Region bigPruned=RegionTools.getRegionWithoutExternalIntervals(big);
	for (Interval smallInterval:smallPruned) {
	    boolean contained=false;
	    for (Interval bigInterval:bigPruned) {
		if (intervalIsContained(smallInterval, bigInterval)) {
		    contained=true;
		    break;
		}
	    }
	    if (!contained)
		return false;
	}
	return true;
    }

    private static boolean intervalIsContained(Interval small, Interval big) {
	// Compares outer ends only, so gaps inside big are not checked.
	if (big.getFirstPos().getMin()<=small.getFirstPos().getMin() && small.getLastPos().getMax()<=big.getLastPos().getMax())
	    return true;
	return false;
	
  }

  /**
   * A negative upstream or downstream shrinks rather than grows. On the plus strand, upstream
   * moves the first position left and downstream moves the last one right; on the minus strand the
   * roles swap. Growth is applied first, then shrinkage.
   */
  private static Region getExpandedBoundedRegion(Region region, int upstream, int downstream, int length)
  {
    // offsets for the first and last position; upstream and downstream swap on the minus strand
    int p1Offset = (region.getStrand() == Region.STRAND_MINUS ? -downstream : -upstream);
    int p2Offset = (region.getStrand() == Region.STRAND_MINUS ? upstream : downstream);
    Region expanded;
    // Skipped when neither end grows.
    if(!(p1Offset >= 0 && 0 >= p2Offset))
    {
      // Only the growing parts are applied here: a negative p1Offset and a positive p2Offset.
      Position p1 = region.getFirstPos().getMovedPositionBounded(Math.min(0, p1Offset), length);
      Position p2 = region.getLastPos().getMovedPositionBounded(Math.max(0, p2Offset), length);
      expanded = getExpandedIntervals(region, p1, p2);
    }
    else
    {
      expanded = region;
    }
    // Skipped when neither end shrinks. With upstream 5 and downstream -3 on the plus strand, the
    // start moves left by 5, then 3 is removed from the end.
    if(!(0 >= p1Offset && p2Offset >= 0))
    {
      expanded = getContractedIntervals(expanded, Math.max(0, p1Offset), -Math.min(0, p2Offset));
    }
    return expanded;
  }
  
  /**
   * Same as the bounded variant, but positions may move below 0 or past the length;
   * getCircularized wraps them afterwards.
   */
  private static Region getExpandedUnboundedRegion(Region region, int upstream, int downstream)
  {
    // offsets for the first and last position; upstream and downstream swap on the minus strand
    int p1Offset = (region.getStrand() == Region.STRAND_MINUS ? -downstream : -upstream);
    int p2Offset = (region.getStrand() == Region.STRAND_MINUS ? upstream : downstream);
    Region expanded;
    if(!(p1Offset >= 0 && 0 >= p2Offset))
    {
      Position p1 = region.getFirstPos().getMovedPosition(Math.min(0, p1Offset));
      Position p2 = region.getLastPos().getMovedPosition(Math.max(0, p2Offset));
      expanded = getExpandedIntervals(region, p1, p2);
    }
    else    
    {
      expanded = region;
    }
    if(!(0 >= p1Offset && p2Offset >= 0))
    {      
      expanded = getContractedIntervals(expanded, Math.max(0, p1Offset), -Math.min(0, p2Offset));
    }
    return expanded;
  }

  /**
   * Removes prefixToRemove from the start and suffixToRemove from the end, dropping whole
   * intervals shorter than what is left to remove. With lengths 3 and 10 and a prefix of 5, the
   * first interval is dropped and the second starts 2 later. An interval exactly as long as the
   * amount is kept and becomes empty. Returns null when every interval is dropped.
   */
  private static Region getContractedIntervals(Region region, int prefixToRemove, int suffixToRemove)
  {
    // skip whole intervals covered by the prefix and suffix to remove
    int n = region.numIntervals(); 
    int start = 0;
    for(; start < n && region.getIntervalAt(start).getMaxLength() < prefixToRemove; 
            prefixToRemove-=region.getIntervalAt(start).getMaxLength(), start++);
    // The start < end bound keeps suffix dropping from reaching intervals already dropped as
    // prefix.
    int end = n;
    for(; start < end && region.getIntervalAt(end - 1).getMaxLength() < suffixToRemove; 
            suffixToRemove-=region.getIntervalAt(end - 1).getMaxLength(), end--);    

    // do the contraction
    if(start == end)
      return null;
    List<Interval> result = new ArrayList<>();
    for(int i = start; i < end; i++)
      result.add(region.getIntervalAt(i));
    
    Interval first = result.get(0);
    result.set(0, first.getInterval(first.getFirstPos().getMovedPosition(prefixToRemove), first.getLastPos(), first.getStrand()));
    Interval last = result.get(result.size() - 1);
    result.set(result.size() - 1, last.getInterval(last.getFirstPos(), last.getLastPos().getMovedPosition(-suffixToRemove), last.getStrand()));
    return new Region(result);    
  }
 
  /**
   * Replaces the outer end of the first interval with p1 and that of the last with p2. With one
   * interval both apply, because the last is read after the first is written.
   */
  private static Region getExpandedIntervals(Region region, Position p1, Position p2)
  {
    int n = region.numIntervals();
    List<Interval> result = new ArrayList<>(n);
    for(Interval interval: region)
      result.add(interval);

    Interval first = result.get(0);
    result.set(0, first.getInterval(p1, first.getLastPos(), first.getStrand()));
    Interval last = result.get(n - 1);
    result.set(result.size() - 1, last.getInterval(last.getFirstPos(), p2, last.getStrand()));
    return new Region(result);    
  }
  
  /**
   * Returns the same instance when no interval is external, and null when all are.
   */
  public static Region getRegionWithoutExternalIntervals(Region region)
  {
    if(region == null)
      return null;
    for(Interval interval: region)
    {
      if(interval instanceof ExternalInterval)
      {
        // A fresh iterator lets the filter see all intervals from the start.
        Iterator<Interval> filteredIterator = IteratorTools.getFilteredIterator(region.getIntervalIterator(), EXCLUDE_EXTERNAL_INTERVALS_FILTER);
        if(!filteredIterator.hasNext())
          return null;
        return new Region(filteredIterator);
      }
    }
    return region;
  }
  
  
  private static final Filter<? super Interval> EXCLUDE_EXTERNAL_INTERVALS_FILTER = new Filter<Interval>(){
    @Override
    public boolean doesInclude(Interval interval)
    {
      return !(interval instanceof ExternalInterval);
    }
  };

  /**
   * Returns the holes between intervals within [0, len], last hole first, or null if
   * the intervals overlap or are unordered. Ignores ExternalIntervals.
   */
  public static List<DoubleInt> getHoles(Region region, int len) {
    // Holes are prepended, giving the last hole first. Intervals [2,4], [6,8] with len 10 give
    // (8,10), (4,6), (0,2).
    List<DoubleInt> result=new LinkedList<>();
    Iterator<Interval> i = region.getIntervalIterator();
    Interval interval;
    Position delEnd;

    int lastEnd = 0; 	
    while (i.hasNext()) 
    {
      interval=i.next();
      if(interval instanceof ExternalInterval)
        continue;
      delEnd = interval.getFirstPos();
      // A start before the previous end means overlap or disorder, so null is returned.
      if(delEnd.getMin() < lastEnd)
        return null;
      if(lastEnd < delEnd.getMin())
        result.add(0, new DoubleInt(lastEnd, delEnd.getMin()));
      lastEnd = interval.getLastPos().getMax();
    }
    // A trailing hole up to len is added only when the last interval stops short of len.
    if(lastEnd < len)
        result.add(0, new DoubleInt(lastEnd, len));
    return result; 
  }

  /**
   * Only holes between consecutive non-external intervals, from the previous last position to the
   * next first position; nothing before the first or after the last. Null when fewer than two such
   * intervals exist, or when a start's min lies before the previous end's min.
   */
  public static Region getHolesAsRegion(Region region)
  {
    List<Interval> result = new ArrayList<>();
    Iterator<Interval> i = region.getIntervalIterator();
    Interval interval;
    Position delEnd;

    Position lastEnd = null;     
    while (i.hasNext()) 
    {
      interval=i.next();
      if(interval instanceof ExternalInterval)
        continue;
      delEnd = interval.getFirstPos();
      // The first interval only seeds lastEnd.
      if(lastEnd == null)
        lastEnd = interval.getLastPos();
      else
      {
        if(delEnd.getMin() < lastEnd.getMin())
          return null;
        result.add(new SimpleInterval(lastEnd, delEnd, region.getStrand()));
      }
      lastEnd = interval.getLastPos();
    }
    return result.isEmpty() ? null : new Region(result);
  } 

  /**
   * Lists every covered position in interval order, from first min up to but not including last
   * max; empty intervals add nothing. Null gives an empty array.
   */
  public static int[] mapRegion(Region r)
  {
    if(r == null)
      return ArrayTools.NO_INTS;
    int[] result = new int[r.getSize()];
    int i = 0;
    for(Interval interval: r)
    {
      int j = interval.getFirstPos().getMin();
      int m = interval.getLastPos().getMax();
      while(j < m)
      {
        result[i++] = j++;
      }
    }
    return result;
  }
  
  public static boolean isIntersecting(Region a, Region b)
  {
    // Uses each interval's outer span, so gaps between its positions are not considered.
    for(Interval aInterval : a)
    {
      if(b.isIntersecting(aInterval.getFirstPos().getMin(), aInterval.getLastPos().getMax()))
        return true;
    }
    return false;
  }
  
  /**
   * The result is sorted, with overlapping or touching intervals merged as in
   * getOrderedRegionWithoutOverlaps.
   */
  public static Region union(Region... regions)
  {
    if(regions.length == 0)throw new IllegalArgumentException("Expects at least one input");
    List<Interval> intervals = new ArrayList<>();
    for(Region region : regions)
      for(Interval interval : region)
        intervals.add(interval);
    return getOrderedRegionWithoutOverlaps(new Region(intervals));
  }
  
  /**
   * A single region is returned as is. The result is empty as soon as one pairwise intersection is
   * null.
   */
  public static Optional<Region> intersection(Region... regions)
  {
    if(regions.length == 0)
      throw new IllegalArgumentException("Expects at least one input");
    Region intersection = null;
    for(Region region : regions)
    {
      if(intersection == null)
        intersection = region;
      else
      {
        intersection = intersection.getIntersection(region);
        if(intersection == null)
          return Optional.empty();
      }
    }
    return Optional.of(intersection);
  }
  
  /**
   * Sorting follows the regions' start, not the text. The string is computed once at construction.
   */
  public static class RegionString implements Comparable<RegionString>
  {
    public RegionString(Region region)
    {
      this.string = region.toUserString(); 
      this.region = region;
    }
    
    public String string;
    private final Region region;

    @Override
    public String toString() { return string; }

    @Override
    public int compareTo(RegionString o) { return Region.ASCENDING_START_COMPARATOR.compare(region, o.region); }
  }
}
