/*
 * Lets a ClcObject expose its Sankey plot data through an accessor.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface SankeyPlotAccessibleObject extends ClcObject {

    SankeyPlotAccessor getSankeyPlotAccessor();

}
