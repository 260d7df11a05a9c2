package com.zalvevio.api.clc.graphics.framework;

import java.awt.event.MouseEvent;

/**
 * Mouse event that includes information about click coordinates in terms of the scaled components of ClcCanvas.
 */
public class ClcMouseEvent extends MouseEvent {

    private static final long serialVersionUID = -3711644551135232372L;
    private double doubleX;
    private double doubleY;
    private boolean fromOutside = false;
    
    /**
     * Creates a ClcMouseEvent from a source event. The new event inherits the component, ID, time, modifiers,
     * position, click count, popup trigger and button of its source event, and the outside flag if the source is
     * itself a ClcMouseEvent.
     */
    public ClcMouseEvent( MouseEvent e, double doubleX, double doubleY ) {
        // Merges the old-style and extended modifier masks into one value, so checks on either
        // style see the modifiers.
        super(
            e.getComponent(), e.getID(), e.getWhen(),
            e.getModifiers() | e.getModifiersEx(), // we cannot ignore none of these
            e.getX(), e.getY(),
            e.getClickCount(), e.isPopupTrigger(),
            e.getButton() );
        this.doubleX = doubleX;
        this.doubleY = doubleY;
        // The outside flag carries through a chain of wrapped events. Once set it is never
        // cleared.
        if ( e instanceof ClcMouseEvent ) {
            try {
                ClcMouseEvent ce = (ClcMouseEvent)e;
                if ( ce.fromOutside ) {
                    fromOutside = true;
                }
            } catch ( ClassCastException cce ) {
                throw cce;
            }
        }
    }

    /**
     * One-way: there is no way to unset the flag.
     */
    protected void setOutside() {
        fromOutside = true;
    }

    /**
     * Checks if the event has been marked as coming from outside the view / canvas.
     * @return Returns true if the event has been marked as coming from outside the view / canvas
     */
    protected boolean fromOutside() {
        return fromOutside;
    }

    /**
     * @return Returns the x coordinate in the scaled coordinate system.
     */
    public double getDoubleX() {
        return doubleX;
    }

    /**
     * @return Returns the y coordinate in the scaled coordinate system.
     */
    public double getDoubleY() {
        return doubleY;
    }

    /**
     * @param e The event to cast
     * @return The casted event
     */
    public static ClcMouseEvent cast( MouseEvent e ) {
        // Throws ClassCastException with a message for any other event type and for null.
        try {
            if ( !( e instanceof ClcMouseEvent ) ) throw new ClassCastException( "Couldn't cast to ClcMouseEvent" );
        } catch ( ClassCastException ex ) {
            throw ex;
        }
        return (ClcMouseEvent)e;
    }
}
