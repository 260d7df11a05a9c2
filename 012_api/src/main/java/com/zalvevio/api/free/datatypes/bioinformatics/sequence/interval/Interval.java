package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.STRAND_MINUS;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.STRAND_PLUS;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.STRAND_UNDEFINED;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** An Interval is a stretch between two positions on a single strand of a sequence.
 * The {@code getInterval*} methods return new intervals rather than modifying the original one.
 * <ul>
 * <li> At position 7 there is a SNP
 * <li> From 10 to 20 there is a gene
 * <li> From 13 to 15 there is an exon
 * </ul>
 */
public abstract class Interval {
	

    /** The first position of the interval. */
    protected Position firstPos;
    /** The last position of the interval. */
    protected Position lastPos;
    /** The strand of the interval. It is not serialized directly but restored from an int value. */
    protected transient Strand strand;

    /** Construct a new interval between the specified positions.
     * 
     * @param firstPos
     * @param lastPos
     * @param strand
     * 
     * @throws IllegalArgumentException if {@code firstPos.getMin() > lastPos.getMax()}.
     */
    public Interval(Position firstPos, Position lastPos, Strand strand) {
        // Equal ends are allowed, which gives a zero-length interval between residues. Only a
        // minimum greater than the maximum is rejected.
        if( firstPos.getMin() > lastPos.getMax() ) {
            throw new IllegalArgumentException("Start position \""+firstPos+ "\" is greater than end position \""+lastPos+"\".");
        }
        
        this.firstPos = firstPos;
        this.lastPos = lastPos;
        this.strand = strand;
    }

    /**
     * Construct a new simple interval between the specified positions on the plus strand.
     * @param firstPos The start position.
     * @param lastPos The end position (>= start position).
     * @throws IllegalArgumentException if {@code firstPos > lastPos}.
     */
    public Interval(int firstPos, int lastPos) {
        this(SimplePosition.valueOf(firstPos), SimplePosition.valueOf(lastPos), STRAND_PLUS);
    }

    /** Static factory for instances of this class with simple positions on the plus strand.
     * 
     * @param start The start position. Note that the interval will be backed by {@link BetweenInterval}
     * if {@code start == stop}.
     * @param stop The end position.
     */
    public static Interval createSimple(int start, int stop) {
        return createSimple(start, stop, STRAND_PLUS);
    }
    
    public static Interval createOpen(OpenPosition start, OpenPosition stop, Strand strand) {
        if(stop.getMax() < start.getMin()) {
            throw new IllegalArgumentException("end cannot be less than start: "+start.getMin()+".."+stop.getMax());
        }

        if(strand == null) {
            throw new NullPointerException("strand cannot be null");
        }
        // A start minimum equal to the stop maximum gives a zero-length BetweenInterval. Any other
        // range gives a SimpleInterval.
        return 
                (start.getMin() == stop.getMax()) ?
                        new BetweenInterval(start, stop, strand) :
                            new SimpleInterval(start, stop, strand);
    }

    /** Static factory for instances of this class with simple positions.
     *
     * @param start The start position. Note that the interval will be backed by {@link BetweenInterval}
     * if {@code start == end}.
     * @param end The end position.
     * @param strand The strand for the interval.
     */
    public static Interval createSimple(int start, int end, Strand strand) {
        // The range check runs before the null-strand check. For example, (5, 5) gives a
        // BetweenInterval and (5, 8) gives a SimpleInterval.
        if(end < start) {
            throw new IllegalArgumentException("end cannot be less than start: "+start+".."+end);
        }
        
        if(strand == null) {
            throw new NullPointerException("strand cannot be null");
        }
        return (start == end) ?
                new BetweenInterval(start, end, strand) :
                new SimpleInterval(start, end, strand);
    }


    /** Return {@code true} if {@code this} is an interval between two simple positions. */
    public abstract boolean isSimple();
    
    /** Return the first position of this interval. */
    public Position getFirstPos() {
        return firstPos;
    }

    /** Return the distance from the minimum of the first position to the maximum of the last position. */
    public int getMaxLength() {
        // The end is exclusive, so 10..20 has a length of 10 and a zero-length interval has a
        // length of 0.
        return lastPos.getMax() - firstPos.getMin();
    }

    /** Return the last position of this interval. */
    public Position getLastPos() {
        return lastPos;
    }
    
    public Strand getStrand() {
        return strand;
    }
    
    /** @see #isIntersecting(Interval). 
     * @param start The start position of the interval to check for.
     * @param end The end position of the interval to check for.
     */
    public boolean isIntersecting(int start, int end) {
        int min = getFirstPos().getMin();
        int max = getLastPos().getMax();
        // Intervals are half-open, so ranges that only touch do not intersect unless one of them
        // is empty. For example, 10..20 and 20..30 do not intersect, but 10..20 and 20..20 do.
        boolean oneIsEmpty = start==end || min == max;
        
        if(min < start) {
            return start < max || (oneIsEmpty && start == max);
        } else if(start < min) {
            return min < end || (oneIsEmpty && min == end);
        } else {
            // Equal starts always count as intersecting.
            return true;
        }
    }

    /** Return {@code true} if this interval lies within the interval from {@code start} to {@code end}. 
     * @param start The start position of the interval to check for.
     * @param end The end position of the interval to check for.
     */
    public boolean isContainedWithin(int start, int end) {
        int min = getFirstPos().getMin();
        int max = getLastPos().getMax();
        
        // A zero-length interval counts as contained only when it lies strictly inside the range.
        // For example, 5..5 is within 4..10 but not within 5..10.
        return start <= min && max <= end && (min < max || (start < min && max < end));        
    }
    

    /** Check to see whether the given position is in the interval.
     * 
     * @param pos The position to check.
     * @param isBetweenResidues Should be true if {@code pos} denotes a position between residues.
     */
    public boolean isInInterval(int pos, boolean isBetweenResidues) {
        int start = getFirstPos().getMin();
        int end = getLastPos().getMax();
        
        // Take the interval 10..20. Residue 10 is inside and residue 20 is not. The between
        // position 15 is inside, but the between positions 10 and 20 are not.
        if(!isBetweenResidues && start <= pos && pos < end) {
            //The normal case
            return true;
        } else if(isBetweenResidues && start == end && start == pos) {
            //The interval is itself the between position given
            return true;
        } else if(isBetweenResidues && start < pos && pos < end) {
            //The between position lies strictly inside the interval
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isIntersecting(Interval interval) {
        return isIntersecting(interval.getFirstPos().getMin(), interval.getLastPos().getMax());
    }
    
    public Interval getIntervalOnStrand(Strand strand) {
        if(getStrand() == strand) {
            // Returns the same instance when no strand change is needed.
            return this;
        } else {
            return getInterval(firstPos, lastPos, strand);
        }
    }

    /** Return an interval with the same coordinates but on the complementary strand. This operation is reversible. */
    public Interval getComplement() {
        if(getStrand() == STRAND_MINUS) {
            return getInterval(firstPos, lastPos, STRAND_PLUS);
        } else if(getStrand() == STRAND_PLUS) {
            return getInterval(firstPos, lastPos, STRAND_MINUS);
        } else {
            // Any strand other than plus or minus, including undefined, has no complement, so this
            // is returned unchanged.
            return this;
        }
    }
    
    /** Return an interval of the same kind as {@code this} with the specified positions and strand.
     * 
     * @param firstPos the first position of the returned interval
     * @param lastPos the last position of the returned interval
     * @param strand the strand of the returned interval
     */
    public abstract Interval getInterval(Position firstPos, Position lastPos, Strand strand);
    
    public Region getDifference(Interval interval) {
        if(!isIntersecting(interval)) {
            return new Region(this);
        } else
        //Here we assume that they are intersecting...
        if(interval.getFirstPos().getMin() <= getFirstPos().getMin()) {
            if(interval.getLastPos().getMax() >= getLastPos().getMax()) {
                // Returns null rather than an empty Region when the argument covers this interval,
                // so callers must check for null.
                return null;
            } else {
                return new Region(OpenPosition.valueOf(interval.getLastPos().getMax()), getLastPos(), getStrand());
            }
        } else {
            if(interval.getLastPos().getMax() >= getLastPos().getMax()) {
                return new Region(getFirstPos(), OpenPosition.valueOf(interval.getFirstPos().getMin()), getStrand());
            } else {
                // A removal from the middle leaves two pieces. For example, 10..30 minus 15..20
                // gives 10..15 and 20..30, with each cut end as an OpenPosition.
                List<Interval> regList = new ArrayList<Interval>();
                //One interval before and one after the given interval.
                regList.add(getInterval(getFirstPos(), OpenPosition.valueOf(interval.getFirstPos().getMin()), getStrand()));
                regList.add(getInterval(OpenPosition.valueOf(interval.getLastPos().getMax()), getLastPos(), getStrand()));
                return new Region(regList);
            }
        }
    }
    
    public Region getIntersection(Interval interval) {
        Interval intersection = getIntersectionInterval(interval); 
        return (intersection == null) ? null : new Region(intersection);
    }

	public Region getIntersection(Region region) {
		if(region == null) {
			return null;
		}
		List<Interval> intervals = new ArrayList<Interval>(region.numIntervals());
		for(Iterator<Interval> it = region.getIntervalIterator(); it.hasNext(); ) {
			Interval interval = getIntersectionInterval(it.next()); 
			if(interval != null) {
				intervals.add(interval);
			}
		}
		// Returns null, not an empty Region, when the region is null or nothing overlaps.
		return intervals.isEmpty() ? null : new Region(intervals);
	}

    public Interval getIntersectionInterval(Interval interval) {
        return getIntersectionInterval(interval.getFirstPos().getMin(), interval.getLastPos().getMax());
    }

    /** Return the interval that is the intersection of {@code this} and the interval specified by the parameters.
     *
     * @param start A position to the left of the returned interval.
     * @param end A position to the right of the returned interval.
     */
    public Interval getIntersectionInterval(int start, int end) {
        if(!isIntersecting(start, end)) {
            return null;
        } else //Here we assume that they are intersecting...
        if(start <= getFirstPos().getMin()) {
            if(end >= getLastPos().getMax()) {
                // Returns this unchanged when the range covers it. Partial overlaps get
                // OpenPosition values at the cut ends.
                return this;
            } else {
                return getInterval(getFirstPos(), OpenPosition.valueOf(end), getStrand());
            }
        } else {
            if(end >= getLastPos().getMax()) {
                return getInterval(OpenPosition.valueOf(start), getLastPos(), getStrand());
            } else {
                return getInterval(OpenPosition.valueOf(start), OpenPosition.valueOf(end), getStrand());
            }
        }
    }
    
    public abstract String getGBString(boolean parentRegionStrand);

    @Override
    public final int hashCode() {
        // A value of 0 means "not yet computed", so a hash that is really 0 is recomputed on every
        // call. Because the cache is transient it resets on deserialization, but fields must not
        // change once the hash has been computed.
        if(cachedHashCode != 0) return cachedHashCode;
        
        final int prime = 31;
        int result = 1;
        result = prime * result + ((firstPos == null) ? 0 : firstPos.hashCode());
        result = prime * result + ((lastPos == null) ? 0 : lastPos.hashCode());
        result = prime * result + ((strand == null) ? 0 : strand.hashCode());
        return cachedHashCode = result;
    }
    
    transient private int cachedHashCode;
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Intervals of different subclasses are never equal, even with the same positions and
        // strand.
        if (obj == null || getClass() != obj.getClass())
            return false;
        final Interval other = (Interval) obj;
        if (firstPos == null) {
            if (other.firstPos != null)
                return false;
        } else if (!firstPos.equals(other.firstPos))
            return false;
        if (lastPos == null) {
            if (other.lastPos != null)
                return false;
        } else if (!lastPos.equals(other.lastPos))
            return false;
        if (strand == null) {
            if (other.strand != null)
                return false;
        } else if (!strand.equals(other.strand))
            return false;
        return true;
    }

    /** Orders intervals by the minimum of their first position. */
    public static final Comparator<Interval> START_POS_COMPARATOR = new Comparator<Interval>() {
        @Override
        public int compare(Interval i1, Interval i2) {
            return i1.getFirstPos().getMin() - i2.getFirstPos().getMin();
        }
    };

    // The strand is transient; it is read as an int value after the default fields.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The strand follows the default fields as an Integer, and the writer must use the same
        // order. A value of 1 means plus, -1 means minus, and anything else means undefined.
        int strand = (Integer)in.readObject();
        if (strand == 1)
            this.strand = STRAND_PLUS;
        else if (strand == -1)
            this.strand = STRAND_MINUS;
        else             
            this.strand = STRAND_UNDEFINED;
    }

	protected int convertStrand2Int( Strand strand ) {
		// Both a null strand and an undefined strand are written as 0, and 0 reads back as
		// STRAND_UNDEFINED.
		int strandInteger = 0;
		if( strand==STRAND_PLUS ) strandInteger = 1;
		else if( strand==STRAND_MINUS ) strandInteger = -1;
		return strandInteger;
	}
	protected Strand convertInt2Strand( int strandInteger ) {
		Strand strand = null;
		if( strandInteger==1 ) strand = STRAND_PLUS;
		else if( strandInteger==-1 ) strand = STRAND_MINUS;
		else strand = STRAND_UNDEFINED;
		return strand;
	}
	
	@Override
	public final String toString() {
		// Throws NullPointerException when the strand is null.
		return getStrand().toShortString()+"("+toString(getStrand())+')';
	}
	
	/** Return a string representation of this interval in the specified strand; if {@code strand} is not equal to {@link #getStrand()}, 
	 * then {@link #toString()} is used instead. */
	public abstract String toString(Strand strand);
	
	public static Interval fromString(String s) throws ParseException {
		// The text "null", which String.valueOf gives for a null reference, parses back to null.
		if(s == null || String.valueOf((Interval)null).equals(s)) {
			return null;
		} else
		if(ExternalInterval.isToString(s)) {
			return new ExternalInterval(s);
		} else
		if(BondInterval.isToString(s)) {
			return new BondInterval(s);
		} else
		if(SinglePositionUncertainInterval.isToString(s)) {
			return new SinglePositionUncertainInterval(s);
		} else
		if(SimpleInterval.isToString(s)) {
			return new SimpleInterval(s);
		} else
		if(BetweenInterval.isToString(s)) {
			return new BetweenInterval(s);
		} else {
			throw new ParseException("Cannot parse as Interval: "+s, 0);
		}
	}
	
    /**
     * Leaves all fields null until subclass or deserialization code sets them.
     */
    public Interval() {}

}
