/*
 * Redraws an editor whenever the element filtering side panel model reports a change. When
 * filtering starts or stops, it first turns zoom-to-fit back on if that is the editor's default
 * and it is currently off, then hands over to the superclass handling. An optional supplier of a
 * coloring side panel model can be attached with withColoringSidePanelModel. Each change refreshes
 * that model's items before the editor draws.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.filter;

import com.zalvevio.api.clc.editors.graphics.sankey.AbstractSankeyPlotEditor;
import com.zalvevio.api.clc.editors.graphics.sankey.color.SankeyPlotColoringSidePanelModel;

import java.util.function.Supplier;

/**
 * Listens to the {@link SankeyPlotElementFilteringSidePanelModel} and
 * updates its related editor on any change.
 */
public class EditorSankeyPlotElementFilteringSidePanelModelListener
    extends SankeyPlotElementFilteringSidePanelModel.AnyChangeListener {

    private final AbstractSankeyPlotEditor  editor;
    /**
     * Defaults to a supplier that returns null, so no coloring model is refreshed unless
     * withColoringSidePanelModel replaces it. The supplier is asked again on every change, so the
     * model it returns may differ or become null over time.
     */
    private Supplier<SankeyPlotColoringSidePanelModel> coloringSidePanelModelSupplier = () -> null;

    public EditorSankeyPlotElementFilteringSidePanelModelListener(AbstractSankeyPlotEditor editor) {
        this.editor = editor;
    }

    /**
     * Fluent setter that returns this, so it can be chained after of(editor). Passing a null
     * supplier here would make onAnyChange throw.
     */
    public EditorSankeyPlotElementFilteringSidePanelModelListener withColoringSidePanelModel(
            Supplier<SankeyPlotColoringSidePanelModel> coloringSidePanelModelSupplier
    ) {
        this.coloringSidePanelModelSupplier = coloringSidePanelModelSupplier;
        return this;
    }

    public static EditorSankeyPlotElementFilteringSidePanelModelListener of(AbstractSankeyPlotEditor editor) {
        return new EditorSankeyPlotElementFilteringSidePanelModelListener(editor);
    }

    @Override
    public void onFiltering() {
        reenableZoomToFitEnabled();
        super.onFiltering();
    }

    @Override
    public void onNotFiltering() {
        reenableZoomToFitEnabled();
        super.onNotFiltering();
    }

    @Override
    public void onAnyChange() {
        SankeyPlotColoringSidePanelModel coloringSidePanelModel = this.coloringSidePanelModelSupplier.get();
        // The coloring items are brought up to date before drawContent, so the redraw uses
        // coloring items that match the current filter.
        if (coloringSidePanelModel != null) {
            coloringSidePanelModel.ensureItemsUpToDate();
        }
        editor.drawContent();
    }

    /**
     * Acts only when zoom-to-fit is the editor's default and is currently off. An editor whose
     * default is not zoom-to-fit keeps its zoom.
     */
    private void reenableZoomToFitEnabled() {
        if (editor.isZoomFitDefault() && !editor.isZoomFitEnabled()) {
            editor.setZoomFitEnabled(true);
        }
    }


}
