/*
 * Declares the parameters for scoring regions with a peak shape filter: one filter object and one
 * annotation track of regions, both exactly one object, with only the filter marked mandatory.
 * Both keys live in a single key container that handles defaults and key lookup. Validation is
 * done by a caching key checker created per application context. It first runs the interpreter's
 * general validation, then checks the filter against the current inputs. It also checks that every
 * input's genome is compatible with the regions track's genome.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.Collection;
import java.util.Set;

/**
 * PKS Parameters.
 */
public final class PKSScoreRegionsInterpreter extends AlgoParametersInterpreter {

    ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
    /**
     * These groups are declared before the key fields so that they are already set when the field
     * initializers of filter and regions run, and those keys are declared before keyContainer for
     * the same reason; reordering the fields would hand null into the builders.
     */
    ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Input parameters");


    public PKSScoreRegionsInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

	@Override
	public void setToDefault() {
		// Defaults are reset only through the key container, so both keys return to their defaults
		// together.
		keyContainer.setToDefault();
	}

	public String getClassKey() {
		// The key that identifies this interpreter class; it is a fixed string.
		return String.valueOf("peak-shape-score-regions-interpreter");
	}

    public Set<String> getKeys() {
        // Returns the string keys held by the container, one for each of filter and regions.
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    /**
	 * Peakshape filter to use.
	 */
	public final ClcObjectKey filter = Keys
            .newClcObjectKey(this, "filter")
            .labelled("Peak shape filter")
            .describedAs("Peak shape filter to apply to the data.")
            .allowedType(PKSTools.PKS_FILTER_CLASS)
            .allowedTypesDescription("Peak shape filter")
            .inGroup(parametersGroup)
            .withMultiplicity(1, 1)
            .mandatory()
	        .done();

	/**
	 * Annotation track describing regions to score.
	 */
	public final ClcObjectKey regions = Keys
	        .newClcObjectKey(this, "regions")
	        .labelled("Regions to score")
	        .describedAs("Regions where the peak shape filter should be applied")
	        .inGroup(parametersGroup)
	        .allowedType(FeatureTrack.class)
	        .allowedTypesDescription("Annotation Track")
	        .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .withMultiplicity(1, 1)
	        .done();

	/**
     * Container for keys
     */
	private final KeyContainer keyContainer = new KeyContainer(

		filter,
		regions
        );

	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		// A new caching checker is built on each call, bound to this interpreter's parameters and
		// to the given application context.
		return new CachingKeyChecker(getAlgoParameters()) {
			@SuppressWarnings("unchecked")
			@Override
            public void validate(Collection<? extends Key<?>> keys, final AlgoInputSelection input, final ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // The general validation of the enclosing interpreter runs first, before any
                // key-specific checks, on every call regardless of which keys were passed.
                PKSScoreRegionsInterpreter.this.validate(handler, applicationContext, activity);
                for (Key<?> k:keys) {
                	// The filter is checked against the inputs only when the filter key is among
                	// the keys being validated and an input array exists.
                	if (k.getKey().equals(filter.getKey())) {
                		final ClcObject[] inputs = input.getAllInput();
                		if (inputs != null) {
                			PKSFacade.getInstance().checkFilterParameterConsistent(filter.getClcObject(applicationContext), inputs, handler, filter);
                        }
                    }
                	if (k.getKey().equals(regions.getKey())) {
                		// This cast relies on the regions key being a ClcObjectKey that yields a
                		// FeatureTrack; a null track skips the genome check.
                		final FeatureTrack track=(FeatureTrack)((ClcObjectKey)k).getClcObject(applicationContext);
                		if (track != null) {
	                		final Genome tgenome = track.getGenome();
	                		final ClcObject[] inputs = input.getAllInput();
	                		if (inputs != null) {
	                			// Each input is wrapped as a one-element iterable so its genome
	                			// can be resolved and compared with the track's genome.
	                			for (ClcObject obj:inputs) {
	                			    ReadMappingTools.ReadMappingAndGenome rmag
	                			            = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
	                				if (! tgenome.isCompatible(rmag.genome)) {
	                					// A message is posted for each incompatible input, so
	                					// several inputs can produce repeated messages.
	                					handler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
	                				}
	                			}
	                        }
                        }
                    }
                }
            }

			@Override
            public boolean isEnabled(final Key<?> key, final AlgoInputSelection input, final Activity activity) throws InterruptedException {
				// Every key is reported as enabled, whatever the input selection.
				return true;
			}
		};
	}

}
