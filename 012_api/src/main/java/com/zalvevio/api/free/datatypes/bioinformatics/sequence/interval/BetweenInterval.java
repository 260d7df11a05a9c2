package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.STRAND_MINUS;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.interval.BetweenIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.LeanBetweenIntervalValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A BetweenInterval models an interval between two positions on a sequence.
 * <p>
 * E.g.<br>
 * {@code
 * …
 * DNA(join(1^2,2^3,4^5,6^7,8^9..10))
 * …
 * }
 */
public final class BetweenInterval extends Interval implements Replaceable {
    static final long serialVersionUID = -3864048400271419232L;

    /** Construct a new between interval between the specified positions on the plus strand.
     * 
     * @param firstPos the first position left of the returned interval
     * @param lastPos the first position right of the returned interval
     */
    public BetweenInterval(int firstPos, int lastPos) {
        this(firstPos, lastPos, Region.STRAND_PLUS);
    }

    /** Construct a new interval between the specified positions on the specified strand. 
     * 
     * @param firstPos the first position left of the returned interval.
     * @param lastPos the first position right of the returned interval. If this is equal to firstPos, then an interval representing the 
     * position will be returned.
     * @param strand
     */
    public BetweenInterval(int firstPos, int lastPos, Strand strand) {
        this(SimplePosition.valueOf(firstPos), SimplePosition.valueOf(lastPos), strand);
    }

    /** Construct a new between interval between the specified positions on the plus strand.
     * 
     * @param firstPos
     * @param lastPos
     * @throws IllegalArgumentException if {@code firstPos.getMin() > lastPos.getMax()}.
     */
    public BetweenInterval(Position firstPos, Position lastPos) {
        super(firstPos, lastPos, Strand.PLUS);
    }

    /** Construct a new between interval between the specified positions on the specified strand.
     * 
     * @param firstPos
     * @param lastPos
     * @throws IllegalArgumentException if {@code firstPos.getMin() > lastPos.getMax()}.
     */
    public BetweenInterval(Position firstPos, Position lastPos, Strand strand) {
        super(firstPos, lastPos, strand);
    }
    
    /**
     * Group 1 is the strand in short form and groups 2 and 3 are the two positions. The first ".+"
     * is greedy, so the split happens at the last '^' inside the parentheses.
     */
    private static final Pattern TO_STRING_PATTERN = Pattern.compile("("+Strand.TO_SHORT_STRING_PATTERN+")\\((.+)\\^(.+)\\)");
    
    static boolean isToString(String s) {
        return TO_STRING_PATTERN.matcher(s).matches();
    }

    /**
     * This constructor runs the no-argument super constructor, so the firstPos.getMin() <=
     * lastPos.getMax() check made by the position constructors is not applied to parsed text.
     */
    BetweenInterval(String s) throws ParseException {
        Matcher matcher = TO_STRING_PATTERN.matcher(s);
        if(matcher.matches()) {
            strand = Strand.fromShortString(matcher.group(1));
            firstPos = Position.fromString(matcher.group(2));
            lastPos = Position.fromString(matcher.group(3));
        } else {
            throw new ParseException("The string '"+s+"' does not match the pattern '"+TO_STRING_PATTERN.pattern()+"'", 0);
        }
    }

    @Override
    public Interval getInterval(Position firstPos, Position lastPos, Strand strand) {
        return new BetweenInterval(firstPos, lastPos, strand);
    }

    /** Return {@code true} if both positions are {@link SimplePosition}s with the same minimum, the strand is not {@code null}
     * and the position is not negative. */
    @Override
    public boolean isSimple() {
        // Only this case serializes as a single int, so both positions must share one minimum. A
        // non-null strand is also required, because writeReplace calls asByte on it.
        return (firstPos instanceof SimplePosition) && (lastPos instanceof SimplePosition) && 
                firstPos.getMin()==lastPos.getMin() && strand != null && 0 <= firstPos.getMin();
    }

    /** Return a string representation of this interval in the specified strand; if {@code strand} is not equal to {@link #getStrand()}, 
     * then {@link #toString()} is used instead. */
    @Override
    public String toString(Strand strand) {
        if(strand == getStrand()) {
            return firstPos+"^"+lastPos;
        } else {
            return this.toString();
        }
    }

    @Override
    public String getGBString(boolean parentRegionStrand) {
        StringBuffer sb = new StringBuffer();
        // The complement wrapper is added only when the caller asks for strand output and this
        // interval is on the minus strand. The closing parenthesis below uses the same test so the
        // brackets always pair.
        if(parentRegionStrand && getStrand() == STRAND_MINUS) {
            sb.append("complement(");
        }
        sb.append( firstPos.getGBString(false)+"^"+lastPos.getGBString(true));
        if(parentRegionStrand && getStrand() == STRAND_MINUS) {
            sb.append(")");
        }
        return sb.toString();
    }
    
    /**
     * Leaves all fields null until restoreState or subclass code fills them.
     */
    public BetweenInterval() {}

    @Override
    public Object writeReplace() throws ObjectStreamException {
    	// Simple intervals serialize as one position plus a strand byte. All others keep both
    	// positions, with the strand as an int: 1 for plus, -1 for minus, 0 otherwise.
    	if( isSimple() ) {
        LeanBetweenIntervalValue	lbiv = new LeanBetweenIntervalValue();
        lbiv.pos = this.firstPos.getMin();
        lbiv.strand = this.strand.asByte();
        return lbiv;
    	}
    	else {
        	BetweenIntervalValue	biv = new BetweenIntervalValue();
        	biv.firstPos = this.firstPos;
        	biv.lastPos = this.lastPos;
        	biv.strand = convertStrand2Int( this.strand );
        	return biv;
    	}
    }
    public void restoreState( Object value ) {
    	if( value instanceof LeanBetweenIntervalValue ) {
    		LeanBetweenIntervalValue	lbiv = (LeanBetweenIntervalValue)value;
	    	// The lean form holds one position, so both ends are rebuilt from it. This matches the
	    	// equal-minimum rule in isSimple.
	    	this.firstPos = this.lastPos = SimplePosition.valueOf(lbiv.pos);
	    	this.strand = Strand.fromByte(lbiv.strand);
    	}
    	else {
	    	// Any value that is not a LeanBetweenIntervalValue must be a BetweenIntervalValue, or
	    	// this cast throws ClassCastException.
	    	BetweenIntervalValue	biv = (BetweenIntervalValue)value;
	    	this.firstPos = (Position)biv.firstPos;
	    	this.lastPos = (Position)biv.lastPos;
	    	this.strand = convertInt2Strand( biv.strand );
    	}
    }
}
