/*
 * Reads the matches stored in one CAS file and passes each to a caller-supplied consumer.
 * readMatches builds a CAS reader alglet from the assembly-cell facade and feeds it the single
 * file plus the reads it was constructed with. It then attaches an output handler that forwards
 * results, and runs the alglet to the end before returning.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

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

final class CasMatchReader
{
    
    /**
     * Reads handed to every reader this object builds, through the reads-provider channel.
     */
    private final Reads reads;

    CasMatchReader(Reads reads)
    {
        this.reads = reads;
    }
    
    void readMatches(final Target<CasMatchResult> consumer, FileUtil.TemporaryFileManager casFile, Activity activity) throws AlgoException, InterruptedException
    {
        CasReaderAlglet algo = createCasReader(casFile);
        // The handler is attached before calculate runs, so every match the reader posts during
        // the run reaches the consumer.
        algo.getMatchOutputChannel().addHandler(new AbstractOutputDataHandler<CasMatchResult>()
        {

            @Override
            public void postOutputObject(CasMatchResult o)
            {
                consumer.put(o);
            }
        });
        // Runs the reader to completion with default parameters and a fresh object manager; the
        // lambda returns the given activity whatever argument it receives.
        algo.calculate(new AlgoParameters(),
                       new TemporaryObjectManager(),
                       o -> activity);
    }

    private CasReaderAlglet createCasReader(final FileUtil.TemporaryFileManager casFile)
    {
        CasReaderAlglet algo = AssemblyCellAlgoFacade.getInstance().createCasReaderAlglet();
        CasFileDescription casFileDescription = new CasFileDescription()
        {

            // Leaves the CAS file in place, so removing it stays with whoever holds casFile.
            @Override
            public void cleanup()
            {
                // do nothing
            }
            @Override
            public File getCasFile()
            {
                return casFile.file;
            }
        };
      // Exactly one CAS file is queued on the reader.
      InputChannels.putIterator(algo.getCasFilesInputChannel(), Collections.singletonList(casFileDescription).iterator());
        InputChannels.putSingleton(algo.getReadsProviderInputChannel(), reads.asReadsProvider());
        return algo;
    }
}
