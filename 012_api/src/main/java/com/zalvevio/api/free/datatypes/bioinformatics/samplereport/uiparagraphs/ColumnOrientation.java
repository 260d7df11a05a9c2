/*
 * Fixed set of three column orientations: left, center and right.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.uiparagraphs;

public enum ColumnOrientation {
	LEFT, 
	CENTER, 
	RIGHT
}
