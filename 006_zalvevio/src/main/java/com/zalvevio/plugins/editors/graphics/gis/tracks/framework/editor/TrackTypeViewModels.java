/*
 * Keeps a TrackTypeViewModel for each track type in a track list and a TrackHeightModel for each
 * track id, and answers view-model lookups for track sessions. Two listeners on the track list
 * rebuild the type map on changes, reusing models for types that were already present; height
 * models are added but never removed. A nested side panel model saves and loads everything as a
 * State, carrying forward loaded entries that the current list does not use and capping stored
 * heights. The constructor also registers a default font model bound to the text layout font.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.gui.binding.AbstractProperty;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractPrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.PrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.plugins.editors.graphics.gis.tracks.font.DefaultFontModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.TrackListSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.TrackSidePanelModel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages TrackTypeViewModels, it also contains TrackSession Specific
 * TrackTypeViewModel's.
 */
public class TrackTypeViewModels implements Cleanupable, TrackSessionViewModelProvider {
	/**
	 * Current-list heights are always written, even beyond this limit; older loaded heights only
	 * fill the room that remains.
	 */
	private static final int MAX_HEIGHT_ENTRIES = 1000;

	/**
	 * a mapping between tack type and viewmodel
	 */
	private final Map<TrackType<?>, TrackTypeViewModel> trackTypeViewModels;
	/**
	 * A listener reacting to changes of the trackList
	 */
	private final ClcObjectListener trackListListener;

	/**
	 * Reacts only to TrackListEvent, with the same rebuild as trackListListener.
	 */
	private final ObjectListener tracksListener;

	private final TrackListSidePanelModel sidePanelModel;
	/**
	 * The textlayoutmodel providing the font
	 */
	private final TextLayoutModel textLayoutModel;

	/**
	 * Brackets each rebuild in an update block.
	 */
	private final TrackEditorListenerSupport listenerSupport;

	private TrackList trackList;

	private final TrackViewModelRegistry trackRegistry;

	private final TrackSessionViewModelRegistry sessionRegistry;
	
	/**
	 * TrackId -> TrackHeightModel
	 */
	private final Map<String, TrackHeightModel> trackId2HeightModel;
	
	/**
	 * Keys of the two children in the State written by saveModel.
	 */
	private static final String TRACK_HEIGHTS_KEY = "track heights";
	private static final String VIEW_MODELS_KEY = "view models";
	
	/**
	 * Called for each type in the list that had no model before the rebuild.
	 */
	private final TrackTypeViewModelFactory trackTypeViewModelFactory;

	/**
	 * Creates a new TrackTypeViewModel set
	 * 
	 * @param listenerSupport
	 *            listener support, not null
	 * @param tl
	 *            the tracklist, not null
	 * @param trackViewModelRegistry
	 * @param sessionViewModelRegistry
	 * @param textLayoutModel
	 *            the textlayout model providing the font
	 * @param trackTypeViewModelFactory 
	 */
	public TrackTypeViewModels(TrackEditorListenerSupport listenerSupport, TrackList tl,
			TrackViewModelRegistry trackViewModelRegistry, TrackSessionViewModelRegistry sessionViewModelRegistry,
			final TextLayoutModel textLayoutModel, TrackTypeViewModelFactory trackTypeViewModelFactory) {

		this.textLayoutModel = textLayoutModel;
		this.listenerSupport = listenerSupport;
		this.trackList = tl;
		this.trackRegistry = trackViewModelRegistry;
		this.sessionRegistry = sessionViewModelRegistry;
		this.trackTypeViewModelFactory=trackTypeViewModelFactory;
		// FontProperty's constructor reads textLayoutModel, so the field assignments above must
		// come first.
		final Property<Font> fontProperty = new FontProperty("font");

		/*
		 * register listeners
		 */
		
		// register default fontModel
		sessionViewModelRegistry.register(FontModel.class, new AbstractTrackSessionViewModelRegistryEntry<FontModel>() {
			// Each new FontModel takes its font one way from fontProperty, so text layout font
			// changes flow into every default font model.
			public FontModel createDefaultViewModel(TrackType<?> trackType) {
				FontModel result = new DefaultFontModel(null);
				Binder.bindOneWay(result.getProperties().getProperty("font", Font.class), fontProperty);
				return result;
			}

			public Widget createBoundWidget(TrackType<?> trackType, FontModel viewModel, BindingManager bindingManager) {
				return null;
			}
		});

		/*
		 * Initialize containers
		 */

		trackTypeViewModels = new LinkedHashMap<TrackType<?>, TrackTypeViewModel>();
		// Created before the listeners and updateTrackTypes, both of which call fireModelChanged
		// on it.
		sidePanelModel = new TrackListSidePanelModelImpl("Track layout");

		/*
		 * TrackList listeners
		 */
		trackListListener = new ClcObjectListener() {
			public void ownerChanged(ClcObject model, ClcObjectLockOwner newOwner) {
			}

			public void objectChanged(ClcObject object) {
				updateTrackTypes();
				sidePanelModel.fireModelChanged();
			}

			public void fieldsChanged(ClcObject model, boolean discarded) {
			}

			public void dirtyChanged(ClcObject model, boolean dirty) {
			}
		};
		tl.addClcObjectListener(trackListListener);

		tracksListener = new ObjectListener() {
			public void eventOccurred(ObjectEvent e) {
				if (e instanceof TrackListEvent) {
					updateTrackTypes();
					sidePanelModel.fireModelChanged();
				}
			}
		};
		tl.addListener(tracksListener);
		
		/*
		 * Do some initializations
		 */
		trackId2HeightModel=new HashMap<String, TrackHeightModel>();
		// The height map is created just above because this first rebuild fills it.
		updateTrackTypes();
	}

	/**
	 * Throws NullPointerException if no track of that type is in the list.
	 */
	public Granularity getGranularity(TrackType<?> trackType, double scoreWidth) {
		return trackTypeViewModels.get(trackType).getGranularity(scoreWidth);
	}

	/**
	 * PrefetchModel requests get a fresh model, and HeightModel is looked up by the session's
	 * track id, giving null for an unseen id. Every other class goes to the model for the track's
	 * type.
	 */
	public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> viewModelClass,
			final TrackSession<?> trackSession) {
		T result;
		// == on Class matches only these exact classes, not subtypes.
		if (viewModelClass == PrefetchModel.class){
			result = viewModelClass.cast(getPrefetchModel());
		}
		else if (viewModelClass==HeightModel.class){
			result=viewModelClass.cast(trackId2HeightModel.get(trackSession.getTracklet().getTrack().getId()));
		}
		else{
			TrackType<?> trackType = trackSession.getTracklet().getTrack().getTrackType();
			result = trackTypeViewModels.get(trackType).getTrackSessionViewModel(viewModelClass, trackSession);
		}
		return result;

	}

	/**
	 * Detaches from the same list the constructor registered on; only the type models are cleaned.
	 */
	public void cleanup() {
		trackList.removeClcObjectListener(trackListListener);
		trackList.removeListener(tracksListener);
		for (TrackTypeViewModel trackTypeViewModel : trackTypeViewModels.values()) {
			trackTypeViewModel.cleanup();
		}
	}

	public void setToFactory() {
		sidePanelModel.setToFactory();
	}

	/**
	 * Snapshots the old map, clears it and walks the tracks in list order, so the LinkedHashMap
	 * follows the order in which types first appear. Types with no remaining track drop out of the
	 * map.
	 */
	private final void updateTrackTypes() {
		listenerSupport.startUpdateBlock();

		Map<TrackType<?>, TrackTypeViewModel> oldViewModels = new HashMap<TrackType<?>, TrackTypeViewModel>(
				trackTypeViewModels);
		trackTypeViewModels.clear();
		for (Track<?> track : trackList.getTracks()) {
			// reuse existing models or create new ones
			TrackType<?> trackType = track.getTrackType();
			// Created once per track id, so a height persists if the track leaves the list and
			// returns.
			if (!trackId2HeightModel.containsKey(track.getId())){
				trackId2HeightModel.put(track.getId(), new TrackHeightModel(track, trackRegistry, listenerSupport));
			}
			TrackTypeViewModel viewModel = oldViewModels.get(trackType);
			if (viewModel == null) {
				viewModel = trackTypeViewModelFactory.createTrackTypeViewModel(listenerSupport, trackType, trackRegistry, sessionRegistry);
			}
			trackTypeViewModels.put(trackType, viewModel);
		}
		sidePanelModel.fireModelChanged();
		listenerSupport.endUpdateBlock();
	}

	public Widget createPropertySheet(TrackType<?> trackType) {
		return trackTypeViewModels.get(trackType).createPropertySheet();
	}

	public TrackTypeViewModel getTrackTypeViewModel(TrackType<?> trackType) {
		return trackTypeViewModels.get(trackType);
	}

	public TrackListSidePanelModel asSidePanelModel() {
		return sidePanelModel;
	}

	private final class TrackListSidePanelModelImpl extends TrackListSidePanelModel {
		/**
		 * The last loaded State for each part, kept so that save can carry forward entries the
		 * current list does not use.
		 */
		private State loadedViewModels=new State();
		private State loadedTrackHeights=new State();

		public TrackListSidePanelModelImpl(String title) {
			super(title);
		}

		protected State saveModel() {
			State result = new State();
			// add the general styling information
			result.put(VIEW_MODELS_KEY, saveViewModels());
			// add track session styling information
			result.put(TRACK_HEIGHTS_KEY, saveTrackHeights());
			return result;

		}

		protected void loadModel(State data) {
			loadViewModels(data.getChild(VIEW_MODELS_KEY));
			loadTrackHeights(data.getChild(TRACK_HEIGHTS_KEY));
		}

		/**
		 * Writes current types first by type name, then copies loaded entries under names not yet
		 * written; loaded {A,B} with current {B,C} gives B and C from the models and A from the
		 * file.
		 */
		private State saveViewModels() {
			// the general styling information - only save current entries...
			State result = new State();
			for (Map.Entry<TrackType<?>, TrackTypeViewModel> entry : trackTypeViewModels.entrySet()) {
				result.put(entry.getKey().getName(), entry.getValue().save());
			}
			// do not discard entries not found in file (they might be needed for another file)
			for (String typeName:loadedViewModels.keySet()){
				if (!result.containsKey(typeName)){
					result.put(typeName, loadedViewModels.getChild(typeName));
				}
			}
			return result;
		}
		
		private State saveTrackHeights() {
			State result = new State();
			// All current entries share one timestamp and are stored as [height, time].
			double currentTimeStamp=System.currentTimeMillis();
			//save heights of tracks in current tracklist 
			for (Map.Entry<String, TrackHeightModel> track2Height:trackId2HeightModel.entrySet()){
				result.put(track2Height.getKey(), new double[]{track2Height.getValue().getHeight(),currentTimeStamp});
			}
			//get "old" entries and sorted according to timestamp
			List<Pair<String, Double>> sortedKeys=new ArrayList<Pair<String,Double>>();
			// Collects loaded ids absent from the current list, each paired with its stored time.
			for (String trackId:loadedTrackHeights.keySet()){
				if (!result.containsKey(trackId)){
					double[] value=loadedTrackHeights.get(trackId, double[].class);
					sortedKeys.add(Pair.of(trackId,value[1]));
				}
			}
			Collections.sort(sortedKeys,Pair.<String, Double>rightComparator());
			//reuse the newest old entries that are not in current tracklist, up to MAX_HEIGHT_ENTRIES entries in total
			for (int i=sortedKeys.size()-1;i>=0 && MAX_HEIGHT_ENTRIES>result.keySet().size();i--){
				result.put(sortedKeys.get(i).left(), loadedTrackHeights.get(sortedKeys.get(i).left(), double[].class));
			}
			return result;
		}

		/**
		 * Each current type loads the child named after its type; the whole State is kept for
		 * later saves.
		 */
		private void loadViewModels(State data) {
			for (Map.Entry<TrackType<?>, TrackTypeViewModel> entry : trackTypeViewModels.entrySet()) {
				TrackTypeViewModel viewModel = entry.getValue();
				viewModel.load(data.getChild(entry.getKey().getName()));
			}
			loadedViewModels = data;
		}
		
		/**
		 * Only ids already known get a height, taken from element 0; other known ids keep their
		 * value.
		 */
		private void loadTrackHeights(State data) {
			for (Map.Entry<String, TrackHeightModel> entry:trackId2HeightModel.entrySet()){
				double[] d = data.get(entry.getKey(),double[].class);
				if (d!=null){
					entry.getValue().setHeight(d[0]);
				}
			}
			loadedTrackHeights=data;
		}
		
		@Override
		public void setToFactory() {
			for (TrackTypeViewModel subModel : trackTypeViewModels.values()) {
				subModel.setToFactory();
			}
			for (TrackHeightModel hm:trackId2HeightModel.values()){
				hm.setToFactory();
			}
			// Resetting also expands the panel.
			this.setExpanded(true);

		}

		/**
		 * Unresolved tracks are skipped, so a type reached only through unresolved tracks gets no
		 * sub-panel. Results follow the map order.
		 */
		public List<TrackSidePanelModel> getSubmodels() {
			// Determine the tracktypes for the tracks currently in the track
			// list
			Set<TrackType<?>> visibleTrackTypes = new HashSet<TrackType<?>>();
			for (Track<?> t : trackList.getTracks()) {
				if (t instanceof UnresolvedTrack) {
					continue;
				}
				visibleTrackTypes.add(t.getTrackType());
			}
			// Get the trackTypeViewModels visible in the track list
			List<TrackSidePanelModel> result = new ArrayList<TrackSidePanelModel>();
			for (TrackTypeViewModel tvm : trackTypeViewModels.values()) {
				if (visibleTrackTypes.contains(tvm.getTrackType())) {
					result.add(tvm.asSidePanelModel());
				}
			}
			return result;
		}
	}

	/**
	 * Returns a new instance each call; prefetch is level × 100, so level 3 gives 300.
	 */
	private final PrefetchModel getPrefetchModel() {
		return new AbstractPrefetchModel() {
			@Override
			public int getPrefetch(Granularity g) {
				return g.level * 100; 
			}
		};
	}

	/**
	 * Property for the font of the text layout model. It listens to changes
	 * on the text layout model.
	 */
	private final class FontProperty extends AbstractProperty<Font> {
		public FontProperty(String name) {
			super(name, Font.class);

			// Events marked as causing no visual change are ignored, so only visible layout
			// changes refire the font.
			textLayoutModel.addSidePanelListener(new SidePanelListener() {
				public void modelChanged(SidePanelModel model, SidePanelEvent e) {
					if (e instanceof SidePanelNoVisualChangeEvent) {
						return;
					}
					fireChangeEvent();
				}
			}, false);
		}

		/**
		 * Reads the font live from the text layout model each time; nothing is cached.
		 */
		public Font getValue() {
			return textLayoutModel.getFont();
		}
	}
	
	/**
	 * Both methods delegate to the side panel model.
	 */
	public State save(){
		return sidePanelModel.save();
	}
	
	public void load(State data){
		sidePanelModel.load(data);
	}
}
