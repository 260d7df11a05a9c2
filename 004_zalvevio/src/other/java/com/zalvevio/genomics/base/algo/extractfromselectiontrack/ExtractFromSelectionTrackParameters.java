/*
 * Holds the settings for extracting reads from a selection: the inherited read-type filter keys
 * plus an in-interval key. The in-interval key is placed in an "Interval" group under the reads
 * filtering group. Its own KeyContainer holds exactly these ten keys, and resetting to defaults,
 * listing key objects and listing key names all go through that container.
 */
package com.zalvevio.genomics.base.algo.extractfromselectiontrack;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtractFromSelectionTrackParameters
        extends ExtractReadsBasedOnOverlapParameters {

    /**
     * Only keys added in the constructor are reset by setToDefault or listed by the two getters.
     */
    private final KeyContainer keys = new KeyContainer();
    private final ParameterGroup intervalGroup = ParameterGroup.childOf(extractReadsReadsFilteringParametersGroup, "Interval");
    /**
     * Defaults to true, which keeps only reads that lie fully inside the interval rather than ones
     * that merely overlap it.
     */
    public final BooleanKey inInterval
            = Keys.newBooleanKey(this, "in-interval").defaultsTo(true)
            .labelled("Only include reads within the intervals")
            .describedAs("Only include reads that start and end inside the intervals, excluding reads that only overlap with the intervals")
            .inGroup(intervalGroup).done();

    public ExtractFromSelectionTrackParameters(AlgoParameters params) {
        super(params);
        // The other nine keys are inherited from ExtractReadsBasedOnOverlapParameters.
        keys.addKeys(inInterval, unique, multi, perfect, non_perfect, spliced, non_spliced, paired, broken_pair, single);
    }

    public String getClassKey() {
        return "com.zalvevio.genomics.base.algo.extractfromselectiontrack.ExtractFromSelectionTrackParameters";
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }


    public Set<String> getKeys() {
        // Returns a new HashSet, so changes to the returned set do not reach the container.
        return new HashSet<String>(keys.getKeySet());
    }
}
