/*
 * Marker axis for percentage values; it declares nothing beyond Axis.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot;

public interface PercentAxis extends Axis {
}
