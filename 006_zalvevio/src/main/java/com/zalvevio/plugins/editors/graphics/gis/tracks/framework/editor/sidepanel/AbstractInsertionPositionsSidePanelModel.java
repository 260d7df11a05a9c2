/*
 * Keeps the set of tracks picked in an insertion-positions side panel and saves it as a list of
 * track ids. setTrackUsed and setTrackNotUsed fire a model change only when the set really
 * changes. loadModel rebuilds the set by matching saved ids against getAllTracks, so ids with no
 * current track are dropped. Subclasses supply the track list and the rendering context.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractInsertionPositionsSidePanelModel extends SidePanelModel {

	private static final String SELECTED_TRACKS = "selected_tracks";

	/**
	 * A HashSet, so a track is held at most once. getSelectedTracks returns this same set, so
	 * edits made through it fire no model change.
	 */
	private final Set<Track<?>> selectedTracks = new HashSet<>();

	public AbstractInsertionPositionsSidePanelModel(String title) {
		super(title);
	}

	public abstract List<Track<?>> getAllTracks();

	public Set<Track<?>> getSelectedTracks() {
		return selectedTracks;
	}

	public boolean isTrackUsed(Track<?> track) {
		return selectedTracks.contains(track);
	}

	public void setTrackUsed(Track<?> track) {
		if (!selectedTracks.contains(track)) {
			selectedTracks.add(track);
			fireModelChanged();
		}
	}

	public void setTrackNotUsed(Track<?> track) {
		if (selectedTracks.contains(track)) {
			selectedTracks.remove(track);
			fireModelChanged();
		}
	}

	public abstract ActiveRenderingContext getActiveRenderingContext();

	public void setToFactory() {
		setExpanded(true);
		selectedTracks.clear();
		fireModelChanged();
	}

	public void loadModel(State model) {
		String[] trackIdsArray = model.get(SELECTED_TRACKS, String[].class);
		// A null array means no saved selection, so the panel is reset to factory settings
		// instead, which also expands it and fires a change.
		if (trackIdsArray == null) {
			setToFactory();
		} else {
			Set<String> trackIds = new HashSet<>();
			for (String trackId : trackIdsArray) {
				trackIds.add(trackId);
			}

			selectedTracks.clear();
			for (Track<?> track : getAllTracks()) {
				if (trackIds.contains(track.getId())) {
					selectedTracks.add(track);
				}
			}
		}
	}

	public State saveModel() {
		State map = new State();

		List<String> selectedTrackIds = new ArrayList<>();
		for (Track<?> track : selectedTracks) {
			selectedTrackIds.add(track.getId());
		}
		// An empty selection is saved as an empty array rather than null, so a later loadModel
		// restores an empty selection instead of resetting to factory.
		map.put(SELECTED_TRACKS, selectedTrackIds.toArray(new String[]{}));

		return map;
	}

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}

	@Override
	public String getId() {
		return getTitle();
	}

}
