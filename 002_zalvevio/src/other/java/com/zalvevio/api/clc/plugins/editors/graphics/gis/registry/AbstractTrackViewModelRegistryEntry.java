package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;

/**
 * Abstract implementation of TrackViewModelRegistryEntry that saves, loads and builds widgets for all
 * view models not of an ignored type; sub-classes implement the remaining methods.
 */
public abstract class  AbstractTrackViewModelRegistryEntry implements TrackViewModelRegistryEntry
{
  /**
   * Models matching any of these types are skipped consistently by save, load and
   * createBoundWidget. The array is empty when none are given.
   */
  private final Class<?>[] ignoredModelTypes;
  
  /** Identifier of the panel widget built by createBoundWidget */
  private final WidgetId wid;
  
  /**
   * Create a new instance with optional ignored types
   * @param wid               Identifier for widget to allow it to be located by name
   * @param ignoredModelTypes types that should be ignored
   */
  public AbstractTrackViewModelRegistryEntry(final WidgetId wid, final Class<?>... ignoredModelTypes)
  {
    // The varargs array is stored as passed, not copied.
    this.ignoredModelTypes = ignoredModelTypes;
    this.wid = wid;
  }
  
  @Override
  public Granularity getDefaultGranularityThreshold(final TrackType<?> trackType) {
    // The same threshold applies to every track type unless a subclass overrides this.
    return Granularity.ONE;
  }
  
  @Override
  public State save(final TrackType<?> trackType, final TrackSessionViewModelRegistry registry, final Collection<TrackSessionViewModel> models) {
    final State state = new State();
    for (final TrackSessionViewModel model:models) {
      // If this entry ignores this model we should not include in the state
      if (ClassTools.isInstanceOfAny(model, ignoredModelTypes)) continue;
      // Each model's state goes under a child keyed by its id, and load reads it back by the same
      // id, so ids must be stable between save and load.
      state.put(model.getId(), registry.save(trackType, model));
    }
    return state;
  }

  @Override
  public void load(final TrackType<?> trackType, final TrackSessionViewModelRegistry registry, final Collection<TrackSessionViewModel> models, final State state) {
    for (final TrackSessionViewModel model:models) {
      // If this entry ignores this model we should not load since no entry exists in state (consistent with save(...))
      if (ClassTools.isInstanceOfAny(model, ignoredModelTypes)) continue;
      registry.load(trackType, model, state.getChild(model.getId()));
    }
  }

  @Override
  public Widget createBoundWidget(final TrackType<?> trackType, final TrackSessionViewModelRegistry registry, final Collection<TrackSessionViewModel> models, final BindingManager manager) 
  {
    // Widgets are added in the iteration order of models. Ignored models and models without a
    // widget add nothing to the panel.
    PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(wid);
    for (final TrackSessionViewModel model:models) {
      // If this entry ignores this model we should not show widget, otherwise, ask registry for right widget
      if (ClassTools.isInstanceOfAny(model, ignoredModelTypes)) continue;
      final Widget widget = registry.createBoundWidget(trackType, model, manager);
      // We allow registry to return null, which means that the given view model has no gui
      if (widget != null) builder.addAtoms(widget);
    }
    return builder.done();
  }
}
