/*
 * Marks an interval as a bond by wrapping a SimpleInterval and forwarding nearly every query to
 * it. The inherited firstPos, lastPos and strand fields stay unset, and only the wrapped interval
 * holds state. Inherited methods that go through the getters, such as isIntersecting(int, int) and
 * isContainedWithin, therefore still see the wrapped coordinates. Serialization swaps the object
 * for a BondIntervalValue, and restoreState rebuilds the wrapped interval from it.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.interval.BondIntervalValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A BondInterval models a bond interval on a sequence.
 * <p>
 * E.g.<br>
 * {@code
 * …
 * bond(1..3)
 * …
 * }
 * <p>
 * It is implemented by delegating to a wrapped SimpleInterval.
 */
public final class BondInterval extends Interval implements Replaceable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds all coordinates and the strand; it is null after the no-argument constructor until
     * restoreState sets it.
     */
    private SimpleInterval interval;
    
    public BondInterval(int firstPos, int lastPos, Strand strand) {
        interval = new SimpleInterval(firstPos, lastPos, strand);
    }

    public BondInterval(Position firstPos, Position lastPos, Strand strand) {
        interval = new SimpleInterval(firstPos, lastPos, strand);
    }

    /**
     * Construct a new bond interval between the specified positions on the plus strand.
     * @param firstPos 
     * @param lastPos 
     */
    public BondInterval(Position firstPos, Position lastPos) {
        interval = new SimpleInterval(firstPos, lastPos);
    }
    
    /**
     * Construct a new bond interval between the specified positions on the plus strand.
     * @param firstPos
     * @param lastPos 
     */
    public BondInterval(int firstPos, int lastPos) {
        interval = new SimpleInterval(firstPos, lastPos);
    }

    /**
     * Matches the inherited toString output, such as a strand short string followed by "(bond:"
     * and the wrapped form; group 1 is the strand text and group 2 the wrapped form.
     */
    private static final Pattern TO_STRING_PATTERN = Pattern.compile("("+Strand.TO_SHORT_STRING_PATTERN+")\\(bond:(.+)\\)");
    
    static boolean isToString(String s) {
        return TO_STRING_PATTERN.matcher(s).matches();
    }

    BondInterval(String s) throws ParseException {
        Matcher matcher = TO_STRING_PATTERN.matcher(s);
        if(matcher.matches()) {
            // Drops the "bond:" prefix and rebuilds the strand-plus-parentheses form that the
            // final Interval.toString gives the wrapped interval, so SimpleInterval parses its own
            // format.
            interval = new SimpleInterval(matcher.group(1)+"("+matcher.group(2)+")");
        } else {
            throw new ParseException("The string '"+s+"' does not match the pattern '"+TO_STRING_PATTERN.pattern()+"'", 0);
        }
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public Position getFirstPos() {
        return interval.getFirstPos();
    }

    /**
     * Overridden because the inherited version reads firstPos and lastPos directly, and those
     * fields are unset here.
     */
    @Override
    public int getMaxLength() {
        return interval.getMaxLength();
    }

    @Override
    public Position getLastPos() {
        return interval.getLastPos();
    }

    @Override
    public Strand getStrand() {
        return interval.getStrand();
    }

    @Override
    public boolean isIntersecting(Interval interval) {
        return this.interval.isIntersecting(interval);
    }

    /**
     * The result comes from the wrapped interval, so it is never this BondInterval object.
     */
    @Override
    public Interval getIntervalOnStrand(Strand strand) {
        return interval.getIntervalOnStrand(strand);
    }
    
    @Override
    public Interval getComplement() {
        return interval.getComplement();
    }
    
    @Override
    public Interval getInterval(Position firstPos, Position lastPos, Strand strand) {
        return interval.getInterval(firstPos, lastPos, strand);
    }

    @Override
    public Region getDifference(Interval interval) {
        return this.interval.getDifference(interval);
    }

    @Override
    public Region getIntersection(Interval interval) {
        return this.interval.getIntersection(interval);
    }

	@Override
	public Region getIntersection(Region region) {
		return interval.getIntersection(region);
	}

    @Override
    public Interval getIntersectionInterval(Interval interval) {
        return this.interval.getIntersectionInterval(interval);
    }

	/**
	 * No bond marker is added; the text is exactly that of the wrapped interval.
	 */
	@Override
	public String getGBString(boolean parentRegionStrand) {
		return interval.getGBString(parentRegionStrand);
	}
	
    @Override
    public String toString(Strand strand) {
        if(strand == getStrand()) {
            return "bond:"+interval.toString(strand);
        } else {
            return this.toString();            
        }
    }
    
    /**
     * Leaves interval null, so restoreState must run before any delegating method is called.
     */
    public BondInterval() {}

    @Override
    public Object writeReplace() throws ObjectStreamException {
	// The strand is stored as an int: 1 for plus, -1 for minus and 0 for anything else.
	BondIntervalValue	siv = new BondIntervalValue();
	siv.firstPos = this.interval.getFirstPos();
	siv.lastPos = this.interval.getLastPos();
	siv.strand = convertStrand2Int( this.interval.getStrand() );
	return siv;
    }
    public void restoreState( Object value ) {
	BondIntervalValue	siv = (BondIntervalValue)value;
	// A stored strand of 0 comes back as STRAND_UNDEFINED.
	this.interval = new SimpleInterval((Position)siv.firstPos, (Position)siv.lastPos, convertInt2Strand( siv.strand ) );
    }
}
