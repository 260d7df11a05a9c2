/*
 * Wraps an AWT drag-over event with a position in canvas coordinates and lets the drag be accepted
 * at most once. acceptDrag takes effect only while the event is not yet consumed, and consuming is
 * passed on to a wrapped ClcDropTargetDragEvent, so every wrapper in a chain sees the acceptance.
 * rejectDrag has no effect; an event left unaccepted is rejected in finalize.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetDragEvent;

public class ClcDropTargetDragEvent extends DropTargetDragEvent {
    private static final long serialVersionUID = 1L;
    private double canvasX;
    private double canvasY;
    private boolean consumed = false;
    private EventConsumedListener eventConsumedListener = null;

    public ClcDropTargetDragEvent(final DropTargetDragEvent event1, final double canvasX, final double canvasY) {
        super(event1.getDropTargetContext(), event1.getLocation(), event1.getDropAction(), event1.getSourceActions());
        this.canvasX = canvasX;
        this.canvasY = canvasY;

		// Only when wrapping another wrapper is a listener set, linking this event's consume to
		// the inner event.
		if(event1 instanceof ClcDropTargetDragEvent) {
			final ClcDropTargetDragEvent event2 = (ClcDropTargetDragEvent) event1;
			eventConsumedListener = new EventConsumedListener() {
				@Override
				public void consume() {
					event2.consume();
				}
			};
		}
    }

    public double getDoubleX() {
        return canvasX;
    }

    public double getDoubleY() {
        return canvasY;
    }

	/**
	 * Consuming before accepting makes any later acceptDrag call a no-op, so the first accepted
	 * operation wins.
	 */
	public void acceptDrag(final int dragOperation) {
		if (!consumed) {
			consume();
			super.acceptDrag(dragOperation);
		}
	}

	public void rejectDrag() {
		//intentionally empty; an event that was never consumed is rejected in finalize()
	}

    /**
     * This runs only when the garbage collector reaches the object, so the rejection is deferred
     * to that moment.
     */
    public void finalize() {
        if (!consumed) {
            super.rejectDrag();
        }
    }
    
    private void consume() {
        consumed  = true;
        if (eventConsumedListener != null) {
        	eventConsumedListener.consume();
        }
    }

    private interface EventConsumedListener {
    	void consume();
    }
    
}
