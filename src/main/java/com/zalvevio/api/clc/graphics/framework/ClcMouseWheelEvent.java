package com.zalvevio.api.clc.graphics.framework;

import java.awt.event.MouseWheelEvent;

/**
 * A mouse wheel event that also carries the position in drawing coordinates, as ClcMouseEvent does
 * for other mouse events.
 */
public class ClcMouseWheelEvent extends MouseWheelEvent {
	private static final long serialVersionUID = 1L;
	private final double doubleX;
	private final double doubleY;

	/**
	 * Copies every field of the source event.
	 */
	public ClcMouseWheelEvent(final MouseWheelEvent event, final double doubleX, final double doubleY) {
		super(event.getComponent(), event.getID(), event.getWhen(), event.getModifiersEx(), event.getX(), event.getY(),
				event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(),
				event.getScrollType(), event.getScrollAmount(), event.getWheelRotation(), event.getPreciseWheelRotation());
		this.doubleX = doubleX;
		this.doubleY = doubleY;
	}

	public double getDoubleX() {
		return doubleX;
	}

	public double getDoubleY() {
		return doubleY;
	}
}
