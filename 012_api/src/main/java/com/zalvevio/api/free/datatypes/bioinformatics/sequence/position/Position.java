package com.zalvevio.api.free.datatypes.bioinformatics.sequence.position;

import java.text.ParseException;

/**
  Position is the abstract superclass of
  the three Position classes SimplePosition, OpenPosition and UncertainPosition.

  It should be used in combination with Region to annotate sequences.
*/
public abstract class Position {
	
    //class id must be incremented if the persistent form in a class's superclass or the classes it contains is changed.
    static final long serialVersionUID = 4120190168716237161L;
	
	/**
	  getMin returns the min coordinate of position.
	*/
	public abstract int getMin();
	/**
	  getMax returns the max coordinate of position.
	*/
	public abstract int getMax();
	/**
	  getMovedPosition returns a copy of position
	  where offset is added to the coordinates of position.
	*/
	public abstract Position getMovedPosition(int offset);
	/**
	  getMovedPositionBounded returns a copy of position
	  where offset is added to the coordinates of position.
	  The position coordinates are bounded by 0 and bound.
	*/
	public abstract Position getMovedPositionBounded(int offset, int bound);
	/**
	  getPositionWithNewEnds returns a copy of position
	  but with newMin and newMax as Position.min, Position.max.
	*/
	public abstract Position getPositionWithNewEnds(int newMin, int newMax);
	/**
	  getGBString returns the string representation of the position as GB
	  requires it, as GB has different offset coordinates than the Toolkit
	  default offset.
	*/
	public abstract String getGBString(boolean leftBound);
	
	
	/**
	  fromString parses a string representation of a single
	  Position as produced by toString() and returns an instance of the appropriate class.
	*/
	public static Position fromString(String s) throws ParseException {
        // String.valueOf on a null Position gives "null", so both a null string and the text
        // "null" parse back to null.
        if (s == null || String.valueOf((Position)null).equals(s)) {
			return null;
        } else if (SimplePosition.isToString(s)) {
			return SimplePosition.valueOf(s);
        } else if (OpenPosition.isToString(s)) {
			return OpenPosition.valueOf(s);
        } else if (UncertainPosition.isToString(s)) {
			return new UncertainPosition(s);
		} else {
			throw new ParseException("Cannot parse as Position: "+s, 0);
		}
    }
	
	
	/**
	  Defines equality of Positions.

	  Two positions are equal if both positions
	  are of the same class and both have equal min and max coordinates
	*/
	public final boolean equals(Object obj) {
		if(obj == this) return true;
		// Exact class comparison keeps a SimplePosition and an OpenPosition at the same coordinate
		// unequal.
		if(obj == null || obj.getClass() != getClass()) return false;
		Position other = (Position)obj;
		return 	getMin() == other.getMin() && 
		getMax() == other.getMax();
	}
	/**
	  Returns a hashcode for the position
	  computed from its min and max coordinates.
	*/
	public final int hashCode() {
		// Uses the same min and max as equals, so equal positions hash alike. The class is not
		// mixed in, so 5 and <5 share a hash but are unequal.
		int result = 19;
		result = 31 * result + getMin();
		result = 31 * result + getMax();
		return result;
	}
}
