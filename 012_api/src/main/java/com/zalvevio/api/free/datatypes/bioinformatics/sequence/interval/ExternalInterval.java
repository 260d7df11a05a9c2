/*
 * Describes an interval whose positions lie on another sequence named by an accession string.
 * Every copy made through getInterval carries that accession, so inherited operations like
 * getComplement and getIntersectionInterval keep it. The string form "ext:first..last" omits the
 * accession, while the GenBank-style form puts the accession and a colon before the positions.
 * Serialization swaps the object for an ExternalIntervalValue, and restoreState copies its fields
 * back.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.STRAND_MINUS;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.interval.ExternalIntervalValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExternalInterval extends Interval implements Replaceable {
    static final long serialVersionUID = -4069794673796829399L;

    /**
     * Not used by equals or hashCode, which are final in Interval and compare only positions and
     * strand.
     */
    private String accession;
    
    public ExternalInterval(int firstPos, int lastPos, String accession) {
        this(firstPos, lastPos, Strand.PLUS, accession);
    }

    public ExternalInterval(Position firstPos, Position lastPos, String accession) {
        this(firstPos, lastPos, Strand.PLUS, accession);
    }

    /**
     * Construct a new external interval between the specified positions on the specified strand.
     * @param firstPos  
     * @param lastPos  
     * @param strand
     * @param accession
     * @throws IllegalArgumentException if {@code firstPos > lastPos}.
     */
    public ExternalInterval(int firstPos, int lastPos, Strand strand, String accession) {
        this(SimplePosition.valueOf(firstPos), SimplePosition.valueOf(lastPos), strand, accession);
    }

    /**
     * Construct a new external interval between the specified positions on the specified strand.
     * @param firstPos  
     * @param lastPos  
     * @param strand 
     * @param accession 
     * @throws IllegalArgumentException if {@code firstPos.getMin() > lastPos.getMax()}.
     */
    public ExternalInterval(Position firstPos, Position lastPos, Strand strand, String accession) {
        super(firstPos, lastPos, strand);
        this.accession = accession;
    }
    
    /**
     * Group 2 is greedy, so the split falls at the last ".."; for "ext:10..20" inside the
     * parentheses, groups 2 and 3 are "10" and "20".
     */
    private static final Pattern TO_STRING_PATTERN = Pattern.compile("("+Strand.TO_SHORT_STRING_PATTERN+")\\(ext:(.+)\\.\\.(.+)\\)");
    
    static boolean isToString(String s) {
        return TO_STRING_PATTERN.matcher(s).matches();
    }

    /**
     * The accession is not in the string form, so it stays null here. The implicit no-argument
     * superclass constructor runs, so no first-after-last check is made.
     */
    ExternalInterval(String s) throws ParseException {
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
    public boolean isSimple() {
        return false;
    }

    /** Returns the accession string for {@code this}. */
    public String getAccession() {
        return accession;
    }

    @Override
    public Interval getInterval(Position firstPos, Position lastPos, Strand strand) {
        // Passing accession on keeps it on complements, strand changes and intersections, which
        // the superclass builds through this method.
        return new ExternalInterval(firstPos, lastPos, strand, accession);
    }
    
	@Override
	public String toString(Strand strand) {
		if( strand == getStrand() ) return "ext:"+firstPos+".."+lastPos;
		else return toString();
	}

	@Override
	public String getGBString(boolean parentRegionStrandUndefined) {
		StringBuffer sb = new StringBuffer();
		// The accession prefix comes before any complement wrapper, giving accession, colon, then
		// complement(...) for a minus strand when the flag is true.
		sb.append( getAccession()+":" );
		
		if( parentRegionStrandUndefined && getStrand()==STRAND_MINUS ) sb.append("complement(");
		// When lastPos moved back by one equals firstPos, only the first position is written
		// instead of a range.
		Position lastPosition = lastPos.getMovedPosition(-1);
		if( firstPos.equals( lastPosition ) )
			sb.append( firstPos.getGBString(true) );
		else
			sb.append( firstPos.getGBString(true) + ".." + lastPos.getGBString(false) );
		if( parentRegionStrandUndefined && getStrand()==STRAND_MINUS ) sb.append(")");
		
		return sb.toString();
	}
	
    public ExternalInterval() {}

    @Override
    public Object writeReplace() throws ObjectStreamException {
	ExternalIntervalValue	eiv = new ExternalIntervalValue();
	eiv.firstPos = this.firstPos;
	eiv.lastPos = this.lastPos;
	// Stored as 1 for plus, -1 for minus and 0 otherwise; restoreState maps 0 to STRAND_UNDEFINED.
	eiv.strand = convertStrand2Int( this.strand );
	eiv.accession = this.accession;
	return eiv;
    }
    public void restoreState( Object value ) {
	ExternalIntervalValue	eiv = (ExternalIntervalValue)value;
	// Fields are copied as they stand, without the constructor's position check.
	this.firstPos = (Position)eiv.firstPos;
	this.lastPos = (Position)eiv.lastPos;
	this.strand = convertInt2Strand( eiv.strand );
	this.accession = eiv.accession;
    }
}
