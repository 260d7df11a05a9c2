package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.clc.graphics.graph.ContinuousAxisLayout;

/**
 * Container that simply associates a title and scale with an
 * <code>ContinuousAxisLayout</code>.
 */
public class DotPlotSubAxis {
    /** <code>String</code> MEMBER - displayed title of this <code>ContinuousAxisLayout</code> */
    final String title;
    /** <code>double</code> MEMBER - seperates the whole sequence into <code>ContinuousAxisLayout</code>s */
    final double fraction;
    /** <code>ContinuousAxisLayout</code> MEMBER - constructs the <code>AxisNode</code> on this <code>DotPlotSubAxis</code> */
    final ContinuousAxisLayout axis;

    /**
     * <code>DotPlotSubAxis</code> Constructor.
     *
     * @param title <code>String</code> title of the <code>ContinuousAxis</code>.
     * @param fraction <code>double</code> fraction of the whole sequence.
     * @param axis <code>ContinuousAxis</code> what will be used to construct
     * an <code>AxisNode</code> for this <code>DotPlotSubAxis</code>.
     */
    public DotPlotSubAxis(String title, double fraction, ContinuousAxisLayout axis) {
        // Values are stored as given, with no check that fraction lies in 0..1 or that title and
        // axis are non-null.
        this.title = title;
        this.fraction = fraction;
        this.axis = axis;
    }
}
