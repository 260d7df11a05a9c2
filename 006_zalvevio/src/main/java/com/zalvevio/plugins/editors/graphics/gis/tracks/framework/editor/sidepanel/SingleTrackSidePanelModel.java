/*
 * Holds the view-model and height settings of one track in a side panel and saves them into a
 * state that also holds entries for other tracks. View-model settings are keyed by track type
 * name. Heights are keyed by track id as a pair of height and save time. On load, only this
 * track's entries are applied, but the whole loaded state is kept. A later save writes this
 * track's current values and carries over the other entries, keeping only the most recent heights.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorListenerSupport;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackHeightModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleTrackSidePanelModel extends SidePanelModel {

	/**
	 * Upper bound on the number of height entries in a saved state, counting the current track's
	 * own entry.
	 */
	private static final int MAX_HEIGHT_ENTRIES = 1000;
	private static final String TRACK_HEIGHTS_KEY = "track heights";
	private static final String VIEW_MODELS_KEY = "view models";
	private Track<?> track;
	private TrackTypeViewModel viewModel;
	private TrackHeightModel heightModel;
	/**
	 * The last loaded states, empty until loadModel runs. They are kept only so that entries for
	 * other track types and tracks are written again on save.
	 */
	private State loadedViewModels = new State();
	private State loadedTrackHeights = new State();


	public SingleTrackSidePanelModel(String title, Track<?> track, TrackViewModelRegistry trackRegistry, TrackSessionViewModelRegistry sessionRegistry, TrackEditorListenerSupport listenerSupport, TrackTypeViewModelFactory
			trackTypeViewModelFactory) {
		super(title);
		this.track = track;
		heightModel = new TrackHeightModel(track, trackRegistry, listenerSupport);
		viewModel = trackTypeViewModelFactory.createTrackTypeViewModel(listenerSupport, track.getTrackType(), trackRegistry, sessionRegistry);
	}

	@Override
	public String getId() {
		// The id is the class name rather than the title, so every instance shares one id whatever
		// its title or track.
		return SingleTrackSidePanelModel.class.getName();
	}

	public TrackTypeViewModel getViewModel() {
		return viewModel;
	}

	public TrackHeightModel getHeightModel() {
		return heightModel;
	}

	public void setToFactory() {
		viewModel.setToFactory();
		heightModel.setToFactory();

		setExpanded(true);
		viewModel.asSidePanelModel().setExpanded(true);
	}

	public TrackSidePanelModel getTrackSidePanelModel() {
		return viewModel.asSidePanelModel();
	}

	@Override
	protected void loadModel(State state) {
		loadViewModels(state.getChild(VIEW_MODELS_KEY));
		loadTrackHeights(state.getChild(TRACK_HEIGHTS_KEY));
	}

	@Override
	protected State saveModel() {
		State state = new State();
		state.put(VIEW_MODELS_KEY, saveViewModels());
		state.put(TRACK_HEIGHTS_KEY, saveTrackHeights());
		return state;
	}


	private State saveViewModels() {
		State state = new State();
		//Save current view model
		state.put(track.getTrackType().getName(), viewModel.save());
		//Add previously saved state for other track types
		for (String key : loadedViewModels.keySet()) {
			if (!state.containsKey(key)) {
				state.put(key, loadedViewModels.getChild(key));
			}
		}
		return state;
	}

	private State saveTrackHeights() {
		State state = new State();
		// The time in milliseconds is stored as a double so it fits in the same double array as
		// the height, at index 1.
		double now = System.currentTimeMillis();
		//Add current track's height
		state.put(track.getId(), new double[]{heightModel.getHeight(), now});
		//Add previously saved heights for other tracks
		List<Pair<String, Double>> sortedKeys = new ArrayList<>();
		for (String key : loadedTrackHeights.keySet()) {
			// Skips the current track's id so its fresh height and time are not replaced by the
			// older loaded values.
			if (!state.containsKey(key)) {
				double[] value = loadedTrackHeights.get(key, double[].class);
				sortedKeys.add(Pair.of(key, value[1]));
			}
		}
		// Sorts by save time in ascending order. The loop then walks from the end, adding the
		// newest entries first until the state holds MAX_HEIGHT_ENTRIES keys. With the current
		// track already stored, at most 999 older entries survive and the oldest are dropped.
		Collections.sort(sortedKeys, Pair.rightComparator());
		for (int i = sortedKeys.size() - 1; 0 <= i && MAX_HEIGHT_ENTRIES > state.keySet().size(); --i) {
			state.put(sortedKeys.get(i).left(), loadedTrackHeights.get(sortedKeys.get(i).left(), double[].class));
		}
		return state;
	}

	private void loadViewModels(State state) {
		// Only the settings saved under this track's type name are applied to the view model.
		viewModel.load(state.getChild(track.getTrackType().getName()));
		loadedViewModels = state;
	}

	private void loadTrackHeights(State state) {
		double[] heights = state.get(track.getId(), double[].class);
		// Index 0 holds the height. With no entry for this track id, the height model keeps its
		// current height.
		if (null != heights) {
			heightModel.setHeight(heights[0]);
		}
		loadedTrackHeights = state;
	}


}
