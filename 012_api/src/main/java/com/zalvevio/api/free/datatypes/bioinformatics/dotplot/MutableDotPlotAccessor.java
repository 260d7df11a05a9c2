package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * If a DotPlotACcessor implements this interface - it can have some of its
 * properties (such as the name of the dot plot) changed.
 *
 */
public interface MutableDotPlotAccessor extends DotPlotAccessor {

    /**
     * Must set the title of the dot plot.
     *
     * @param title The title to set.
     */
    void setTitle(final String title, ApplicationContext applicationContext);

    /**
     * Should set the name of the horizontal object on the dot plot. If the dot
     * plot has a single title, this should change the second part. For example,
     * on the title "Dot plot of Sequence 1 vs Sequence 2", this call with the
     * parameter "foo" should change the title to "Dot plot of Sequence 1 vs
     * foo".
     *
     * @param name The name to set.
     */
    void setHorizontalName(String name, ApplicationContext changeCause);

    /**
     * Should set the name of the vertical object on the dot plot. If the dot
     * plot has a single title, this should change the second part. For example,
     * on the title "Dot plot of Sequence 1 vs Sequence 2", this call with the
     * parameter "foo" should change the title to "Dot plot of Sequence 2 vs
     * foo".
     *
     * @param name The name to set.
     */
    void setVerticalName(String name, ApplicationContext changeCause);

}
