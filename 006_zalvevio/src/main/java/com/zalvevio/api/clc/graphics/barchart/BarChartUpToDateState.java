/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package com.zalvevio.api.clc.graphics.barchart;

public interface BarChartUpToDateState {
}
