/*
 * Holds the editor state for one track type: a granularity cut-off property and a map of session
 * view models, each keyed by its most specific TrackSessionViewModel interface. The constructor
 * fills that map from the track registry when the type is registered, then wires each model's
 * property changes to listener-support events. It then resets everything to defaults through the
 * side panel model. For unregistered types, getTrackSessionViewModel creates models lazily from
 * the session registry. Saving, loading and resetting all go through the inner side panel model,
 * which reads and writes the cut-off and the view models together.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.TrackSidePanelModel;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Unifies the interfaces for a {@link TrackTypeViewModel} and a {@link TrackSessionViewModelProvider}.
 */
public abstract class AbstractTrackTypeViewModel implements TrackTypeViewModel, TrackSessionViewModelProvider {

    /**
     * Property name for the granularity one cut-off property.
     */
    public static final String GRANULARITY_ONE_CUT_OFF = "granularityOneCutOff";

    /**
     * Widget Id of track bucket granularity one cutoff
     */
    protected static final WidgetId GRANULARITY_CUTOFF_WID = WidgetId.of("granularityCutOff",
            "Data aggregation", "The bucket size (in bp) above which track data will be shown in aggregated mode.");

    /**
     * Key used when storing granularity cut-off as part of the model save block.
     */
    private static final String GRANULARITY_KEY = "granularity";
    /**
     * Key used when storing actual session view models as part of the model save block (where applicable).
     */
    private static final String VIEW_MODEL_KEY = "view model";

    /** The track type represented by this view model */
    protected final TrackType<?> trackType;

    /**
     * The granularity threshold: any Granularity beyond the threshold will cause the renderer to show data in
     * aggregated mode, with a bucket size equal to that Granularity.
     */
    protected final Property<Granularity> trackGranularityOneCutOff;

    /**
     * Track registry
     */
    protected final TrackViewModelRegistry trackRegistry;

    /**
     * Registry for track session view models
     */
    protected final TrackSessionViewModelRegistry trackSessionRegistry;

    /** The view models */
    protected final Map<Class<?>, TrackSessionViewModel> viewModels;

    /** listener support */
    private final TrackEditorListenerSupport listenerSupport;

    /** Side panel model */
    private final TrackSidePanelModel sidePanelModel;

    /**
     * Constructs a new view model for a given track type.
     *
     * @param listenerSupport track editor listener support
     * @param trackType  the track type for which to create a view model
     * @param trackRegistry the track registry
     * @param trackSessionRegistry the track session view model registry
     */
    public AbstractTrackTypeViewModel(TrackEditorListenerSupport listenerSupport, TrackType<?> trackType,
            TrackViewModelRegistry trackRegistry, TrackSessionViewModelRegistry trackSessionRegistry) {
        this.trackRegistry = trackRegistry;
        this.trackSessionRegistry = trackSessionRegistry;
        this.listenerSupport = listenerSupport;
        this.trackType = trackType;
        // Insertion order is kept, so save, load and reset walk the view models in the order they
        // were added.
        this.viewModels = new LinkedHashMap<Class<?>, TrackSessionViewModel>();

        // Registered types get their full set of models up front; unregistered types start with an
        // empty map that getTrackSessionViewModel fills on demand.
        if(trackRegistry.isRegistered(trackType)) {
            for(TrackSessionViewModel model : trackRegistry.createDefaultViewModels(trackType, trackSessionRegistry)) {
                // Keying by the most specific interface lets lookups by interface class find the
                // concrete model, and lets setToFactory match fresh default models to existing
                // ones.
                final Class<?> mostPreciseInterface = ClassTools.getMostPreciseInterface(model.getClass(), TrackSessionViewModel.class);
                this.viewModels.put(mostPreciseInterface, model);
                // Every model placed in the map has its property changes routed to editor events.
                attachListeners(model);
            }
        }
        // The default Granularity.ONE means no bucket size falls at or below the cut-off except
        // ONE itself.
        this.trackGranularityOneCutOff = new DefaultProperty<Granularity>(GRANULARITY_ONE_CUT_OFF, Granularity.class, Granularity.ONE);

        // The variation type gets a fixed side panel title; every other type uses its name cut to
        // 40 characters plus " track".
        if(FeatureTrackType.VARIATION.equals(trackType)) {
            sidePanelModel = new TrackSidePanelModelImpl("Variants track (old format)");
        } else {
            sidePanelModel = new TrackSidePanelModelImpl(StringTools.truncate(trackType.getName(), 40) + " track");
        }

        // Runs only after sidePanelModel and the cut-off property are assigned, because the inner
        // class's reset reads both.
        setToFactory();

        final ChangeListener layoutChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                AbstractTrackTypeViewModel.this.listenerSupport.fireLayoutChanged();
            }
        };
        // Attached after the reset above, so the initial default value does not fire a layout
        // change; later changes to the cut-off fire layoutChanged, deferred while an update block
        // is open.
        trackGranularityOneCutOff.addChangeListener(layoutChangeListener);
    }

    public TrackSidePanelModel asSidePanelModel() {
        return sidePanelModel;
    }

    public void cleanup() {
    }

    public Properties getProperties() {
        return Properties.create(trackGranularityOneCutOff);
    }

    /**
     * Returns the cached model for the requested class if there is one. For a registered type, a
     * missing class is an error, because its set of models is fixed at construction. For an
     * unregistered type, a default model is created, wired to listeners and cached under the
     * requested class.
     */
    public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> modelType, TrackSession<?> session) {
        //noinspection unchecked
        final T knownViewModel = (T) modelType.cast(viewModels.get(modelType));
        final T viewModel;
        if(knownViewModel != null) {
            viewModel = knownViewModel;
        } else if(trackRegistry.isRegistered(trackType)) {
            throw new IllegalArgumentException("Tracks of type " + trackType + " are not configured to work with any view model of type " + modelType);
        } else {
            viewModel = trackSessionRegistry.createDefaultViewModel(trackType, modelType);
            attachListeners(viewModel);
            viewModels.put(modelType, viewModel);
        }

        return viewModel;
    }

    /**
     * Hook up layout / redraw listeners for each of the given view model's properties, according to the
     * effect a change of that property has.
     *
     * @param viewModel the view model in question
     */
    private void attachListeners(final TrackSessionViewModel viewModel) {
        // Each property's listener asks the model, at the moment of change, what that change
        // affects. REPAINT maps to renderingChanged, REVALIDATE to layoutChanged, RECREATE to
        // chromosomeChanged and RESCALE to textChanged. Any other effect fires nothing.
        for(Property<?> p : viewModel.getProperties()) {
            p.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    switch(viewModel.getEffectOfChange(p)) {
                        case REPAINT:
                            AbstractTrackTypeViewModel.this.listenerSupport.fireRenderingChanged();
                            break;
                        case REVALIDATE:
                            AbstractTrackTypeViewModel.this.listenerSupport.fireLayoutChanged();
                            break;
                        case RECREATE:
                            AbstractTrackTypeViewModel.this.listenerSupport.fireChromosomeChanged();
                            break;
                        case RESCALE:
                            AbstractTrackTypeViewModel.this.listenerSupport.fireTextChanged();
                            break;
                    }
                }
            });
        }
    }

    public Granularity getGranularity(double scale) {
        // The bucket size is the inverse of the scale, truncated to an int. For example, scale
        // 0.001 gives 1000 and scale 0.3 gives 3; any scale above 1 gives 0.
        final Granularity defaultValue = Granularity.forBucketSize((int) (1.0 / scale));
        // If the computed granularity is at or below the cut-off, ONE is returned and data is
        // shown unaggregated; otherwise the computed granularity is used as the bucket size.
        return defaultValue.compareTo(trackGranularityOneCutOff.getValue()) <= 0 ? Granularity.ONE : defaultValue;
    }

    /**
     * Get the type this view model describes.
     * @return the track type
     */
    public TrackType<?> getTrackType() {
        return trackType;
    }

    public void setToFactory() {
        sidePanelModel.setToFactory();
    }

    public State save() {
        return sidePanelModel.save();
    }

    public void load(State state) {
        // The side panel model restores the state; observers are then told that the model changed.
        sidePanelModel.load(state);
        sidePanelModel.fireModelChanged();
    }

    private final class TrackSidePanelModelImpl extends TrackSidePanelModel {
        public TrackSidePanelModelImpl(String title) {
            super(title);
        }

        public JComponent getPropertySheet() {
            return createPropertySheet().getComponent();
        }

        /**
         * The reset is wrapped in an update block, so the many property changes it causes reach
         * listeners as one merged notification when the block ends.
         */
        public void setToFactory() {
            listenerSupport.startUpdateBlock();

            if(trackRegistry.isRegistered(trackType)) {
                // For a registered type, the cut-off comes from the registry, and a fresh set of
                // default models is created only to copy their saved state into the existing
                // models. The fresh models themselves are discarded and have no listeners.
                trackGranularityOneCutOff.setValue(trackRegistry.getDefaultGranularityThreshold(trackType));
                for(TrackSessionViewModel sourceModel : trackRegistry.createDefaultViewModels(trackType, trackSessionRegistry)) {
                    final TrackSessionViewModel targetModel = viewModels.get(
                            ClassTools.getMostPreciseInterface(sourceModel.getClass(), TrackSessionViewModel.class));
                    // A default model whose interface has no matching entry in the map is skipped.
                    if(targetModel != null) {
                        targetModel.load(sourceModel.save());
                    }
                }
            } else {
                // For an unregistered type, only the models created so far are reset, each by
                // copying the properties of a newly created default model of the same key class.
                trackGranularityOneCutOff.setValue(Granularity.ONE);
                for(Map.Entry<Class<?>, TrackSessionViewModel> entry : viewModels.entrySet()) {
                    @SuppressWarnings({"unchecked"})
                    final Class<TrackSessionViewModel> key = (Class<TrackSessionViewModel>) entry.getKey();
                    entry.getValue().getProperties().setFrom(
                            trackSessionRegistry.createDefaultViewModel(trackType, key).getProperties());
                }
            }
            // A reset also collapses the side panel section.
            setExpanded(false);

            listenerSupport.endUpdateBlock();
        }

        protected void loadModel(State state) {
            // Reads the same keys that saveModel writes: the cut-off under the granularity key,
            // then the view models.
            trackGranularityOneCutOff.load(state.getChild(GRANULARITY_KEY));
            if(trackRegistry.isRegistered(trackType)) {
                // A registered type loads all its models as one block through the track registry.
                trackRegistry.load(trackType, trackSessionRegistry, viewModels.values(), state.getChild(VIEW_MODEL_KEY));
            } else {
                for(TrackSessionViewModel model : viewModels.values()) {
                    // An unregistered type loads each model from a child state named by its id, so
                    // only models already in the map at load time are restored.
                    trackSessionRegistry.load(trackType, model, state.getChild(model.getId()));
                }
            }
        }

        protected State saveModel() {
            final State state = new State();
            // A registered type stores its models as one registry-produced block under the view
            // model key; an unregistered type stores one child per model, keyed by that model's
            // id.
            state.put(GRANULARITY_KEY, trackGranularityOneCutOff.save());
            if(trackRegistry.isRegistered(trackType)) {
                state.put(VIEW_MODEL_KEY, trackRegistry.save(trackType, trackSessionRegistry, viewModels.values()));
            } else {
                for(TrackSessionViewModel model : viewModels.values()) {
                    state.put(model.getId(), trackSessionRegistry.save(trackType, model));
                }
            }
            return state;
        }
    }
}
