package com.zalvevio.main.base.algo.homologycloning;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the parameters used by HomologyCloningAssemblyAlgo.
 *
 */
public class HomologyCloningAssemblyParameters extends AlgoParametersInterpreter {

    /**
     * Holds only the primer Tm. The primer Tm range starts at -273.15 (absolute zero, inclusive),
     * has no upper bound and defaults to 60.0; the output toggles use the shared output options
     * group.
     */
    private final ParameterGroup group = ParameterGroup.singleChildOf("settings", "Settings", "Settings");

    /**
     * The primer Tm.
     */
    public final DoubleKey primerTm = Keys.newDoubleKey(this, "primer-tm")
            .labelled("Primer Tm")
            .describedAs("Calculate primer lengths so the melting temperature of the annealing part of the primer " +
                    "is close to this temperature. In Celsius.")
            .inGroup(group)
            .minMax(-273.15, true, Double.POSITIVE_INFINITY, true)
            .defaultsTo(60.0)
            .done();

    /**
     * The toggle to determine if a report should be created (i.e. post the output to the OUTPUT_REPORT channel).
     */
    public final BooleanKey createReport = Keys.newBooleanKey(this, "create-report")
            .labelled("Create report")
            .describedAs("Create a report with information about assembly.")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(true)
            .done();

    /**
     * The toggle to determine if a sequence list with primer sequences should be created.
     */
    public final BooleanKey createPrimersSequenceList = Keys.newBooleanKey(this, "create-primers-list")
            .labelled("Create primers sequence list")
            .describedAs("Create a sequence list output with the primers and their overhang symbols.")
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * The toggle to determine if the assembled vector should be created.
     */
    public final BooleanKey createAssembledVector = Keys.newBooleanKey(this, "create-assembled-vector")
            .labelled("Create assembled vector")
            .describedAs("Create assembled vector from input sequences")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(true)
            .done();

    /**
     * The toggle to determine if the PCR fragments should be created.
     */
    public final BooleanKey createPcrFragments = Keys.newBooleanKey(this, "create-pcr-fragments")
            .labelled("Create PCR fragments")
            .describedAs("Create a sequence list with the PCR fragments that include annotations and primers")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(false)
            .done();

    /**
     * The toggle to determine if the primer pairs table should be created.
     */
    public final BooleanKey createPrimerPairsTable = Keys.newBooleanKey(this, "create-primer-pairs-table")
            .labelled("Create primer pairs table")
            .describedAs("Create a table with information about fragments primer pairs.")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(false)
            .done();

    /**
     * Every key must be listed here to be reset by setToDefault and returned by getKeyObjects.
     */
    private final KeyContainer keys;

    /**
     * Constructs a new set of parameters which is a view of input parameters
     *
     * @param parameters the parameters to construct this view of
     */
    public HomologyCloningAssemblyParameters(final AlgoParameters parameters) {
        super(parameters);
        // The key list is filled in after super, once all key fields are initialised.
        keys = new KeyContainer(
                primerTm,
                createReport,
                createPrimersSequenceList,
                createAssembledVector,
                createPcrFragments,
                createPrimerPairsTable
        );
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public final Set<String> getKeys() {
        // Returns a new set, so changing it leaves the container's key set as it is.
        return new HashSet<>(keys.getKeySet());
    }

    public String getClassKey() {
        // Derived from the algo ID, giving "homology_based_cloning_Parameters".
        return HomologyCloningAssemblyAlgo.ID + "_Parameters";
    }

}
