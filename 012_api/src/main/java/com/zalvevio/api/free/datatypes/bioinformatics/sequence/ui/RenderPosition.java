/*
 * A fixed pair of a position and a direction, with three shared direction constants that each
 * carry a long and a short label.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui;

public final class RenderPosition {
    
    /**
     * The private constructor lets only RenderPosition create instances, so the three constants
     * below are the only directions.
     */
    public static class RenderPositionDirection {
        
        private final String longName, shortName;
        
        private RenderPositionDirection(String longName, String shortName) {
            this.longName = longName;
            this.shortName = shortName;
        }
        
        public String toString() {
            return longName;
        }
        
        public String toShortString() {
            return shortName;
        }

    }
    
    public final int position;
	public final RenderPositionDirection direction;
	
	public static final RenderPositionDirection DIRECTION_NO = new RenderPositionDirection("No direction", ".");
	public static final RenderPositionDirection DIRECTION_FORWARD = new RenderPositionDirection("Forward", "+");
	public static final RenderPositionDirection DIRECTION_BACKWARD = new RenderPositionDirection("Backward", "-");

    public RenderPosition(int position, RenderPositionDirection direction) {
        this.position = position;
        this.direction = direction;
    }
    
    public RenderPosition(int position) {
        this(position, DIRECTION_NO);
    }
    
    /**
     * Appends the long direction name to the number, e.g. position 5 forward gives "5Forward".
     */
    public String toString() {
        return String.valueOf(position) + direction;
    }

}
