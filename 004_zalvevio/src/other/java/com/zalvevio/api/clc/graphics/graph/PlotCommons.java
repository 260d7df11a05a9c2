/*
 * Integer codes for tick type and tick lines, their defaults, and converters from the codes to the
 * PlotSettings enums. The enum defaults are built at class load by running the converters on the
 * integer defaults.
 */
package com.zalvevio.api.clc.graphics.graph;

public class PlotCommons {

	public static final int DEFAULT_LEGEND_POSITION = -1;
	public static final boolean DEFAULT_HAS_FRAME = true;

	public static final int TICKS_OUTSIDE = 0;
	public static final int TICKS_INSIDE = 1;

	public static final int DEFAULT_TICK_TYPE_INTEGER = TICKS_OUTSIDE;
	public static final PlotSettings.TickType DEFAULT_TICK_TYPE = toTickType(TICKS_OUTSIDE);

	public static final int LINES_NONE = 0;
	public static final int LINES_MAJOR_TICKS = 1;
	public static final int LINES_ALL_TICKS = 2;
	public static final int DEFAULT_TICK_LINES_INTEGER = LINES_NONE;
	/**
	 * The _PDF defaults use major-tick lines where the plain defaults use none.
	 */
	public static final int DEFAULT_TICK_LINES_PDF_INTEGER = LINES_MAJOR_TICKS;
	public static final PlotSettings.TickLines DEFAULT_TICK_LINES = toTickLines(LINES_NONE);
	public static final PlotSettings.TickLines DEFAULT_TICK_LINES_PDF = toTickLines(LINES_MAJOR_TICKS);

	/**
	 * Maps 0 to TICKS_OUTSIDE and 1 to TICKS_INSIDE; any other code throws
	 * IllegalArgumentException naming it, e.g. 2 gives Unsupported tick-type 2.
	 */
	public static PlotSettings.TickType toTickType(int tickType) {
		try {
			switch (tickType) {
			case TICKS_OUTSIDE:
				return PlotSettings.TickType.TICKS_OUTSIDE;
			case TICKS_INSIDE:
				return PlotSettings.TickType.TICKS_INSIDE;
			default:
				throw new IllegalArgumentException("Unsupported tick-type "
						+ tickType);
			}
		} catch (IllegalArgumentException e) {
			// passThrough returns the same exception, so it is rethrown unchanged.
			throw passThrough(e);
		}
	}

	/**
	 * Maps 0, 1 and 2 to NONE, MAJOR_TICKS and ALL_TICKS; other codes throw.
	 */
	public static PlotSettings.TickLines toTickLines(int tickLines) {
		try {
			switch (tickLines) {
			case LINES_NONE:
				return PlotSettings.TickLines.NONE;
			case LINES_MAJOR_TICKS:
				return PlotSettings.TickLines.MAJOR_TICKS;
			case LINES_ALL_TICKS:
				return PlotSettings.TickLines.ALL_TICKS;
			default:
				throw new IllegalArgumentException("Unsupported tick-lines "
						+ tickLines);
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
	}

	private static IllegalArgumentException passThrough(
			IllegalArgumentException e) {
		return e;
	}

}
