/*
 * Provides one shared registry entry for graph view models in non-interactive mode, reusing the
 * common graph entry logic with a non-interactive widget factory.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

/**
 * Display model registry entry for non-interactive graph tracks.
 */
public class GraphViewModelNonInteractiveRegistryEntry extends AbstractGraphViewModelRegistryEntry {

  public static final GraphViewModelNonInteractiveRegistryEntry INSTANCE = new GraphViewModelNonInteractiveRegistryEntry();

  /**
   * Private, so other code reaches this entry through INSTANCE.
   */
  private GraphViewModelNonInteractiveRegistryEntry() {
    super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
  }
}
