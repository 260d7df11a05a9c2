/*
 * Interprets the stored settings of the repeat detection algorithm: a mandatory reference symbol
 * track, two output flags and a thread count. The constructor registers all four keys in one
 * container, which setToDefault and getKeyObjects both work from.
 */
package com.zalvevio.genomics.base.algo.repeatdetection;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;

import java.util.Collection;

/** Parameter interpreter for the repeat detection Algo */
public class RepeatDetectionAlgoParameters extends AlgoParametersInterpreter {

	// ***** Main parameter group structure of algo
	public final ParameterGroup topInput = ParameterGroup.topLevel("topInput", "Input");
	/**
	 * Both groups sit under the top-level input group, which only organises how keys are
	 * presented.
	 */
	public final ParameterGroup sequenceGroup = ParameterGroup.childOf(topInput, "Reference Track");
	public final ParameterGroup repeatGroup = ParameterGroup.childOf(topInput, "Repeat Region");
	
    /**
     * Must be a SymbolTrack on the same genome as the input; calculate resolves it with
     * getClcObject and casts it to SymbolTrack.
     */
    public final ClcObjectKey reference = Keys.newClcObjectKey(this, "reference").labelled("Reference").allowedTypesDescription("reference").allowedTypes(SymbolTrack.class).inGroup(sequenceGroup).allowAddWhen(SelectionAddConstraint.SAME_GENOME).mandatory().done();

    //*** Output parameters
    public final BooleanKey report = Keys.newBooleanKey(this, "report").withOptionKey("report").labelled("Create report").describedAs("Creates a report with a summary over the number of incorrect calls.").defaultsTo(true).inGroup(ParameterGroup.OUTPUT_OPTIONS).done();
    /**
     * Both output flags default to true; outputResults reads them, and alignParametersToChannelUse
     * overwrites them from the connected output channels.
     */
    public final BooleanKey variantTrack = Keys.newBooleanKey(this, "variantTrack").withOptionKey("variant-track").labelled("Create variant track").describedAs("Creates variant track containing the variants that have repeats in their reference region.").defaultsTo(true).inGroup(ParameterGroup.OUTPUT_OPTIONS).done();
	
	// Container for all keys
	private final KeyContainer keys = new KeyContainer();
	/**
	 * Declared after the container but registered first; its value becomes the thread count passed
	 * to the parallel executor.
	 */
	public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(this);

	/** Constructor simply lists the keys, which have been constructed above */
	public RepeatDetectionAlgoParameters(AlgoParameters parameters) {
		super(parameters);

		// Add all parameter keys
		keys.addKeys( keyThreads, reference, report, variantTrack );
	}

	/** Sets each parameter to its default */
	@Override public void setToDefault() { keys.setToDefault(); }

    /**
     * Fixed key that identifies this parameter set, separate from the algorithm's own ID.
     */
    @Override public String getClassKey() { return "repeatdetectionparameters"; }

	@Override public Collection<Key<?>> getKeyObjects() { return keys.getKeys(); }

}
