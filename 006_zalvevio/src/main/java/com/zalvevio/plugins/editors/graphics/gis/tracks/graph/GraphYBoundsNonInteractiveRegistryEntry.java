/*
 * Supplies the default y-bounds view model for graph tracks in non-interactive mode, reached
 * through the shared INSTANCE.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Registry entry for graph track bounds in non-interactive mode.
 */
public class GraphYBoundsNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<GraphYBoundsModel> {

  public static final GraphYBoundsNonInteractiveRegistryEntry INSTANCE = new GraphYBoundsNonInteractiveRegistryEntry();

  protected GraphYBoundsNonInteractiveRegistryEntry() {
  }

  @Override
  public GraphYBoundsModel createDefaultViewModel(TrackType<?> trackType) {
    // Builds a new model on each call, with the same values for every track type: false, then
    // bounds of 0.0 and 1000.0.
    return new DefaultGraphYBoundsModel(false, 0.0, 1000.0);
  }
}
