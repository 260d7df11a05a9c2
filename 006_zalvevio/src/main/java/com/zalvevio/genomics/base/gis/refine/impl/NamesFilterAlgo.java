/*
 * Keeps or drops each feature of an annotation track depending on whether its name equals,
 * ignoring case, any name from NamesFilterParameters. calculate copies the name list and the
 * filter-away flag into fields before delegating to the base calculate, so processFeature relies
 * on calculate having run first. With the flag off, only matching features are kept; with it on,
 * matching features are dropped and all others kept.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.gis.algo.AbstractFeatureOverlapAlgo;

import java.util.Iterator;
import java.util.List;

/**
 * Limited to a single thread; names and filterAwayNamesMatched are instance fields written in
 * calculate and read for every feature.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)


public class NamesFilterAlgo extends AbstractFeatureOverlapAlgo {
	public static final String NAME = "Filter Annotations on Name";
	public static final String NAME_KEY = "names_filter_name";

	private static final String ID = "filter_annotation_names";
	private static final double VERSION = 1.0;

	public static long algoVersionUID = 2062811315L;

	/**
	 * Both stay unset until calculate runs; processFeature reads them for each feature.
	 */
	private List<String> names;
	private boolean filterAwayNamesMatched;

	public static final ChannelDescription<FeatureTrack> INPUT_TRACK = new ChannelDescription<FeatureTrack>(
			"Annotation Track", "Annotation Track", FeatureTrack.class,
			"input-track-names-filter");

	public static final ChannelDescription<FeatureTrack> OUTPUT_TRACK = new ChannelDescription<FeatureTrack>(
			"Filtered Track", "Filtered Track", FeatureTrack.class,
			"refined-track-names-filter");

	public NamesFilterAlgo(final ApplicationContext applicationContext,
			final ClcLocalizable localizable) {
		super(applicationContext, localizable);

		this.addInputChannel(INPUT_TRACK.createDefaultInputChannel());
		this.addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
	}

	public NamesFilterAlgo(final ApplicationContext applicationContext) {
		this(applicationContext, null);
	}

	/**
	 * <p>
	 * Get the filtered track output channel
	 * </p>
	 * 
	 * @return filtered track output channel
	 */
	@Override
	protected ChannelDescription<FeatureTrack> getTrackOutputChannel() {
		return OUTPUT_TRACK;
	}

	@Override
	public void calculate(OutputHandler handler,
			CallableExecutor objectModificationExecutor)
			throws AlgoException, InterruptedException {
		NamesFilterParameters refineParameters = this
				.getInterpreter(this.getParameters());
		// Values are read once per run, not once per feature.
		this.names = refineParameters.getNames();
		this.filterAwayNamesMatched = refineParameters
				.getFilterAwayNamesMatched();
		super.calculate(handler, objectModificationExecutor);
	}

	@Override
	public Feature processFeature(TrackItem<Feature> mainItem,
			List<Iterator<TrackItem<?>>> overlappingList) {
		// The output is a new Feature built from the item; the overlapping iterators are ignored.
		Feature f = new Feature(mainItem.get());
		boolean found = false;
		// Stops at the first match; null or empty names never match because hasName rejects them.
		for (String name : names) {
			if (this.hasName(f, name)) {
				found = true;
				break;
			}
		}
		// Kept when the match result differs from the flag. Example: names ["brca1"] and a feature
		// named "BRCA1" give found true, so the feature is kept with the flag off and dropped with
		// it on.
		if (found && !filterAwayNamesMatched || !found && filterAwayNamesMatched) {
			return f;
		} else {
			return null;
		}
	}

	private boolean hasName(Feature f, String name) {
		if (name != null && name.length() != 0) {
			// Both sides are lowercased, so "Gene1" matches "GENE1".
			String lowerCaseName = name.toLowerCase();
			if ((f.getName().toLowerCase().equals((lowerCaseName)))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected NamesFilterParameters getInterpreter(AlgoParameters parameters) {
		return new NamesFilterParameters(parameters);
	}
	
	@Override
	protected String getOutputTag() {
		return "NAME";
	}

	@Override
	public String getName() {
		return getString(NAME_KEY, NAME);
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
}
