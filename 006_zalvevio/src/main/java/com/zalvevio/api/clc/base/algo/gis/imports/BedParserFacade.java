/*
 * Defines one call that reads a BED file from disk and hands its features to a callback, checked
 * against a genome, with progress and messages reported through the passed activity and messenger.
 */
package com.zalvevio.api.clc.base.algo.gis.imports;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FeatureParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

import java.io.File;
import java.io.IOException;

public interface BedParserFacade {

    /**
     * Can fail on I/O, on interruption, or when a feature lies outside its chromosome's range.
     */
    void parse(
            File inputFile,
            FeatureParserCallback callback,
            Genome genome,
            Activity activity,
            AlgoMessenger messenger) throws IOException, InterruptedException, ChromosomeRangeViolationException;
}
