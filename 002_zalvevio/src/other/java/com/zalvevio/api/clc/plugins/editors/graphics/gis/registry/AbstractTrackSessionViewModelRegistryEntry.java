package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Default implementation of TrackSessionViewModelRegistryEntry for entries that are not composite, i.e., 
 * entries that handle only one view model at a time.
 * 
 * @param <T>    View model class handled by this registry entry
 */
public abstract class  AbstractTrackSessionViewModelRegistryEntry<T extends TrackSessionViewModel> implements TrackSessionViewModelRegistryEntry<T>
{
  /**
   * The track type is not used; the view model saves and restores its own state.
   */
  @Override
  public State save(final TrackType<?> trackType, final T viewModel) {
    return viewModel.save();
  }
  
  /**
   * Must read the same shape of state that save produces for this view model.
   */
  @Override
  public void load(final TrackType<?> trackType, final T viewModel, final State state) {
    viewModel.load(state);
  }
}
