package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetDragEvent;

/**
 * Drag event that includes information about click coordinates in terms of the scaled components of ClcCanvas.
 * 
 */
public class ClcDropTargetDragEvent extends DropTargetDragEvent {

    private static final long serialVersionUID = 1L;
    private double canvasX;
    private double canvasY;
    private boolean consumed = false;
    private EventConsumedListener eventConsumedListener;

    /**
     * Creates the ClcDropTargetDragEvent. Does not consume the original event (yet).
     * @param event The original drop target event.
     * @param x The x coordinate in the scaled canvas coordinate system.
     * @param y The y coordinate in the scaled canvas coordinate system.
     */
    public ClcDropTargetDragEvent( final DropTargetDragEvent event, final double x, final double y ) {
        // Keeps the original context, location and actions; the canvas coordinates are carried
        // separately.
        super( event.getDropTargetContext(), event.getLocation(), event.getDropAction(), event.getSourceActions() );
        this.canvasX = x;
        this.canvasY = y;
        // When wrapping another ClcDropTargetDragEvent, consuming this one also consumes the
        // wrapped event. Along a chain, only the first acceptDrag has any effect.
        if ( event instanceof ClcDropTargetDragEvent ) {
            eventConsumedListener = new EventConsumedListener() {
                @Override
                public void consume() {
                    ((ClcDropTargetDragEvent)event).consume(); }
            };
        }
    }

    /**
     * @return the x coordinate in the scaled coordinate system.
     */
    public double getDoubleX() {
        return canvasX;
    }
    
    /**
     * @return the y coordinate in the scaled coordinate system.
     */
    public double getDoubleY() {
        return canvasY;
    }
    
    @Override
    public void acceptDrag( int dropAction ) {
        // Only the first accept reaches the drop target context. Later calls do nothing.
        if ( !consumed ) {
            consume();
            super.acceptDrag(dropAction);
        }
    }
    
    /**
     * Has no effect. A drag that was not accepted is rejected when this event is finalized.
     */
    public void rejectDrag() {
    }
    
    /**
     * Rejection is deferred until garbage collection and only happens if the drag was never
     * accepted.
     */
    @Override
    public void finalize() {
        if ( !consumed ) super.rejectDrag();
    }
    
    // Marks this event, and a wrapped ClcDropTargetDragEvent, as consumed
    private void consume() {
        consumed = true;
        if ( eventConsumedListener != null ) eventConsumedListener.consume();
    }
    
    private interface EventConsumedListener {
        void consume();
    }
    
}
