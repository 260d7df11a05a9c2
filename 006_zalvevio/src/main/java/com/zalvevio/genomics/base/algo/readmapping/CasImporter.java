/*
 * Imports a single CAS file by running a CAS reader alglet over it and routing every match result
 * it produces to the caller's consumers. The constructor stores the reads, the two consumer
 * indexes and a statistics target. importCas then wires the file and the reads into the alglet's
 * input channels and registers an output handler. Only after that does it call calculate, which
 * drives the handler for each result.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AbstractOutputDataHandler;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.assembly.cell.AssemblyCellAlgoFacade;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasReaderAlglet;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;

import java.io.File;
import java.util.Collections;

/**
 * Read up a CAS file and handle the consumers.
 */
final class CasImporter {
    private final Reads reads;
    private final CasMatchResult.MatchConsumerIndex matchConsumers;
    private final CasMatchResult.ReadConsumerIndex readConsumers;
    private final Target<CasMatchResult> statsTarget;

    CasImporter(Reads reads, CasMatchResult.MatchConsumerIndex matchConsumers, CasMatchResult.ReadConsumerIndex readConsumers, Target<CasMatchResult> statsTarget) {
        this.reads = reads;
        this.matchConsumers = matchConsumers;
        this.readConsumers = readConsumers;
        this.statsTarget = statsTarget;
    }

    /**
     * The temporary file stays owned by the caller's TemporaryFileManager; this method only reads
     * its file field.
     */
    void importCas(final FileUtil.TemporaryFileManager casFile, Activity activity) throws AlgoException, InterruptedException {
        CasReaderAlglet alglet = AssemblyCellAlgoFacade.getInstance().createCasReaderAlglet();
        CasFileDescription cfd = new CasFileDescription() {
            @Override
            public void cleanup() {}

            @Override
            public File getCasFile() {
                return casFile.file;
            }
        };
        // A one-element iterator, so the alglet sees exactly one CAS file.
        InputChannels.putIterator(alglet.getCasFilesInputChannel(), Collections.singletonList(cfd).iterator());
        InputChannels.putSingleton(alglet.getReadsProviderInputChannel(), reads.asReadsProvider());
        // The handler has to be registered before calculate runs, so that results emitted during
        // the run reach it.
        alglet.getMatchOutputChannel().addHandler(new AbstractOutputDataHandler<CasMatchResult>() {
            @Override
            public void postOutputObject(CasMatchResult cmr) {
                // Each result is put into the statistics target before it dispatches itself to the
                // match and read consumer indexes.
                statsTarget.put(cmr);
                cmr.consume(matchConsumers, readConsumers);
            }
        });
        // The parameters and temporary object manager are fresh defaults, and the lambda returns
        // the same activity whatever argument it is given.
        alglet.calculate(new AlgoParameters(), new TemporaryObjectManager(), o -> activity);
    }
}
