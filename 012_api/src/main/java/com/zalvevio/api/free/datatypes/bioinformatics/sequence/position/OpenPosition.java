/*
 * Represents a single open-ended coordinate, written as "<" followed by the number, and converts
 * between that text, shared instances and a persisted value object. isToString tests a string
 * against the pattern. valueOf(String) extracts the number and passes it to valueOf(int), which
 * returns a shared instance for 0 to 255 and a new one otherwise. Moving or re-ending the position
 * always yields another OpenPosition built through valueOf(int).
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.position;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.position.OpenPositionValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  OpenPosition is a open Position Point.

  It extends Position consists likewise only of one integer, position.
*/
public final class OpenPosition extends PointPosition implements Replaceable {

    static final long serialVersionUID = 8819520557369653316L;
    
    
    /**
     * Matches the whole text "<" plus an integer; group 1 captures the number alone, so
     * valueOf(String) can parse it without the prefix.
     */
    private static final Pattern TO_STRING_PATTERN = Pattern.compile("<("+StringTools.INTEGER.pattern()+")");
    
    static boolean isToString(String s) {
    	return TO_STRING_PATTERN.matcher(s).matches();
    }
    static OpenPosition valueOf(String s) throws ParseException {
    	Matcher m = TO_STRING_PATTERN.matcher(s);
    	if (m.matches()) {
	    	try {
	          return valueOf(Integer.parseInt(m.group(1)));
	      } catch (NumberFormatException nfe) {
	          // Text the pattern accepts but Integer.parseInt rejects, such as a value outside the
	          // int range, is reported as a ParseException at error offset 0.
	          throw new ParseException("Cannot parse as number: "+s, 0);
	      }
    	} else {
    		throw new ParseException("Cannot parse as OpenPosition: "+s, 0);
    	}
    }
    
    
    private static class OpenPositionCache {
      
      static final OpenPosition[] CACHE;
      
      static {
        // Instances for 0 to 255 are built once, when this holder class is first used, so
        // valueOf(int) returns the same object for those values. Larger or negative values get new
        // objects, so compare positions with equals, not ==.
        CACHE = new OpenPosition[256];
        for (int i = 0; i < CACHE.length ; ++i) {
          CACHE[i] = new OpenPosition(i);
        }
      }
    }
    /**
      Creates new OpenPosition with given integer.
    */
    public static OpenPosition valueOf(int pos) { 
      if ( 0 <= pos && pos < OpenPositionCache.CACHE.length) {
        return OpenPositionCache.CACHE[pos];
      }
      return new OpenPosition(pos); 
    }


    private OpenPosition(int position) {
        super(position);
    }

    public String toString() {
        return "<" + getMin();
    }
    
    
    public Position getMovedPosition(int offset) {
        return valueOf(position + offset);
    }
    
    
    public Position getMovedPositionBounded(int offset, int bound) {
		// Clamps the result to the range 0 to bound: position 10 with offset -15 gives position 0,
		// and with offset 100 and bound 50 it gives 50; otherwise the plain sum is used.
		if (position + offset < 0) {
		  return valueOf(0);
		}
		if (position + offset > bound) {
		  return valueOf(bound);
		}
    	return valueOf(position + offset);
    }
    
    
    public Position getPositionWithNewEnds(int newMin, int newMax) {
    	// Only newMin is used and newMax is discarded, since the point has one coordinate.
    	return valueOf(newMin);
    }
    
    
    public String getGBString(boolean leftBound) {
		// Shifts a non-negative left end up by one and a non-positive right end down by one.
		// Position 4 gives "<5" as a left bound and ">4" as a right bound, and position 0 as a
		// right bound gives ">-1".
		int tmp = position;
		if (leftBound && tmp >= 0) tmp++;
		if (!leftBound && tmp <= 0) tmp--;
        if (!leftBound) return ">" + tmp;
    	else return "<" + tmp;
    }
    

// OpenPosition persistent form.
    public OpenPosition() {
    }
    
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes an OpenPositionValue holding just the coordinate in place of this
        // object.
        OpenPositionValue opv = new OpenPositionValue();
		opv.position = position;
        return opv;
    }
    
    public void restoreState( Object value ) {
		// Copies the coordinate back from an OpenPositionValue; any other argument type fails the
		// cast with ClassCastException.
		OpenPositionValue opv = (OpenPositionValue)value;
		position = opv.position;
    }
}
