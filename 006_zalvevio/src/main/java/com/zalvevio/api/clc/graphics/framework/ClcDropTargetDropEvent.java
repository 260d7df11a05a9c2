/*
 * Wraps an AWT drop event with double canvas coordinates and a consumed flag. consume only sets
 * the flag that isConsumed reports; it is not passed on to a wrapped event.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetDropEvent;

public class ClcDropTargetDropEvent extends DropTargetDropEvent {
	private static final long serialVersionUID = 1L;
	private boolean consumed = false;
	private double doubleX;
	private double doubleY;

	public ClcDropTargetDropEvent(final DropTargetDropEvent event, final double doubleX, final double doubleY) {
		super(event.getDropTargetContext(), event.getLocation(), event.getDropAction(), event.getSourceActions());
		this.doubleX = doubleX;
		this.doubleY = doubleY;
	}
	
	public double getDoubleX() {
		return doubleX;
	}
	
	public double getDoubleY() {
		return doubleY;
	}
	
	public void consume() {
		consumed  = true;
	}
	
	public boolean isConsumed() {
		return consumed;
	}

}
