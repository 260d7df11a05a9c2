/*
 * Copies an AWT mouse event and adds double-precision canvas coordinates and a fromOutside flag.
 * The inherited integer x and y stay those of the source event. When another ClcMouseEvent is
 * wrapped its flag is carried over, so the flag survives re-wrapping. cast gives typed access and
 * throws ClassCastException for a plain MouseEvent.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.event.MouseEvent;

public class ClcMouseEvent extends MouseEvent {
	private static final long serialVersionUID = -3711644551135232372L;
	private double doubleX;
	private double doubleY;
	private boolean fromOutside = false;

	public ClcMouseEvent(final MouseEvent event1, final double doubleX, final double doubleY) {
		super(event1.getComponent(), event1.getID(), event1.getWhen(), event1.getModifiersEx(), event1.getX(), event1.getY(), event1.getClickCount(), event1.isPopupTrigger(), event1.getButton());
		this.doubleX = doubleX;
		this.doubleY = doubleY;

		// The flag can only be turned on here, never cleared, so once set on an inner event it
		// stays set in every outer wrapper.
		if(event1 instanceof ClcMouseEvent) {
			if(((ClcMouseEvent) event1).fromOutside) {
				fromOutside = true;
			}
		}
	}

	protected void setOutside() {
		fromOutside = true;
	}

	protected boolean fromOutside() {
		return fromOutside;
	}

	public double getDoubleX() {
		return doubleX;
	}

	public double getDoubleY() {
		return doubleY;
	}

	public static ClcMouseEvent cast(final MouseEvent event) {
		if (event instanceof ClcMouseEvent) {
			return (ClcMouseEvent) event;
		} else {
			throw new ClassCastException("Couldn't cast to ClcMouseEvent");
		}
	}

}
