/*
 * Holds the settings for extracting reads by how they overlap annotation tracks: which tracks to
 * compare against, how reads must overlap them, filters on read matches and strand, and whether to
 * output one reads track or sequence lists. The overlap type and the match filters live in an
 * ExtractReadsParameterHelper whose keys are built with this object as owner; this class forwards
 * those getters and setters to it. The constructor adds the track key, then the helper's keys,
 * then the output mode key to one KeyContainer. That container backs setToDefault, getKeyObjects
 * and getKeys.
 */
package com.zalvevio.api.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtractReadsBasedOnOverlapParameters extends AlgoParametersInterpreter {

	/**
	 * The mode in which output should be rendered.
	 */
	public enum OutputMode implements Named {
		TRACK("Create reads track"),
		LIST("Create sequence list(s)");

		private final String name;
		OutputMode(String name) { this.name = name; }

		public String getName() { return name; }

	}

	/**
	 * The type of overlap between a read alignment and a region:
	 * <ul>
	 * <li><b>any overlap:</b>    extract reads that overlap a region in any way
	 * <li><b>in region:</b>    extract reads that lie fully within a region
	 * <li><b>span region:</b>    extract reads that span a region, i.e. have
	 * aligned residues outside both region boundaries
	 * <li><b>no overlap:</b>    extract reads that do not overlap a region
	 * </ul>
	 */
	public enum OverlapType implements Named, Described {
		ANY_OVERLAP("Any overlap", "Extract reads that overlap a region in any way"),
		IN_REGION("Within region", "Only extract reads that lie fully within a region. Exclude reads that extend over a region boundary"),
		SPAN_REGION("Span region", "Only extract reads that span a region, i.e. have aligned residues outside both region boundaries"),
		NO_OVERLAP("No overlap", "Extract reads that do not overlap a region");
		private final String name;
		private final String description;

		OverlapType(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() { return name; }

		public String getDescription() { return description; }
	}

	/**
	 * Assigned in the constructor rather than inline because it goes into the helper's overlap
	 * group, which exists only once the helper has been built.
	 */
	private final ClcObjectKey overlapTracks;
	/**
	 * Defaults to TRACK and sits in the output options group, apart from the overlap settings.
	 */
	private final EnumKey<OutputMode> outputMode = Keys.newEnumKey(this, "outputMode", OutputMode.class)
			.withOptionKey("output-mode")
			.labelled("Output mode")
			.describedAs("Choose to output either one Reads Track or one or more Sequence Lists (one for each read group)")
			.defaultsTo(OutputMode.TRACK)
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();

	private final ExtractReadsParameterHelper helper;

	private final KeyContainer keys = new KeyContainer();
	public ExtractReadsBasedOnOverlapParameters(AlgoParameters algoParameters) {
		super(algoParameters);

		// Passing a non-null group makes the helper nest its overlap group under this top-level
		// group; with null it would nest under the filtering group of
		// ExtractSequencesParameterHelper.
		final ParameterGroup topOverlapGroup = ParameterGroup.topLevel("overlap-track", "Select overlap (optional)");
		helper = new ExtractReadsParameterHelper(this, topOverlapGroup, "Overlap options");
		// Marked optional, so a selection with no tracks is accepted. allowedTypes names
		// VariantTrack and StatisticalComparisonTrack alongside the FeatureTrack spec, and
		// SAME_GENOME limits which further tracks may be added to a selection.
		overlapTracks =
				Keys.newTrackKey(new TypeTrackSpec("Select annotation tracks for overlap comparison", FeatureTrack.class), this, "track")
						.allowedTypes(VariantTrack.class, StatisticalComparisonTrack.class)
						.withOptionKey("tracks")
						.labelled("Overlap tracks")
						.describedAs("Extract reads from regions that overlap with any annotation in the specified tracks")
						.optional()
						.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
						.inGroup(helper.getOverlapGroup())
						.done();

		keys.addKeys(overlapTracks);
		// The helper adds its overlap type key first, then the match and strand filter keys of
		// ExtractSequencesParameterHelper.
		helper.addToKeyContainer(keys);
		keys.addKeys(outputMode);
	}

	public String getClassKey() {
		// The returned key names a package different from this class's; editing the string changes
		// the key callers see.
		return "com.zalvevio.datatypes.bioinformatics.gis.refiners.ExtractOverlappingReadsParameters";
	}

	public void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public List<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public Set<String> getKeys() {
		// Returns a fresh copy, so changes made by callers do not reach the container.
		return new HashSet<>(keys.getKeySet());
	}

	public ExtractReadsParameterHelper getHelper() { return helper;}

	/**
	 * Resolves the stored selection into objects through the given context. The two setters write
	 * through putClcObject for one object and putClcObjects for a list.
	 */
	public List<ClcObject> getOverlapTracks(ApplicationContext context) { return overlapTracks.getClcObjects(context); }
	public void setOverlapTrack(ClcObject object) { overlapTracks.putClcObject(object); }
	public void setOverlapTracks(List<ClcObject> objects) { overlapTracks.putClcObjects(objects); }

	/**
	 * Read from and written to the helper's key, which defaults to IN_REGION when no value has
	 * been set.
	 */
	public OverlapType getOverlapType() { return helper.getOverlapType(); }
	public void setOverlapType(OverlapType type) { helper.setOverlapType(type); }

	public String getOverlapTypeUniqueKey() { return helper.getOverlapTypeUniqueKey(); }
	public String getOverlapTypeLabel() { return helper.getOverlapTypeLabel(); }
	/**
	 * The helper builds this from the key's short description followed by " will be set to 'Any
	 * overlap'", which is the display name of ANY_OVERLAP.
	 */
	public String getOverlapTypeMigrationMessage() { return helper.getOverlapTypeMigrationMessage(); }

	/**
	 * This flag and each match and strand flag below pass through the helper to
	 * ExtractSequencesParameterHelper, which holds the values.
	 */
	public boolean isUniqueMatches() { return helper.isUniqueMatches(); }
	public void setUniqueMatches(boolean value) { helper.setUniqueMatches(value);}

	public boolean isMultiMatches() {return helper.isMultiMatches(); }
	public void setMultiMatches(boolean value) { helper.setMultiMatches(value);}

	public boolean isPerfectMatches() { return helper.isPerfectMatches(); }
	public void setPerfectMatches(boolean value) { helper.setPerfectMatches(value);}

	public boolean isNonperfectMatches() { return helper.isNonperfectMatches(); }
	public void setNonperfectMatches(boolean value) { helper.setNonperfectMatches(value);}

	public boolean isPairedMatches() { return helper.isPairedMatches(); }
	public void setPairedMatches(boolean value) { helper.setPairedMatches(value);}

	public boolean isSplicedMatches() { return helper.isSplicedMatches(); }
	public void setSplicedMatches(boolean value) { helper.setSplicedMatches(value);}

	public boolean isNonSplicedMatches() { return helper.isNonSplicedMatches(); }
	public void setNonSplicedMatches(boolean value) { helper.setNonSplicedMatches(value);}

	public boolean isSingleMatches() { return helper.isSingleMatches(); }
	public void setSingleMatches(boolean value) { helper.setSingleMatches(value);}

	public boolean isBrokenPairMatches() { return helper.isBrokenPairMatches(); }
	public void setBrokenPairMatches(boolean value) { helper.setBrokenPairMatches(value);}

	public boolean isOnlyMatchingReadPairs() { return helper.isOnlyMatchingReadPairs(); }
	public void setOnlyMatchingReadPairs(boolean value) { helper.setOnlyMatchingReadPairs(value);}

	public boolean isForward() { return helper.isForward(); }
	public void setForward(boolean value) { helper.setForward(value); }

	public boolean isReverse() { return helper.isReverse(); }
	public void setReverse(boolean value) { helper.setReverse(value); }

	/**
	 * Unlike the overlap and match settings, this value lives in this class's own key, not in the
	 * helper.
	 */
	public void setOutputMode(OutputMode mode) { outputMode.put(mode); }
	public OutputMode getOutputMode() { return outputMode.get(); }
}
