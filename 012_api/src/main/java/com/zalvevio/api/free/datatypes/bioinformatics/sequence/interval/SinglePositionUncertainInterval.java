package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.interval.SinglePositionUncertainIntervalValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an interval of positions where only one position is definite but neither which
 */
public final class SinglePositionUncertainInterval extends Interval implements Replaceable {
    /**
     * Creates a new Interval object on the plus strand
     * @param firstPos the first position
     * @param lastPos the last position
     */
    public SinglePositionUncertainInterval(final int firstPos, final int lastPos){
        this(firstPos, lastPos, Region.Strand.PLUS);
    }

    /**
     * Creates a new Interval object with a specified strand
     * @param firstPos the first position
     * @param lastPos the last position
     * @param strand the strand
     */
    public SinglePositionUncertainInterval(final int firstPos, final int lastPos, final Region.Strand strand){
        this(SimplePosition.valueOf(firstPos), SimplePosition.valueOf(lastPos), strand);
    }

    /**
     * Creates a new Interval object on the plus strand
     * @param firstPos the first position
     * @param lastPos the last position
     */
    public SinglePositionUncertainInterval(final Position firstPos, final Position lastPos){
        this(firstPos, lastPos, Region.Strand.PLUS);
    }

    /**
     * Creates a new Interval object with a specified strand
     * @param firstPos the first position
     * @param lastPos the last position
     * @param strand the strand
     */
    public SinglePositionUncertainInterval(final Position firstPos, final Position lastPos, final Region.Strand strand){
        super(firstPos, lastPos, strand);
    }



    // Mesot serialisation lookup
    private final static Pattern TO_STRING_PATTERN = Pattern.compile("("+Region.Strand.TO_SHORT_STRING_PATTERN+")\\(uncertain:(.+)\\.\\.(.+)\\)");

    /**
     * SimpleInterval's pattern also accepts this text, because 'uncertain:' fits its first group.
     * This check therefore has to be tried before SimpleInterval.isToString to tell the two apart.
     */
    static boolean isToString(String s) {
        return TO_STRING_PATTERN.matcher(s).matches();
    }

    /**
     * Parses a short strand code followed by (uncertain:first..last). As in SimpleInterval, the
     * greedy first group splits at the last '..'.
     */
    SinglePositionUncertainInterval(final String s) throws ParseException {
        Matcher matcher = TO_STRING_PATTERN.matcher(s);
        if (matcher.matches()) {
            this.strand = Region.Strand.fromShortString(matcher.group(1));
            this.firstPos = Position.fromString(matcher.group(2));
            this.lastPos = Position.fromString(matcher.group(3));
        } else {
            throw new ParseException("The string '" + s + "' does not match the pattern '" + TO_STRING_PATTERN.pattern() + "'", 0);
        }
    }



    public Interval getInterval(Position firstPos, Position lastPos, final Region.Strand strand) {
		// Returning this type keeps the interval uncertain when IntervalTools moves it or slices
		// it.
		return new SinglePositionUncertainInterval(firstPos, lastPos, strand);
	}



    public boolean isSimple() {
		// Always false, so this type is never put in a lean form; writeReplace stores whole
		// Position objects.
		return false;
	}



    public String toString(final Region.Strand strand){
        if (this.strand == strand)
            return "uncertain:" + firstPos + ".." + lastPos;
        return toString();
    }



    public String getGBString(boolean parentRegionStrandUndefined)
    {
        // Written as (first.last) with a single dot. parentRegionStrandUndefined is not used, so
        // no complement( ) wrapper is added even on the minus strand.
        return "("+getFirstPos().getGBString(true) + "." + getLastPos().getGBString(false)+")";
    }


	public SinglePositionUncertainInterval() {}


	static final long serialVersionUID = 9088779567466520893L;



    public Object writeReplace() throws ObjectStreamException {
        final SinglePositionUncertainIntervalValue siv = new SinglePositionUncertainIntervalValue();
        siv.firstPos = firstPos;
        siv.lastPos = lastPos;
        siv.strand = convertStrand2Int(strand);
        return siv;
    }



    public void restoreState(Object value) {
        // Only a SinglePositionUncertainIntervalValue is accepted; any other value type throws
        // ClassCastException.
        final SinglePositionUncertainIntervalValue siv = (SinglePositionUncertainIntervalValue)value;
        firstPos = (Position) siv.firstPos;
        lastPos = (Position) siv.lastPos;
        strand = convertInt2Strand(siv.strand);
    }
}
