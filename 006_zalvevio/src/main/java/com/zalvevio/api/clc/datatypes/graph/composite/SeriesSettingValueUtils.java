/*
 * Converts the dot type, line type and line width of series settings to and from the strings
 * stored in value objects. Null maps to null in both directions, so unset fields stay unset. Line
 * types and widths use name() and valueOf, while dot types use toString() and
 * DotType.getFromString.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

public class SeriesSettingValueUtils {
	public static String toDotTypeValue(DotType dotType) {
		if(dotType != null) {
			return dotType.toString();
		} else {
			return null;
		}
	}

	public static DotType fromDotTypeValue(String dotTypeString) {
		if(dotTypeString != null) {
			return DotType.getFromString(dotTypeString);
		} else {
			return null;
		}
	}

	public static String toLineTypeValue(LineType lineType) {
		if(lineType != null) {
			return lineType.name();
		} else {
			return null;
		}
	}

	public static LineType fromLineTypeValue(String lineTypeString) {
		if(lineTypeString != null) {
			// Expects a string written by toLineTypeValue, since valueOf matches a constant's
			// exact name.
			return LineType.valueOf(lineTypeString);
		} else {
			return null;
		}
	}

	public static String toLineWidthValue(LineWidth lineWidth) {
		if(lineWidth != null) {
			return lineWidth.name();
		} else {
			return null;
		}
	}

	public static LineWidth fromLineWidthValue(String lineWidthValue) {
		if(lineWidthValue != null) {
			return LineWidth.valueOf(lineWidthValue);
		} else {
			return null;
		}
	}
}
