/*
 * Connects a Sankey plot holder's recompute callbacks to an editor's caches, side panels and
 * redraw. onRecomputedInExecutor does the heavy work. It runs optional filtering first. Then, if
 * the accessor is available, it brings the adjacent or continuous flows cache up to date for the
 * current flow type. onRecomputed then notifies the optional filtering and coloring side panel
 * models and finally triggers a redraw. Every collaborator is fetched through a supplier at call
 * time, and the fluent with-methods set those suppliers.
 */
package com.zalvevio.api.clc.editors.graphics.sankey;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.editors.graphics.sankey.color.SankeyPlotColoringSidePanelModel;
import com.zalvevio.api.clc.editors.graphics.sankey.filter.SankeyPlotElementFilteringSidePanelModel;
import com.zalvevio.api.clc.graphics.sankey.FlowStartStackIndexSource;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAdjacentFlowsCache;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContinuousFlowsCache;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowType;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotHolder;

import java.util.function.Supplier;

public class EditorSankeyPlotHolderListener implements SankeyPlotHolder.Listener {

    /**
     * The accessor, both flow caches, the start stack index source and the draw runnable have no
     * default. Each must be set before the holder invokes a callback, or the call throws
     * NullPointerException. withEditor sets all five.
     */
    private Supplier<SankeyPlotAccessor> accessorSupplier;
    private Supplier<SankeyPlotAdjacentFlowsCache> adjacentFlowsCacheSupplier;
    private Supplier<FlowStartStackIndexSource> flowStartStackIndexSourceSuppler;
    private Supplier<SankeyPlotContinuousFlowsCache> continuousFlowsCacheSupplier;
    private Runnable drawContentRunnable;
    /**
     * Both side panel suppliers default to returning null, which both callbacks treat as no panel.
     * A listener built only by withEditor therefore skips filtering and panel notification.
     */
    private Supplier<SankeyPlotElementFilteringSidePanelModel> filteringSidePanelModelSupplier = () -> null;
    private Supplier<SankeyPlotColoringSidePanelModel> coloringSidePanelModelSupplier = () -> null;

    @Override
    public void onRecomputedInExecutor(Activity activity) {
        SankeyPlotElementFilteringSidePanelModel filteringSidePanelModel = this.filteringSidePanelModelSupplier.get();
        Activity _activity = activity;
        // With a filtering panel, a child with share 0.2 does the filtering and is set to full
        // progress. A second child with the remaining 0.8 goes to the layout caches. Without a
        // panel, the whole activity is passed on.
        if (filteringSidePanelModel != null) {
            double filterRelativeProgress = 0.2d;
            Activity filterActivity = activity.getChildActivity(filterRelativeProgress);
            activity.setCurrentActivity("Applying filtering");
            filteringSidePanelModel.onRecomputedInExecutor(filterActivity);
            filterActivity.setProgress(1d);
            _activity = activity.getChildActivity(1d - filterRelativeProgress);
        }

        SankeyPlotAccessor accessor = this.accessorSupplier.get();
        // Filtering has already run by this point, so an unavailable accessor skips only the
        // layout step.
        if (!accessor.isAvailable()) {
            return;
        }
        activity.setCurrentActivity("Computing layout");

        SankeyPlotFlowType flowType = accessor.getFlowType();
        // Flow types other than ADJACENT and CONTINUOUS match no case and do no cache work.
        switch (flowType) {
            case ADJACENT:
                SankeyPlotAdjacentFlowsCache adjacentFlowsCache = this.adjacentFlowsCacheSupplier.get();
                adjacentFlowsCache.ensureUpToDate(accessor, _activity);
                break;
            case CONTINUOUS:
                FlowStartStackIndexSource flowStartStackIndexSource = this.flowStartStackIndexSourceSuppler.get();
                // The continuous cache is also given the start stack index, which is read fresh on
                // every recompute.
                int flowStartStackIndex = flowStartStackIndexSource.getFlowStartStackIndex();
                SankeyPlotContinuousFlowsCache continuousFlowsCache = this.continuousFlowsCacheSupplier.get();
                continuousFlowsCache.ensureUpToDate(accessor, flowStartStackIndex, _activity);
                break;
        }

        // Nothing to do for non-flow types
    }

    @Override
    public void onRecomputed() {
        // Both side panel models are notified before the draw runnable runs, so the redraw comes
        // after both have handled the recompute.
        SankeyPlotElementFilteringSidePanelModel filteringSidePanelModel = this.filteringSidePanelModelSupplier.get();
        if (filteringSidePanelModel != null) {
            filteringSidePanelModel.onRecomputed();
        }
        SankeyPlotColoringSidePanelModel coloringSidePanelModel = this.coloringSidePanelModelSupplier.get();
        if (coloringSidePanelModel != null) {
            coloringSidePanelModel.onRecomputed();
        }

        this.drawContentRunnable.run();
    }

    public EditorSankeyPlotHolderListener withEditor(AbstractSankeyPlotEditor editor) {
        // Each supplier is a lambda that calls the editor on every use, so later replacements on
        // the editor are seen without rebuilding the listener. The side panel suppliers keep their
        // null defaults.
        return withAccessorSupplier(() -> editor.getSankeyPlotAccessor()).withAdjacentFlowsCacheSupplier(() -> editor.getAdjacentFlowsCache())
                .withFlowStartStackIndexSourceSupplier(() -> editor.getFlowStartStackIndexSource())
                .withContinuousFlowsCacheSupplier(() -> editor.getContinuousFlowsCache())
                .withDrawContentRunnable(() -> editor.drawContent());

    }

    /**
     * Each with-method overwrites one collaborator and returns this, so calls chain.
     */
    public EditorSankeyPlotHolderListener withAccessorSupplier(Supplier<SankeyPlotAccessor> accessorSupplier) {
        this.accessorSupplier = accessorSupplier;
        return this;
    }

    public EditorSankeyPlotHolderListener withAdjacentFlowsCacheSupplier(Supplier<SankeyPlotAdjacentFlowsCache> adjacentFlowsCacheSupplier) {
        this.adjacentFlowsCacheSupplier = adjacentFlowsCacheSupplier;
        return this;
    }
    public EditorSankeyPlotHolderListener withFlowStartStackIndexSourceSupplier(Supplier<FlowStartStackIndexSource> flowStartStackIndexSourceSupplier) {
        this.flowStartStackIndexSourceSuppler = flowStartStackIndexSourceSupplier;
        return this;
    }
    public EditorSankeyPlotHolderListener withContinuousFlowsCacheSupplier(Supplier<SankeyPlotContinuousFlowsCache> continuousFlowsCacheSupplier) {
        this.continuousFlowsCacheSupplier = continuousFlowsCacheSupplier;
        return this;
    }

    public EditorSankeyPlotHolderListener withDrawContentRunnable(Runnable drawContentRunnable) {
        this.drawContentRunnable = drawContentRunnable;
        return this;
    }

    public EditorSankeyPlotHolderListener withFilteringSidePanelModel(Supplier<SankeyPlotElementFilteringSidePanelModel> filteringSidePanelModelSupplier) {
        this.filteringSidePanelModelSupplier = filteringSidePanelModelSupplier;
        return this;
    }

    public EditorSankeyPlotHolderListener withColoringSidePanelModel(Supplier<SankeyPlotColoringSidePanelModel> coloringSidePanelModelSupplier) {
        this.coloringSidePanelModelSupplier = coloringSidePanelModelSupplier;
        return this;
    }

    public static EditorSankeyPlotHolderListener create() {
        return new EditorSankeyPlotHolderListener();
    }

    /**
     * Equals create().withEditor(editor). Chain withFilteringSidePanelModel or
     * withColoringSidePanelModel on the result to add side panels.
     */
    public static EditorSankeyPlotHolderListener of(AbstractSankeyPlotEditor editor) {
        return create().withEditor(editor);
    }
}
