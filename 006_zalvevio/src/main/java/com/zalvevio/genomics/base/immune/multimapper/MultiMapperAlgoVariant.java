/*
 * Describes a read-mapping algorithm variant with a fixed name, class key and version, and builds
 * its history entry and parameter interpreters from the given AlgoParameters. Each of these two
 * methods wraps the parameters in a new ReadMappingParameters instead of keeping shared state.
 */
package com.zalvevio.genomics.base.immune.multimapper;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;

import java.util.Collection;
import java.util.List;

public class MultiMapperAlgoVariant implements ReadMappingAlgoVariant {
    /**
     * The version is a double constant, so it is reported as 1.0.
     */
    static final double VERSION = 1;
    static final String CLASS_KEY = "custom_multi_mapper";
    static final String NAME = "Custom Multi Mapper";

    @Override
    public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters, List<ClcObject> inputObjects, String suggestedComment) {
        // The history entry is titled with the fixed name, and each input object is recorded as a
        // referred object. The read-mapping parameters then add their details, and the caller's
        // suggested comment is set last.
        HistoryEntry historyEntry = new HistoryEntry(getName(), context);
        for (ClcObject input : inputObjects) {
            historyEntry.addReferredObject(input);
        }
        ReadMappingParameters readMappingParameters = new ReadMappingParameters(parameters);
        readMappingParameters.enrichHistoryEntry(historyEntry, inputObjects, context);
        historyEntry.setComment(suggestedComment);
        return historyEntry;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClasskey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        // Returns a list with one interpreter, so the parameters are read only through
        // ReadMappingParameters.
        return CreateList.of(new ReadMappingParameters(parameters));
    }
}
