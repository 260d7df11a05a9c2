/*
 * Reads the matches of one CAS file through a MultiCasReaderAlgletImpl and passes each match
 * result to a MultiMatchesConsumer. The reads provider is fixed in the constructor from the reads'
 * dumps and is fed to the alglet together with a single CAS file description. Errors raised by the
 * consumer inside the output handler are held and rethrown once the alglet's calculation has
 * returned.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.AbstractOutputDataHandler;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.genomics.base.algo.assembly.cell.MultiCasReaderAlgletImpl;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.MultiAlignCasMatchResult;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.MultiMatchesConsumer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

class RnaSeqCasImporter {

    private final MatchCasBuilder.ReadsProvider readsProvider;

    public RnaSeqCasImporter(final Reads reads) {
        // With exactly one read dump, the wrapper asks the underlying reads provider only on the
        // first call. It then returns that same iterator object for every file info, so later
        // calls continue from where earlier ones stopped instead of starting over.
        if (reads.getReadDumps().size() == 1) {
            readsProvider = new MatchCasBuilder.ReadsProvider() {
                private Iterator<MatchCasBuilder.ReadDescriptor> iterator = null;

                @Override
                public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
                    if (iterator == null) { // if we only have one read dump, the iterator is the same across all iterations
                        iterator = reads.asReadsProvider().getIteratorFor(fileInfo);
                    }
                    return iterator;
                }
            };
        } else {
            readsProvider = reads.asReadsProvider();
        }
    }

    public void importCasWithConsumer(MultiMatchesConsumer consumer, FileUtil.TemporaryFileManager casFile, final Activity activity) throws AlgoException, InterruptedException {
        MultiCasReaderAlgletImpl alglet = createAndInitAlglet(casFile);
        // Consumer failures are stored here rather than thrown from the handler. A later failure
        // replaces an earlier one, and matches keep being passed to the consumer after a failure.
        final AtomicReference<AlgoException> thrown = new AtomicReference<AlgoException>(null);
        alglet.getMatchOutputChannel().addHandler(new AbstractOutputDataHandler<MultiAlignCasMatchResult>() {
            @Override
            public void postOutputObject(MultiAlignCasMatchResult object) {
                try {
                    consumer.put(object);
                } catch (AlgoException e) {
                    thrown.set(e);
                }
            }
        });

        // Fresh parameters and a fresh temporary object manager are used. The progress factory
        // ignores the total and always returns the given activity.
        alglet.calculate(new AlgoParameters(), new TemporaryObjectManager(), total -> activity);
        if (thrown.get() != null) {
            throw thrown.get();
        }
    }

    private MultiCasReaderAlgletImpl createAndInitAlglet(final FileUtil.TemporaryFileManager casFile) {
        MultiCasReaderAlgletImpl alglet = new MultiCasReaderAlgletImpl();

        // cleanup does nothing, so the CAS file stays under the control of the casFile manager
        // passed in.
        CasFileDescription cfd = new CasFileDescription() {

            @Override
            public void cleanup() {
                // does nothing
            }

            @Override
            public File getCasFile() {
                return casFile.file;
            }

        };

        InputChannels.putIterator(alglet.getCasFilesInputChannel(), Collections.singletonList(cfd).iterator());
        InputChannels.putSingleton(alglet.getReadsProviderInputChannel(), readsProvider);
        return alglet;
    }

}
