/*
 * Filters the features of an annotation track by name, keeping either the features whose names
 * match the configured list or those whose names do not. calculate reads the names and the
 * keep-or-discard flag into fields before handing off to the base class, which calls
 * processFeature for each feature. A returned null drops the feature, and any other return value
 * is written to the filtered track.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class NamesFilterAlgo extends AbstractFeatureOverlapAlgo {
	public static final String DISPLAY_NAME = "Filter Annotations on Name";
	public static final String NAME_KEY = "names_filter_name";
	public static long BUILD_ID = 2062811315L;
	private List<String> names;
	private boolean filterAwayMatched;

	public static final ChannelDescription<FeatureTrack> INPUT_CHANNEL = new ChannelDescription<FeatureTrack>(
			"Annotation Track",
			"Annotation Track",
			FeatureTrack.class,
			"input-track-names-filter");
	public static final ChannelDescription<FeatureTrack> OUTPUT_CHANNEL = new ChannelDescription<FeatureTrack>(
			"Filtered Track",
			"Filtered Track",
			FeatureTrack.class,
			"refined-track-names-filter");

	public NamesFilterAlgo(ApplicationContext context, ClcLocalizable localization) {
		super(context, localization);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	public NamesFilterAlgo(ApplicationContext context) {
		this(context, null);
	}

	@Override
	protected ChannelDescription<FeatureTrack> getTrackOutputChannel() {
		return OUTPUT_CHANNEL;
	}

	@Override
	public void calculate(OutputHandler out, CallableExecutor exec) throws AlgoException, InterruptedException {
		// The names and the flag must be set before super.calculate, because processFeature reads
		// them during the pass.
		NamesFilterParameters params = createParameters(getParameters());
		this.names = params.getNames();
		this.filterAwayMatched = params.getFilterAwayNamesMatched();
		super.calculate(out, exec);
	}

	@Override
	public Feature processFeature(TrackItem<Feature> track1, List<Iterator<TrackItem<?>>> others) {
		// Works on a copy of the input feature, and that copy is what gets returned.
		Feature feature1 = new Feature(track1.get());
		boolean shouldReject = false;
		// The loop stops at the first matching name, so repeated names in the list have no effect
		// on the result.
		for (String name : this.names) {
			if (matchesName(feature1, name)) {
				shouldReject = true;
				break;
			}
		}
		// Keeps the feature when a match and the flag disagree. For example, with the names
		// [BRCA1], a feature named "brca1" matches. That feature is dropped when filterAwayMatched
		// is true and kept when it is false. With an empty name list nothing matches, so features
		// are kept only when the flag is true.
		if ((shouldReject && !this.filterAwayMatched) || (!shouldReject && this.filterAwayMatched)) {
			return feature1;
		}
		return null;
	}

	private boolean matchesName(Feature feat, String name) {
		// A null or empty name in the list never matches, so it can't remove any feature.
		if (name == null || name.length() == 0) {
			//cannot reject against an empty name
			return false;
		}
		// Both sides are lowercased and compared for equality, so matching ignores case but needs
		// the whole name. "BRCA" does not match "BRCA1".
		String lowerCaseName = name.toLowerCase();
		String featName = feat.getName().toLowerCase();
		if (featName.equals(lowerCaseName)) {
			return true;
		}
		return false;
	}

	protected NamesFilterParameters createParameters(AlgoParameters parameters) {
		return new NamesFilterParameters(parameters);
	}

	@Override
	protected String getOutputTag() {
		return "NAME";
	}

	public String getName() {
		return getString(NAME_KEY, DISPLAY_NAME);
	}

	public String getClassKey() {
		return "filter_annotation_names";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createParameters(parameters);
	}
}
