/*
 * Hands out a new builder for each peak-shape step, so builder state is never shared between
 * calls. It also checks a chosen filter against the inputs, reporting problems either through a
 * parameter handler or through a string sink.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSExtractProfilesBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSSaveGraphletBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSScoreRegionBuilder;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.genomics.base.algo.peakshape.region.PKSExtractProfilesBuilderImpl;

import java.util.Arrays;
import java.util.Iterator;

public final class PKSFacadeImpl
    extends PKSFacade {
    @Override
    public PKSBoundedInputBuilder prepareInput() {
        return new PKSBoundedInputBuilderImpl();
    }

    @Override
    public PKSExtractProfilesBuilder extractProfiles() {
        return new PKSExtractProfilesBuilderImpl();
    }

    @Override
    public PKSScoreRegionBuilder scoreRegions() {
        return new PKSScoreRegionBuilderImpl();
    }

    @Override
    public PKSSaveGraphletBuilder saveGraphlet() {
        return new PKSSaveGraphletBuilderImpl();
    }

    @Override
    public void checkFilterParameterConsistent(ClcObject filter, ClcObject[] objs, ParameterValidationHandler handler,
                                               Key<?> filterKey) {
        // A null filter is reported as missing and a non-Plot filter as invalid. A Plot is checked
        // against the inputs only when an input array is given.
        if (filter == null) {
            handler.postMissingParameter(filterKey);
        } else if (filter instanceof Plot) {
            if (objs != null) {
                PKSFilterTools.checkConsistent((Plot) filter, Arrays.asList(objs), handler, filterKey);
            }
        } else {
            handler.postInvalidParameter("Invalid input", filterKey);
        }
    }

    @Override
    public void checkFilterParameterConsistent(ClcObject filter, Iterator<? extends ClcObject> objs, Target<String> problems) {
        // This variant reports problems as plain messages, and for a Plot it collects the iterator
        // into a list before checking consistency.
        if (filter == null) {
            problems.put("No input specified");
        } else if (filter instanceof Plot) {
            PKSFilterTools.checkConsistent((Plot) filter, CreateList.from(objs), problems);
        } else {
            problems.put("Invalid input");
        }
    }
}
