/*
 * Holds an interval with a first position, a last position and a strand. It can be built from
 * Positions or plain ints, parsed back from its short string form, and written as a GenBank-style
 * location. For serialisation, writeReplace picks one of two value objects. When isSimple holds it
 * uses a compact one with start, end and one byte that packs the strand and open-position flags;
 * otherwise it uses one holding the Position objects. restoreState undoes either form, so the byte
 * packing and the decoding thresholds must stay in step.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.interval.LeanSimpleIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.SimpleIntervalValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a simple interval with definite first and last positions
 */
public final class SimpleInterval extends Interval implements Replaceable {
    /**
     * These are added to the strand byte to flag an OpenPosition at either end. With a strand byte
     * of 1 and both ends open the code is 1+3+6=10, and restoreState decodes it as 10, then 4,
     * then 1.
     */
    private static final byte FIRST_POS_OPEN_ADDER = 3;
    private static final byte LAST_POS_OPEN_ADDER = 6;

    /**
     * Creates a new Interval object on the plus strand
     * @param firstPos the first position
     * @param lastPos the last position
     */
    public SimpleInterval(Position firstPos, Position lastPos){
        super(firstPos, lastPos, Region.STRAND_PLUS);
    }

    /**
     * Creates a new Interval object with a specified strand
     * @param firstPos the first position
     * @param lastPos the last position
     * @param strand the strand
     */
    public SimpleInterval(Position firstPos, Position lastPos, final Region.Strand strand){
        super(firstPos, lastPos, strand);
    }

    /**
     * Create a new Interval with specified first and last positions on the plus strand
     * @param firstPos the first position
     * @param lastPos the last position
     */
    public SimpleInterval(int firstPos, int lastPos){
        // Plain ints are wrapped as SimplePosition, so an interval built this way is always
        // simple.
        this(SimplePosition.valueOf(firstPos), SimplePosition.valueOf(lastPos), Region.STRAND_PLUS);
    }

    /**
     * Create a new Interval with specified first and last positions and a specified strand
     * @param firstPos the first position
     * @param lastPos the last position
     * @param strand the strand
     */
    public SimpleInterval(int firstPos, int lastPos, final Region.Strand strand){
        this(SimplePosition.valueOf(firstPos), SimplePosition.valueOf(lastPos), strand);
    }

    // Mesot serialisation lookup
    private final static Pattern TO_STRING_PATTERN = Pattern.compile("("+Region.Strand.TO_SHORT_STRING_PATTERN+")\\((.+)\\.\\.(.+)\\)");

    /**
     * This is a full-string match, so a caller can test a string here before calling the parsing
     * constructor.
     */
    static boolean isToString(String s) {
        return TO_STRING_PATTERN.matcher(s).matches();
    }

    /**
     * The regex groups are strand, then first, then last. The first (.+) is greedy, so text with
     * several ".." splits at the last one.
     */
    SimpleInterval(String s) throws ParseException {
        Matcher matcher = TO_STRING_PATTERN.matcher(s);
        if (matcher.matches()) {
            this.strand = Region.Strand.fromShortString(matcher.group(1));
            this.firstPos = Position.fromString(matcher.group(2));
            this.lastPos = Position.fromString(matcher.group(3));
        } else {
            throw new ParseException("The string '" + s + "' does not match the pattern '" + TO_STRING_PATTERN.pattern() + "'", 0);
        }
    }

    /**
     * getMovedInterval and getSlicedRegion build their results through this method, so derived
     * intervals stay SimpleInterval.
     */
    public Interval getInterval(Position firstPos, Position lastPos, final Region.Strand strand) {
		return new SimpleInterval(firstPos, lastPos, strand);
	}



    /**
     * This decides the compact serial form, which keeps only first min, last max and open flags.
     */
    public boolean isSimple() {
		return firstPos instanceof SimplePosition ||
			(firstPos instanceof OpenPosition && lastPos instanceof SimplePosition) ||
                (lastPos instanceof OpenPosition && strand != null && firstPos.getMin() < lastPos.getMin() && 0 <= firstPos.getMin());
	}



    /**
     * The strand-free form is used only when the given strand matches this one; otherwise the full
     * no-argument form is returned.
     */
    public String toString(final Region.Strand strand){
        if (this.strand == strand)
            return firstPos + ".." + lastPos;
        return toString();
    }



    public String getGBString(boolean parentRegionStrandUndefined)
    {
        StringBuffer sb = new StringBuffer();
        if (parentRegionStrandUndefined && getStrand() == Region.STRAND_MINUS)
            sb.append("complement(");

        // The last position is treated as one past the end. For first 10 and last 11, the moved
        // last equals 10, so only the first position is written.
        Position lastPosition = lastPos.getMovedPosition(-1);
        if (firstPos.equals(lastPosition))
            sb.append(firstPos.getGBString(true));
        else sb.append(firstPos.getGBString(true) + ".." + lastPos.getGBString(false));

        if (parentRegionStrandUndefined && getStrand() == Region.STRAND_MINUS)
            sb.append(")");
        return sb.toString();
    }


	/**
	 * Positions and strand stay unset here until restoreState fills them.
	 */
	public SimpleInterval() {}


    private static final long serialVersionUID = -4829030082653095343L;



    public Object writeReplace() throws ObjectStreamException {
        if (isSimple()) {
            final LeanSimpleIntervalValue lsiv = new LeanSimpleIntervalValue();
            lsiv.start = firstPos.getMin();
            lsiv.end = lastPos.getMax();
            lsiv.strand = strand.asByte();
            // These flags let restoreState rebuild OpenPosition rather than SimplePosition from
            // the bare ints.
            if (firstPos instanceof OpenPosition)
                lsiv.strand += FIRST_POS_OPEN_ADDER;
            if (lastPos instanceof OpenPosition)
                lsiv.strand += LAST_POS_OPEN_ADDER;
            return lsiv;
        } else {
            final SimpleIntervalValue siv = new SimpleIntervalValue();
            siv.firstPos = firstPos;
            siv.lastPos = lastPos;
            siv.strand = convertStrand2Int(strand);
            return siv;
        }
    }



    public void restoreState(Object value) {
        if (value instanceof LeanSimpleIntervalValue liv) {
            byte b = liv.strand;

            // The last-position flag is tested first because its adder is larger. Subtracting it
            // leaves the first flag and strand for the next test.
            if (5 <= b) {
                lastPos = OpenPosition.valueOf(liv.end);
                b -= LAST_POS_OPEN_ADDER;
            } else
                lastPos = SimplePosition.valueOf(liv.end);

            if (2 <= b) {
                firstPos = OpenPosition.valueOf(liv.start);
                b -= FIRST_POS_OPEN_ADDER;
            } else
                firstPos = SimplePosition.valueOf(liv.start);

            strand = Region.Strand.fromByte(b);
        } else {
            // Any value that is not the compact form is cast directly, so an unexpected type
            // throws ClassCastException.
            final SimpleIntervalValue siv = (SimpleIntervalValue)value;
            firstPos = (Position) siv.firstPos;
            lastPos = (Position) siv.lastPos;
            strand = convertInt2Strand(siv.strand);
        }
    }
}
