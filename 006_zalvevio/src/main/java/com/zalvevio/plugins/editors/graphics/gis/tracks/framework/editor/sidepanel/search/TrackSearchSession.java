/*
 * Holds the state of one search: the parsed search text with its wildcard flags, per-track feature
 * cursors for the current chromosome, and the progress object. nextItem merges the cursors of all
 * feature tracks in order of feature start. When the current chromosome runs out, it moves to the
 * following chromosomes, wrapping from the last chromosome to the first. It stops before reaching
 * the start chromosome again unless circular search is allowed.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a search session.
 *
 */
public class TrackSearchSession {
	
	/**
	 * A leading or trailing asterisk turns on prefix or postfix matching and is stripped from the
	 * search text.
	 */
	public static final String SEARCH_WILDCARD = "*";

	private final Genome genome;
	private final List<FeatureTrack> featureTracks;
	private final TrackSearchProgress trackSearchProgress;
	private Chromosome startChromosome;
	private Chromosome currentChromosome;
	private Map<FeatureTrack, TrackCursor<Feature>> featureCursorMap;
	private Map<FeatureTrack, TrackItem<Feature>> nextItems;
	private boolean allowCircularSearch;
	private String searchText;
	private boolean allowPrefix;
	private boolean allowPostfix;
	private int matchCount = 0;

	public TrackSearchSession(String searchExpression, Genome genome, Chromosome chromosome, List<FeatureTrack> featureTracks) {
		if (chromosome == null) {
			throw new IllegalStateException("Chromosome is not allowed to be null");
		}
		this.genome = genome;
		this.featureTracks = featureTracks;
		allowCircularSearch = false;
		startChromosome = chromosome;
		// featureTracks must already be assigned here, because resetting the cursors iterates over
		// them.
		setCurrentChromosome(chromosome);
		trackSearchProgress = new TrackSearchProgress(genome);
		trackSearchProgress.setCurrentChromosome(chromosome);
		// Example: "*abc*" sets both flags and leaves "abc"; "abc*" sets only postfix matching and
		// leaves "abc".
		allowPrefix = searchExpression.startsWith(SEARCH_WILDCARD);
		allowPostfix = searchExpression.endsWith(SEARCH_WILDCARD);
		int beginIndex = allowPrefix ? SEARCH_WILDCARD.length() : 0;
		// Math.max keeps endIndex at or after beginIndex; for "*", beginIndex is 1 and length
		// minus 1 is 0, so endIndex is raised to 1 and searchText becomes "".
		int endIndex = allowPostfix ? Math.max(searchExpression.length() - SEARCH_WILDCARD.length(), beginIndex) : searchExpression.length();
		searchText = searchExpression.substring(beginIndex, endIndex);
	}
	
	private void resetCursorsForChromosome(Chromosome chromosome) {
		featureCursorMap = new HashMap<FeatureTrack, TrackCursor<Feature>>();
		nextItems = new HashMap<FeatureTrack, TrackItem<Feature>>();
		TrackCursor<Feature> cursor;
		for (FeatureTrack track : featureTracks) {
			// Tracks whose cursor lookup throws get no entry in either map, so nextItems.get
			// returns null for them and they are skipped on this chromosome.
			try {
				// Uses the currentChromosome field, which setCurrentChromosome assigns before
				// calling this method.
				cursor = (TrackCursor<Feature>) track.getTracklet(currentChromosome).getCursor();
			} catch (Exception e) {
				// Track does not have the currentChromosome. Move on to next track
				continue;
			}
			featureCursorMap.put(track, cursor);
			// Buffers each track's first item; null marks a track that has no more items on this
			// chromosome.
			if (cursor.hasNext()) {
				nextItems.put(track, cursor.next());
			} else {
				nextItems.put(track, null);
			}
		}
	}

	private void setCurrentChromosome(Chromosome chromosome) {
		currentChromosome = chromosome;
		resetCursorsForChromosome(chromosome);
	}
	
	/**
	 * With chromosomes at indexes 0, 1 and 2 and a start at index 1, successive calls give 2, then
	 * 0, then null, because index 1 is the start and circular search is off.
	 */
	private Chromosome getNextChromosome() {
		int currentChromosomeIndex = genome.indexOf(currentChromosome);
		int nextChromosomeIndex = currentChromosomeIndex + 1;
		if (nextChromosomeIndex == genome.size())
			nextChromosomeIndex = 0;
		Chromosome nextChromosome = genome.chromosome(nextChromosomeIndex);
		if (nextChromosome.equals(startChromosome) && !allowCircularSearch ) {
			return null;
		}
		return nextChromosome;
	}

	private TrackItem<Feature> nextItemOnCurrentChromosome() {
		TrackItem<Feature> item = null;
		FeatureTrack hitTrack = null;
		// Starting at the chromosome length means only items that start before it can be chosen.
		// The strict comparison lets the earlier track in the list win when two starts are equal.
		int lowestHitPosition = currentChromosome.getLength();
		for (FeatureTrack track : featureTracks) {
			TrackItem<Feature> nextTrackItem = nextItems.get(track);
			if (nextTrackItem != null && nextTrackItem.getStart() < lowestHitPosition) {
				item = nextItems.get(track);
				hitTrack = track;
				lowestHitPosition = nextTrackItem.getStart();
			}
		}
		// Only the winning track's cursor advances. For example, if track A buffers a start of 500
		// and track B a start of 200, B's item is returned, B is refilled, and A keeps 500 for the
		// next call.
		if (hitTrack != null) {
			TrackCursor<Feature> hitTrackCursor = featureCursorMap.get(hitTrack);
			if (hitTrackCursor.hasNext()) {
				nextItems.put(hitTrack, hitTrackCursor.next());
			} else {
				nextItems.put(hitTrack, null);
			}
		}
		return item;
	}

	public TrackItem<Feature> nextItem() {
		TrackItem<Feature> trackItem = nextItemOnCurrentChromosome();
		// getNextChromosome is called twice, but it depends only on fields that do not change in
		// between, so both calls return the same chromosome.
		while (trackItem == null && getNextChromosome() != null) {
			setCurrentChromosome(getNextChromosome());
			trackSearchProgress.setCurrentChromosome(currentChromosome);
			trackItem = nextItemOnCurrentChromosome();
		}
		if (trackItem != null) {
			// The position is set only for a found item; when the genome is exhausted, the
			// progress keeps its last value.
			trackSearchProgress.setCurrentChromosomePosition(trackItem.getStart());
		}
		return trackItem;
	}

	/**
	 * Allows the search to start again on the first chromosome
	 * and otherwise traverse the whole genome.
	 * @param allowCircularSearch
	 */
	public void setAllowCircularSearch(boolean allowCircularSearch) {
		this.allowCircularSearch = allowCircularSearch;
	}

	public Chromosome getChromosome() {
		return currentChromosome;
	}

	public boolean isAllowPrefix() {
		return allowPrefix;
	}

	public boolean isAllowPostfix() {
		return allowPostfix;
	}

	public String getSearchText() {
		return searchText;
	}

	public TrackSearchProgress getTrackSearchProgress() {
		return trackSearchProgress;
	}

	/**
	 * Only counts matches; the caller decides when a hit is counted.
	 */
	public void addMatch() {
		matchCount++;
	}

	public int getMatchCount() {
		return matchCount;
	}

}
