/*
 * Declares the parameters of a variant statistics report: an optional track of filtered variants,
 * placed in its own group under the top-level group, and a thread count. Both keys sit in one
 * KeyContainer that backs resetting to defaults and both key listings. The key checker it creates
 * always runs the shared validation first. Then, when the filtered-track key is among those
 * checked and the input is known, it checks that the selection is one variant track whose genome
 * is compatible with that of the first input object.
 */
package com.zalvevio.api.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VariantTrackStatisticsReportParameters extends AlgoParametersInterpreter {

	private final ParameterGroup topGroup = ParameterGroup.topLevel(
			"variant-statistics-report", "Parameters");
	/**
	 * Child group that shows the filtered-track key apart from the top-level parameters.
	 */
	private final ParameterGroup trackGroup = ParameterGroup.childOf(topGroup,
			"Track of filtered variants");
	/**
	 * Optional key that accepts zero or one variant track and defaults to null, so by default no
	 * filtered track is selected.
	 */
	public final ClcObjectKey filteredTrack = Keys
			.newTrackKey(new TypeTrackSpec("variant track",
					FeatureTrackType.VARIATION), this, "track")
			.allowedTypes(VariantTrack.class)
			.allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE)
			.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
			.withOptionKey("track-of-filtered-variants")
			.labelled("Filtered variants track")
			.describedAs("Select track of filtered variants").optional()
			.withMultiplicity(0, 1).defaultsToNull().inGroup(trackGroup).done();

	public final IntegerKey threadCount = AvailableThreadsParameters
			.newAvailableThreadsKey(this);
	/**
	 * Only keys listed here are reset by setToDefault and reported by getKeyObjects and getKeys; a
	 * new key must be added here as well.
	 */
	private final KeyContainer keys = new KeyContainer(filteredTrack,
			threadCount);

	public VariantTrackStatisticsReportParameters(AlgoParameters parameters) {
		super(parameters);
	}

	public void setToDefault() {
		keys.setToDefault();
	}

	public String getClassKey() {
		// Fixed identifier string, which is not the same as this class's simple name.
		return "VariantStatisticsReportParameters";
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public Set<String> getKeys() {
		// Copies the key set into a new HashSet, so a caller that changes the result leaves the
		// container's own set untouched.
		return new HashSet<>(keys.getKeySet());
	}

	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		return new CachingKeyChecker(getAlgoParameters()) {

			@Override
			public void validate(Collection<? extends Key<?>> keys,
					AlgoInputSelection input,
					ParameterValidationHandler handler, Activity activity)
					throws InterruptedException {
				// Runs the enclosing interpreter's validation on every call, whatever keys are
				// passed.
				VariantTrackStatisticsReportParameters.this.validate(handler, applicationContext,
						activity);
				if (keys.contains(filteredTrack) && input.isInputKnown()) {
					List<ClcObject> tracks = filteredTrack.getClcObjects(applicationContext);
					// An empty selection is accepted because the key is optional with a
					// multiplicity of 0 to 1, so no further checks apply.
					if (tracks.isEmpty()) {
						return;
					}
					// Posts an invalid-parameter message when more than one object is selected or
					// the single object is not a VariantTrack.
					if (tracks.size() != 1 || !(tracks.get(0) instanceof VariantTrack)) {
						handler.postInvalidParameter("Input is not a single variant track", filteredTrack);
					}
					VariantTrack parameterTrack = (VariantTrack) tracks.get(0);
					if (parameterTrack == null) {
						return;
					}
					// The first object of the input selection is treated as the variant track
					// whose genome the selected track must match.
					VariantTrack inputTrack = (VariantTrack) input.getAllInput()[0];
					if (parameterTrack != null && !parameterTrack.getGenome().isCompatible(inputTrack.getGenome())) {
						handler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES,
								filteredTrack);
					}
				}
			}

			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection input,
					Activity activity) throws InterruptedException {
				// Every key is reported as enabled, whatever the input.
				return true;
			}
		};
	}
}
