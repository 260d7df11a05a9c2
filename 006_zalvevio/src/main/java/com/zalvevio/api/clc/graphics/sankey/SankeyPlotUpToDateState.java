package com.zalvevio.api.clc.graphics.sankey;

/** State reflecting the up-to-dateness of the underlying accessor,
 * making it possible to find out if two copies reflect the same data.
 */
public interface SankeyPlotUpToDateState {

}
