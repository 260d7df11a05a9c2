/*
 * Adapts a PlotAccessor to the axis-input interfaces for a single axis, chosen by the horizontal
 * flag at construction, so title, properties and title edits go to the X or Y variant of the
 * accessor. Listener registration only takes effect when the accessor is a DynamicPlotAccessor:
 * each axis listener is wrapped in a plot listener, and the map keeps that wrapper so removal can
 * find it again. Title edits likewise only take effect for a MutablePlotAccessor.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Plot accessor providing the interface for an axis. Specialisation to be
 * described in the subclasses.
 */
public class PlotAccessorAsAxisInput implements AxisInput, DynamicAxisInput, MutableAxisInput {

    protected final PlotAccessor plotAccessor;

    /**
     * Create a wrapper for the accessor, but make the wrapper
     * respond for x-axis if <code>forX==true</code> or y-axis,
     * if <code>forX==false</code>
     */
    public PlotAccessorAsAxisInput(PlotAccessor plotAccessor, boolean forX) {
        this.plotAccessor = plotAccessor;
        horizontal = forX;
    }

    /**
     * Fixed at construction; true selects the x-axis variants in every method, false the y-axis
     * ones.
     */
    private final boolean horizontal;

    public String getTitle() {
        return horizontal ? plotAccessor.getXTitle() : plotAccessor.getYTitle();
    }

    /**
     * If the plot accessor does have the information, this will return not null.
     */
    @Override
    public PlotAxisProperties getAxisProperties() {
        return horizontal ? plotAccessor.getAxisPropertiesX() : plotAccessor.getAxisPropertiesY();
    }

    /**
     * Maps each registered axis listener to the wrapper actually added to the accessor, so
     * removeListener can unregister that same instance. Adding the same listener twice replaces
     * its entry with the newer wrapper.
     */
    private final Map<DynamicAxisInput.Listener, ListenerAsPlotListener> listenerToPlotListener = new HashMap<>();

    /**
     * Forwards only title changes for this wrapper's axis, taking the new title from the data
     * series passed with the event rather than from the accessor.
     */
    private class ListenerAsPlotListener extends PlotAdapter {

        private final DynamicAxisInput.Listener listener;

        public ListenerAsPlotListener(DynamicAxisInput.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void xTitleChanged(PlotAccessor plotAccessor, DataSeries ds) {
            // A y-axis wrapper drops x-title events, and the y-title handler below mirrors this.
            if (PlotAccessorAsAxisInput.this.horizontal) {
                listener.onTitleChanged(ds.getXTitle());
            }
        }

        @Override
        public void yTitleChanged(PlotAccessor plotAccessor, DataSeries ds) {
            if (!PlotAccessorAsAxisInput.this.horizontal) {
                listener.onTitleChanged(ds.getYTitle());
            }
        }
    }

    @Override
    public void addListener(DynamicAxisInput.Listener listener) {

        // With a non-dynamic accessor the listener is neither registered nor recorded, so it is
        // never notified.
        if (this.plotAccessor instanceof DynamicPlotAccessor) {

            DynamicPlotAccessor dynamic = (DynamicPlotAccessor) plotAccessor;

            ListenerAsPlotListener plotListener = new ListenerAsPlotListener (listener);

            dynamic.addPlotListener(plotListener);

            listenerToPlotListener.put(listener, plotListener);
        }
    }

    @Override
    public void removeListener(DynamicAxisInput.Listener listener) {

        if (this.plotAccessor instanceof DynamicPlotAccessor) {

            DynamicPlotAccessor dynamic = (DynamicPlotAccessor) plotAccessor;

            // Taking the wrapper out of the map first means a repeated removal, or a listener
            // never added, finds null and does nothing.
            ListenerAsPlotListener plotListener = listenerToPlotListener.remove (listener);

            if (plotListener != null) {

                dynamic.removePlotListener(plotListener);
            }
        }
    }

    @Override
    public boolean isActuallyMutable() {
        // Tells callers whether setTitle will have any effect.
        return this.plotAccessor instanceof MutablePlotAccessor;
    }

    /**
     * Set a new title for the axis.
     *
     * @param newTitle The new title.
     * @see #getTitle()
     */
    @Override
    public void setTitle(String newTitle, PlotMutationContext mutationContext) {

        // For a non-mutable accessor the new title is ignored without error.
        if (this.plotAccessor instanceof MutablePlotAccessor) {

            MutablePlotAccessor mutable = (MutablePlotAccessor) plotAccessor;

            if (horizontal) {
                mutable.setXTitle(newTitle, mutationContext);
            } else {
                mutable.setYTitle(newTitle, mutationContext);
            }
        }

    }
}
