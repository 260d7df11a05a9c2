package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetDropEvent;

/**
 * Drop event that includes information about click coordinates in terms of the scaled components of ClcCanvas.
 * 
 */
public class ClcDropTargetDropEvent extends DropTargetDropEvent {

    private static final long serialVersionUID = 1L;
    private double doubleX;
    private double doubleY;
    /**
     * Set only by consume; it does not pass on to the event this one was built from.
     */
    private boolean consumed = false;

    /**
     * Create the ClcDropEvent. Does not consume the original event (yet).
     * @param e The original event.
     * @param doubleX The x coordinate in the scaled coordinate system.
     * @param doubleY The y coordinate in the scaled coordinate system.
     */
    public ClcDropTargetDropEvent( DropTargetDropEvent e, double doubleX, double doubleY ) {
        // The location in component pixels comes from e, while doubleX and doubleY hold canvas
        // coordinates.
        super(e.getDropTargetContext(), e.getLocation(), e.getDropAction(), e.getSourceActions() );
        this.doubleX = doubleX;
        this.doubleY = doubleY;
    }
    
    /**
     * Get the x coordinate in the scaled coordinate system.
     * @return Returns the x coordinate in the scaled coordinate system.
     */
    public double getDoubleX() {
        return doubleX;
    }
    
    /**
     * Get the y coordinate in the scaled coordinate system.
     * @return Returns the y coordinate in the scaled coordinate system.
     */
    public double getDoubleY() {
        return doubleY;
    }
    
    /**
     * Consumes this event.
     */
    public void consume() {
        consumed = true;
    }
    
    /**
     * Finds out if the event has been consumed.
     * @return True if this event has already been consumed.
     */
    public boolean isConsumed() {
        return consumed;
    }    
    

    
}
