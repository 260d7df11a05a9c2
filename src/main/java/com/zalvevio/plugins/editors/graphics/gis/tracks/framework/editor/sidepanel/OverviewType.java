package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Objects;

/**
 * What the overview of a track editor shows: nothing, the cytobands, or one of the editor's
 * tracks. The text of {@link #toString()} names the type, also in saved editor states.
 */
public final class OverviewType {

	public static final OverviewType NO_OVERVIEW = new OverviewType("No overview", null);

	public static final OverviewType CYTOBAND_OVERVIEW = new OverviewType("Cytobands", null);

	private final String name;
	private final Track<?> track;

	/**
	 * An overview showing the given track, named after the track.
	 */
	public OverviewType(Track<?> track) {
		this(track.getName(), track);
	}

	private OverviewType(String name, Track<?> track) {
		this.name = name;
		this.track = track;
	}

	/**
	 * @return the track shown, or null for the types that show no track
	 */
	public Track<?> getTrack() {
		return track;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, track);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OverviewType)) {
			return false;
		}
		OverviewType other = (OverviewType) obj;
		return Objects.equals(name, other.name) && Objects.equals(track, other.track);
	}

	@Override
	public String toString() {
		return name;
	}
}
