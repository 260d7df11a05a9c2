package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

/**
 * Non-interactive version of the registry entry that uses the {@link TrackViewModelNonInteractiveRegistryEntryWidgetFactory}.
 *
 */
public class ExpressionViewModelNonInteractiveRegistryEntry extends AbstractExpressionViewModelRegistryEntry {

    /** A shared reusable instance. */
    public static final ExpressionViewModelNonInteractiveRegistryEntry INSTANCE = new ExpressionViewModelNonInteractiveRegistryEntry();

    /**
     * Private, so INSTANCE is the only instance and all users share its one non-interactive widget
     * factory.
     */
    private ExpressionViewModelNonInteractiveRegistryEntry() {
        super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
