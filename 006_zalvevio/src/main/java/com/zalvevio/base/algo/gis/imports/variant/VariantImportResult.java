/*
 * Carries the outcome of one variant import and merges outcomes with plus, which concatenates the
 * track lists and adds up every counter.
 */
package com.zalvevio.base.algo.gis.imports.variant;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 Holds the result of a variant import: the imported tracks as well as counters of skipped lines per reason and of some variant kinds.
 */
public class VariantImportResult{
	
	public final List<Track<?>> tracks;
	public final MapOfCounts<String> linesSkippedForReason;
	public final long variantCount;
	public final long refOverlapVariantCount;
	public final long inversionCount;
	public final long longIndelCount;

	/**
	 * Empty result with zero counts; merging it with another result by plus gives that other
	 * result's tracks and counts.
	 */
	public VariantImportResult(){
		tracks = new ArrayList<Track<?>>();
		linesSkippedForReason = MapOfCounts.createEmpty();
		variantCount = 0;
		refOverlapVariantCount = 0;
		inversionCount = 0;
		longIndelCount = 0;
	}
	
	public VariantImportResult(List<Track<?>> tracks, MapOfCounts<String> linesSkippedForReason, long variantCount, long refOverlapVariantCount, long inversionCount, long longIndelCount) {
		this.tracks = tracks;
		this.linesSkippedForReason = linesSkippedForReason;
		this.variantCount = variantCount;
		this.refOverlapVariantCount = refOverlapVariantCount;
		this.inversionCount = inversionCount;
		this.longIndelCount = longIndelCount;
	}

	public VariantImportResult plus(VariantImportResult other) {
		// New collections are built, so neither operand's track list or skipped-line counts are
		// changed; this result's tracks come first.
		List<Track<?>> tracks = new ArrayList<Track<?>>(this.tracks);
		tracks.addAll(other.tracks);

		// Copies this result's counts into a LinkedHashMap, which keeps their insertion order,
		// before other's counts are added to the copy.
		MapOfCounts<String> linesSkippedForReason = MapOfCounts.createWrapping(new LinkedHashMap<String, Integer>(this.linesSkippedForReason.asMap()));
		linesSkippedForReason.add(other.linesSkippedForReason);
		return new VariantImportResult(tracks, linesSkippedForReason, variantCount + other.variantCount, refOverlapVariantCount + other.refOverlapVariantCount,
				inversionCount + other.inversionCount, longIndelCount + other.longIndelCount);
	}
}
