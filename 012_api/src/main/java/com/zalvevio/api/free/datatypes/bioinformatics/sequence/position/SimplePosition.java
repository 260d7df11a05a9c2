/*
 * Represents a single exact coordinate written as a bare integer, with text parsing, a cache of
 * shared instances for 0 to 255 and a persisted value form. Parsing and moving go through
 * valueOf(int), so small coordinates reuse cached objects. A bounded move that leaves the range 0
 * to bound returns an OpenPosition at that limit instead of a SimplePosition.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.position;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.position.SimplePositionValue;

import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  SimplePosition is a single position point.

  It extends Position consists likewise only of one integer, position.
*/
public final class SimplePosition extends PointPosition implements Replaceable {

    static final long serialVersionUID = -6025482477578717658L;
    
    
    private static class SimplePositionCache {
      
      static final SimplePosition[] CACHE;
      
      static {
        // Filled once, when the holder class is first loaded; valueOf(int) hands out these shared
        // instances, so equality must be tested with equals rather than ==.
        CACHE = new SimplePosition[256];
        for (int i = 0; i < CACHE.length ; ++i) {
          CACHE[i] = new SimplePosition(i);
        }
      }
    }
    /**
      Creates new SimplePosition with given integer.
    */
    public static SimplePosition valueOf(int pos) { 
      if ( 0 <= pos && pos < SimplePositionCache.CACHE.length) {
        return SimplePositionCache.CACHE[pos];
      }
      return new SimplePosition(pos); 
    }
    
    
    /**
     * Reuses the plain integer pattern, so the whole string must be the number. It has no
     * capturing group, and valueOf(String) parses s directly.
     */
    private static final Pattern TO_STRING_PATTERN = StringTools.INTEGER;
    
    static boolean isToString(String s) {
    	return TO_STRING_PATTERN.matcher(s).matches();
    }
    static SimplePosition valueOf(String s) throws ParseException {
    	Matcher m = TO_STRING_PATTERN.matcher(s);
    	if (m.matches()) {
	    	try {
	          return valueOf(Integer.parseInt(s));
	      } catch (NumberFormatException nfe) {
	          // A string the pattern accepts but Integer.parseInt rejects, such as one beyond the
	          // int range, becomes a ParseException at offset 0.
	          throw new ParseException("Cannot parse as number: "+s, 0);
	      }
    	} else {
    		throw new ParseException("Cannot parse as SimplePosition: "+s, 0);
    	}
    }
    


    private SimplePosition(int position) {
        super(position);
    }

    public Position getMovedPosition(int offset) {
        return valueOf(position + offset);
    }
    
    
    public Position getMovedPositionBounded(int offset, int bound) {
		// Out-of-range results become open positions: position 10 with offset -15 yields
		// OpenPosition 0, and with offset 100 and bound 50 it yields OpenPosition 50. Inside the
		// range the result stays a SimplePosition.
		if (position + offset < 0) {
		  return OpenPosition.valueOf(0);
		}
		if (position + offset > bound) {
		  return OpenPosition.valueOf(bound);
		}
    	return valueOf(position + offset);
    }
    
    
    public Position getPositionWithNewEnds(int newMin, int newMax) {
    	// Only newMin is used; newMax is ignored for a single point.
    	return valueOf(newMin);
    }
    
    
    public String getGBString(boolean leftBound) {
        // Uses the same end shift as OpenPosition but with no prefix: 4 gives "5" as a left bound
        // and "4" as a right bound, while 0 as a right bound gives "-1".
        int tmp = getMax();
        if (leftBound && tmp >= 0) tmp++;
        if (!leftBound && tmp <= 0) tmp--;
        return tmp + "";
    }

    public String toString() {
        return getMax() + "";
    }
    
// SimplePosition persistent form
    public SimplePosition() {
    }

    public Object writeReplace() throws ObjectStreamException {
        // Persists the coordinate through a SimplePositionValue; restoreState reads it back and
        // throws ClassCastException for any other value type.
        SimplePositionValue spv = new SimplePositionValue();
		spv.position = position;
        return spv;
    }

    public void restoreState( Object value ) {
		SimplePositionValue spv = (SimplePositionValue)value;
		position = spv.position;
    }

}
