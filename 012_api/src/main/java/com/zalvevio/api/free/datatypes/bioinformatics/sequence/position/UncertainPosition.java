/*
 * Represents a coordinate known only to lie between min and max, written as "(min.max)", with
 * parsing, shifting, clamping and a persisted value form. There is no instance cache: each method
 * that returns an UncertainPosition builds a new one. A bounded move that falls wholly outside the
 * range returns an OpenPosition at the nearest limit instead.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.position;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.position.UncertainPositionValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  UncertainPosition is an uncertain Position Point.

  It extends Position consisting likewise of two integers, min and max.
*/
public final class UncertainPosition extends IntervalPosition implements Replaceable {

    static final long serialVersionUID = 1306945504874018175L;


    private static final Pattern TO_STRING_PATTERN;
    static {
    	String groupedInteger = "("+StringTools.INTEGER.pattern()+")";
    	// Matches "(" integer "." integer ")" against the whole string, with groups 1 and 2
    	// capturing min and max in the order written.
    	TO_STRING_PATTERN = Pattern.compile("\\("+groupedInteger+"\\."+groupedInteger+"\\)");
    }
    
    
    static boolean isToString(String s) {
    	return TO_STRING_PATTERN.matcher(s).matches();
    }
    
    UncertainPosition(String s) throws ParseException {
    	Matcher m = TO_STRING_PATTERN.matcher(s);
    	if (m.matches()) {
    		try {
    			min = Integer.parseInt(m.group(1));
    			max = Integer.parseInt(m.group(2));
    		} catch (NumberFormatException nfe) {
    			// A number the pattern accepts but parseInt rejects, such as one beyond the int
    			// range, becomes a ParseException at offset 0.
    			throw new ParseException("Cannot parse as number: "+s, 0);
    		}
    	} else {
    		throw new ParseException("Cannot parse as OpenPosition: "+s, 0);
    	}
    }
    
    /**
     Creates new UncertainPosition with given min and max.
     */
    public UncertainPosition(int min, int max) {
        super(min, max);
    }

    public String toString() {
        return "(" + getMin() + "." + getMax() + ")";
    }
    
    
    public Position getMovedPosition(int offset) {
        return new UncertainPosition(min + offset, max + offset);
    }
    
    
    public Position getMovedPositionBounded(int offset, int bound) {
		// Example with min 5, max 20 and bound 100: offset -10 gives (-5,10), which is clamped to
		// (0,10). Offset -25 puts max below 0 and returns OpenPosition 0, and a shifted min above
		// bound returns OpenPosition bound.
		int offsetMin = min + offset;
		int offsetMax = max + offset;
		if (offsetMax < 0) {
			return OpenPosition.valueOf(0);
		}
		if (offsetMin > bound) {
			return OpenPosition.valueOf(bound);
		}
		return new UncertainPosition(Math.max(0, offsetMin), Math.min(bound, offsetMax));
	}
	
	
    public Position getPositionWithNewEnds(int newMin, int newMax) {
    	return new UncertainPosition(newMin, newMax);
    }
    
    
    public String getGBString(boolean leftBound) {
		int tmpMin = min;
		int tmpMax = max;
		// Both ends get the same shift whatever leftBound is: (0.5) becomes "(1.5)" and (-3.0)
		// becomes "(-3.-1)".
		if (tmpMin >= 0) tmpMin++;
		if (tmpMax <= 0) tmpMax--;
        return "(" + tmpMin + "." + tmpMax + ")";
    }
    
    
// UncertainPosition persistent form    
    public UncertainPosition() {
    }
    
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes an UncertainPositionValue with both ends; restoreState copies them
        // back and fails the cast for any other type.
        UncertainPositionValue upv = new UncertainPositionValue();
		upv.max = max;
		upv.min = min;
        return upv;
    }
    
    public void restoreState( Object value ) {
		UncertainPositionValue upv = (UncertainPositionValue)value;		
		max = upv.max;
		min = upv.min;
    }

}
