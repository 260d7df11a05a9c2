/*
 * Supplies the default StatsGraphColorModel for graph tracks in non-interactive mode, reached
 * through the shared INSTANCE.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class StatsGraphColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<StatsGraphColorModel> {

  public static final StatsGraphColorModelNonInteractiveRegistryEntry INSTANCE = new StatsGraphColorModelNonInteractiveRegistryEntry();

  /**
   * Protected, so subclasses can still be created while other code uses INSTANCE.
   */
  protected StatsGraphColorModelNonInteractiveRegistryEntry() {
  }

  @Override
  public StatsGraphColorModel createDefaultViewModel(TrackType<?> trackType) {
    // Builds a new model on each call from the ColorTools.GRAPH color, the same for every track
    // type.
    return new DefaultStatsGraphColorModel(ColorTools.GRAPH);
  }
}
