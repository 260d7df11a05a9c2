/*
 * Marker axis for count values, used as the value axis of the sample report counts.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot;

public interface CountAxis extends Axis {
}
