/*
 * Defines a fixed set of mouse-interaction modes as singleton constants; because the constructor
 * is private, no other instances can exist and modes are compared by identity. The two query
 * methods sort the constants into drag and zoom families.
 */
package com.zalvevio.api.free.editors.framework;

public final class MouseMode {
	public static final MouseMode PLATFORM_DEFAULT_MODE = new MouseMode("Platform default mode"); // Like drag mode or select/zoom modes in Guide Tree.
	public static final MouseMode PAN_MODE = new MouseMode("Pan mode");
	public static final MouseMode DRAG_MODE = new MouseMode("Drag mode"); /* Drag in any direction */
	public static final MouseMode DRAG_UP_DOWN_MODE = new MouseMode("Drag up/down mode");
	public static final MouseMode DRAG_LEFT_RIGHT_MODE = new MouseMode("Drag left/right mode");
	/**
	 * The west and east variants reuse the display name of DRAG_LEFT_RIGHT_MODE, so toString
	 * cannot tell these three apart; compare the instances instead.
	 */
	public static final MouseMode DRAG_LEFT_RIGHT_MODE_W = new MouseMode("Drag left/right mode");
	public static final MouseMode DRAG_LEFT_RIGHT_MODE_E = new MouseMode("Drag left/right mode");
	public static final MouseMode DRAG_LEFT_RIGHT_MODE2 = new MouseMode("Drag left/right mode 2");
	public static final MouseMode DRAG_SEQUENCE_TYPE_ENDPOINT_MODE = new MouseMode("Drag sequence type endpoint mode");
	public static final MouseMode ZOOM_SELECTION_MODE = new MouseMode("Zoom selection mode");
	public static final MouseMode ZOOM_IN_MODE = new MouseMode("Zoom in mode");
	public static final MouseMode ZOOM_OUT_MODE = new MouseMode("Zoom out mode");
	public static final MouseMode SELECT_MODE = new MouseMode("Select mode");
	public static final MouseMode GRAB_MODE = new MouseMode("Grab mode");
	public static final MouseMode HYPERLINK_MODE = new MouseMode("Hyperlink mode"); /* Just click with a hyperlink. */
	public static final MouseMode EXPORT_GRAPHICS_MODE = new MouseMode("Export graphics mode");
	public static final MouseMode TEXT_MODE = new MouseMode("Text mode");

	/**
	 * Display label only; it plays no part in equality.
	 */
	private final String name;

	private MouseMode(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * True for six constants: the four left/right variants, up/down drag and free drag;
	 * DRAG_SEQUENCE_TYPE_ENDPOINT_MODE is not included.
	 */
	public boolean isAnyDragMode() {
		return this == DRAG_LEFT_RIGHT_MODE || this == DRAG_LEFT_RIGHT_MODE2 || this == DRAG_UP_DOWN_MODE || this == DRAG_MODE
				|| this == DRAG_LEFT_RIGHT_MODE_W || this == DRAG_LEFT_RIGHT_MODE_E;
	}

	/**
	 * True for zoom in, zoom out and zoom selection only.
	 */
	public boolean isAnyZoomMode() {
		return this == ZOOM_IN_MODE || this == ZOOM_OUT_MODE || this == ZOOM_SELECTION_MODE;
	}

}
