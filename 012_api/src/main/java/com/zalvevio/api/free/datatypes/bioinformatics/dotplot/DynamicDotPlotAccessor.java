package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

/**
 * If a DotPlotACcessor implements this interface - it will listen for changes
 * to the dot plot. For example, if the dot plot changes its title, then a
 * DotPlotListener will receive a titleChanged event.
 *
 */
public interface DynamicDotPlotAccessor extends DotPlotAccessor {

    /**
     * Add a dot plot accessor listener to this accessor.
     *
     * @param listener The dot plot listener to register.
     */
    void addDotPlotListener(DotPlotListener listener);

    /**
     * Remove a previously registered dot plot accessor listener from this accessor.
     *
     * @param listener The dot plot listener to remove.
     */
    void removeDotPlotListener(DotPlotListener listener);
}
