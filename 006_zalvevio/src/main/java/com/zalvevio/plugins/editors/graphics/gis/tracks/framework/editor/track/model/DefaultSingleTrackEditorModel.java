/*
 * Editor model for a single track. The constructor rejects a null track, builds the side panel
 * model, and registers a selection listener and an object listener on the track; both listeners
 * stay attached until `cleanup` removes them. Any change to the track object clears the tracklet
 * descriptor cache and fires a text-changed notification on the event dispatch thread. Session
 * view models are picked by requested type: a computed prefetch model, the side panel's height
 * model, the superclass's insertion and first-visible-row models, or otherwise whatever the side
 * panel's view model supplies. Saved state combines side panel entries with superclass entries in
 * one `State` object.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.model;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackRenderingToolkit;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractPrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.MatchTrackFirstVisibleRowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.PrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractTrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModelFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.SingleTrackSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.ScaleGranularityConverter;

import java.util.List;

public class DefaultSingleTrackEditorModel extends AbstractTrackEditorModel implements SingleTrackEditorModel {
	private final Track<?> track;
	private final ObjectListener selectionListener;
	private final ClcObjectListener trackListener;
	private final SingleTrackSidePanelModel sidePanelModel;

	public DefaultSingleTrackEditorModel(
		Track<?> track,
		ActiveRenderingContext activeRenderingContext,
		BackgroundRenderingContext backgroundRenderingContext,
		final TrackTypeViewModelFactory trackTypeViewModelFactory,
		TrackRenderingToolkit trackRenderingToolkit) {
		super(activeRenderingContext, backgroundRenderingContext, trackRenderingToolkit);
		// The null check can only follow the `super` call, so a null track is rejected after the
		// superclass is already built.
		if (track == null) throw new IllegalArgumentException("Track not allowed to be null");

		this.track = track;
		// The registries and `listenerSupport` passed here are inherited from the superclass,
		// which the `super` call has already set up.
		this.sidePanelModel = new SingleTrackSidePanelModel("Track layout", track, trackRegistry, sessionRegistry, listenerSupport, trackTypeViewModelFactory);
		selectionListener = new SingleTrackSelectionListener();
		// The same listener instance is kept in a field because `cleanup` must pass it back to
		// `removeListener`.
		track.addListener(selectionListener);
		trackListener = new ClcObjectListener() {
			public void ownerChanged(ClcObject model, ClcObjectLockOwner newOwner) {
				update();
			}

			public void objectChanged(ClcObject object) {
				update();
			}

			public void fieldsChanged(ClcObject object, boolean objectDiscarded) {
				update();
			}

			public void dirtyChanged(ClcObject object, boolean newDirtyValue) {
				update();
			}

			// All four object events end up here. The cache is cleared at once on the notifying
			// thread, while the text-changed event is handed to `Edt.execute` so listeners run on
			// the event dispatch thread.
			private void update() {
				DefaultSingleTrackEditorModel.this.trackletDescriptor.clearCache();
				Edt.execute(new Runnable() {
					@Override
					public void run() {
						listenerSupport.fireTextChanged();
					}
				});

			}
		};
		track.addClcObjectListener(trackListener);
		// `setToFactory` runs only after `sidePanelModel` is assigned, because the override below
		// calls into it.
		setToFactory();
		createInsertionPositionProvider();
	}

	/**
	 * The `trackType` argument is ignored: every type gets the side panel's one view model.
	 */
	public ScaleGranularityConverter getScaleGranularityModel(TrackType<?> trackType) {
		return sidePanelModel.getViewModel();
	}

	/**
	 * Types are matched by exact class identity, so a subtype of one of these interfaces falls
	 * through to the side panel delegation.
	 */
	@SuppressWarnings({ "unchecked" })
	public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> modelType, TrackSession<?> session) {
		if (modelType == PrefetchModel.class) {
			// Each call creates a new prefetch model. The prefetch grows linearly with the
			// granularity level, so level 3 gives 300.
			return modelType.cast(new AbstractPrefetchModel() {
				@Override
				public int getPrefetch(Granularity granularity) {
					return granularity.level * 100;
				}
			});
		} else if (modelType == HeightModel.class) {
			return (T) modelType.cast(sidePanelModel.getHeightModel());
		} else if (modelType == InsertionPositionsModel.class) {
			return (T) modelType.cast(trackInsertionPositionsModel);
		} else if (modelType == MatchTrackFirstVisibleRowModel.class) {
			return (T) modelType.cast(matchTrackFirstVisibleRowModel);
		} else {
			// Only this fallback passes `session` on; the branches above ignore it.
			return sidePanelModel.getViewModel().getTrackSessionViewModel(modelType, session);
		}
	}

	public TrackSelection<?> getSelection() {
		return getTrack().getSelection();
	}

	public void setToFactory() {
		super.setToFactory();
		sidePanelModel.setToFactory();
	}

	public void cleanup() {
		super.cleanup();
		track.removeListener(selectionListener);
		track.removeClcObjectListener(trackListener);
	}

	/**
	 * The state is applied over factory defaults rather than over values left from earlier. The
	 * superclass state is applied before the side panel state, and all of it happens between the
	 * update-block calls on `listenerSupport`.
	 */
	public void setState(State state) {
		listenerSupport.startUpdateBlock();
		setToFactory();
		super.setStateInner(state);
		sidePanelModel.load(state);
		listenerSupport.endUpdateBlock();
	}

	public State getState() {
		// The side panel creates the `State` instance, and the superclass then writes its own
		// entries into that same object.
		State state = sidePanelModel.save();
		super.getStateInner(state);
		return state;
	}

	public SingleTrackSidePanelModel getSidePanelModel() {
		return sidePanelModel;
	}

	public Track<?> getTrack() {
		return track;
	}

	public Genome getGenome() {
		return track.getGenome();
	}

	public List<Track<?>> getTracks() {
		// The list always holds exactly one element, the model's own track.
		return CreateList.of((Track<?>) track);
	}

	/**
	 * The `track` argument is not used; the selection of this model's own track is changed. The
	 * highlight event is what sets this apart from `updateTrackSelectionDontChangeView`.
	 */
	public void updateTrackSelection(Track<?> track, Chromosome chromosome, Region region) {
		updateTrackSelectionDontChangeView(track, chromosome, region);
		TrackSelection<?> selection = this.track.getSelection();
		selection.fireHighlightEvent();
	}

	/**
	 * The chromosome is set before the region, and no highlight event is fired here.
	 */
	public void updateTrackSelectionDontChangeView(Track<?> track, Chromosome chromosome, Region region) {
		TrackSelection<?> selection = this.track.getSelection();
		selection.setChromosome(chromosome);
		selection.setRegion(region);
	}

	public void clearTrackSelection() {
		track.getSelection().clear();
	}

	/**
	 * Supplies the superclass `SelectionListener` with this track's selection and the single-track
	 * event classes it should react to.
	 */
	private class SingleTrackSelectionListener extends SelectionListener<TrackSelectionChangedEvent, TrackCenterSelectionEvent> {
		public SingleTrackSelectionListener() {
			super(track);
		}

		protected TrackSelection<?> getSelection() {
			return track.getSelection();
		}

		protected Class<TrackSelectionChangedEvent> getSelectionChangedEventType() {
			return TrackSelectionChangedEvent.class;
		}

		protected Class<TrackCenterSelectionEvent> getCenterSelectionEventType() {
			return TrackCenterSelectionEvent.class;
		}
	}
}
