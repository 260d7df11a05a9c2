/*
 * Runs RNA-seq read mapping with a ReadMapper built from the input's read-mapping parameters and
 * an alignment cap, then wraps the resulting temporary CAS file in an output object. The context
 * is marked suspendable only while the mapper runs, and the finally block clears that mark whether
 * mapping succeeds or fails. The output keeps the temporary object manager so that doneUsing() can
 * dispose of the file once the caller is finished with it.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.genomics.base.algo.readmapping.ReadMapper;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;

public class DefaultRnaSeqMapReadsStrategy implements RnaSeqMapReadsStrategy {

    public static final RnaSeqMapReadsStrategy DEFAULT = new DefaultRnaSeqMapReadsStrategy();

    @Override
    public RnaSeqMapReadsOutput mapReads(RnaSeqMapReadsInput input) throws InterruptedException, AlgoException {
        final RnaSeqParameters params = input.getRnaSeqParams();
        final ReadMappingParameters pMap = input.getReadMappingParams();
        final RnaSeqContext ctx = input.getCtx();
        final TemporaryObjectManager tom = ctx.getTemporaryObjectManager();
        final ApplicationContext applicationContext = ctx.getApplicationContext();

        // Two alignment slots per allowed transcript of a gene are added to the configured
        // maximum, and the sum is capped at 1024. For example, 10 + 5 * 2 = 20, while 1000 + 100 *
        // 2 = 1200 is reduced to 1024.
        int maxAlignment = Math.min(params.getMaxAlignments() + input.getMaxTranscriptsPerGene() * 2, 1024);

        ReadMapper readMapper = new ReadMapper(pMap, applicationContext, tom,
                new RnaSeqReadMappingAlgoExecutableVariant(maxAlignment));

        ReferencesRnaSeq references = input.getReferences();
        Reads reads = input.getReads();
        Activity mapReadsActivity = input.getMapReadsActivity();

        FileUtil.TemporaryFileManager casFile;
        ctx.markSuspendable();
        try {
            casFile = readMapper.mapReads(references, reads, mapReadsActivity);
        } catch (AlgoException e) {
            // Only a mapper error whose message contains both marker phrases becomes a user-facing
            // warning. Any other AlgoException, including one with a null message, is rethrown
            // unchanged.
            if (e.getMessage() != null && e.getMessage().contains("Error message from mapper") && e.getMessage().contains("Out of memory")) {
                throw new AlgoWarningException("There is not enough memory on your computer for the RNA-seq mapping to run.");
            } else {
                throw e;
            }
        } finally {
            ctx.markNotSuspendable();
        }

        return new DefaultRnaSeqMapReadsOutput(casFile, tom);
    }

    private static class DefaultRnaSeqMapReadsOutput implements RnaSeqMapReadsOutput {

        private final FileUtil.TemporaryFileManager casFile;
        private final TemporaryObjectManager tom;

        public DefaultRnaSeqMapReadsOutput(FileUtil.TemporaryFileManager casFile, TemporaryObjectManager tom) {
            this.casFile = casFile;
            this.tom = tom;
        }

        @Override
        public FileUtil.TemporaryFileManager getCasFile() {
            return casFile;
        }

        @Override
        public void doneUsing() {
            tom.disposeCleanupable(casFile);
        }
    }
}
