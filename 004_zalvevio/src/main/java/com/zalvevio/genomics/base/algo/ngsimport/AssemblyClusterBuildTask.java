/*
 * Turns read matches collected during mapping into an assembly of sequence clusters, one per
 * reference source. initialize registers one match consumer per reference with the build manager
 * and starts consumption. getConsumer and getConsumerCount then hand those consumers to the
 * inherited mapping loop. createResult finishes consumption, sums the read counts and writes each
 * cluster into a temporary assembly target. The build manager is the state these calls share, and
 * cleanup releases it after the parent's cleanup.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;

import java.util.List;

public class AssemblyClusterBuildTask extends ReadMappingTask<AssemblySequenceClusterSource> {

    /**
     * Both factories are fetched once from the shared factory manager and reused by every instance
     * of this task.
     */
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceClusterFactory sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();

    /**
     * Created per task; it holds one match consumer per reference and produces the cluster
     * builders that finishConsuming returns.
     */
    private final SequenceClusterBuildManager buildManager;

    public AssemblyClusterBuildTask(String name, boolean logActivity) {
        super(name, logActivity);
        buildManager = sequenceClusterFactory.createBuildManager();
    }

    @Override
    protected Pair<AssemblySequenceClusterSource, Long> createResult(Activity activity) throws InterruptedException {
        TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();
        DefaultAssemblySequenceClusterTarget assemblySource = new DefaultAssemblySequenceClusterTarget(temporaryObjectManager, false);
        // Ends match consumption; the loop below treats the builder at index c as belonging to
        // reference source c.
        List<SequenceClusterBuilder> clusters =buildManager.finishConsuming();
        long totalCount = 0;
        for(SequenceClusterBuilder builder : clusters) {
            totalCount += builder.getReadCount();
        }
        // When no cluster has any reads, nothing is written to the target and the result is a null
        // source with a count of zero.
        if (totalCount == 0) {
            // Empty result
            return Pair.of(null, 0l);
        }
        // create the assembly
        int clusterCount = clusters.size();
        // The target is given the cluster count before any put, and end is called only after every
        // cluster has been written.
        assemblySource.start(clusterCount);
        for(int c = 0; c < clusterCount; c++) {
            SequenceClusterBuilder builder = clusters.get(c);
            int readCount = builder.getReadCount();
            // The reference sequence is built for every cluster, including clusters without reads,
            // because empty clusters are still recorded with their reference.
            Sequence mainSequence = toSequence(getSymbolSource(c), getReferenceName(c));
            if (0 < readCount) {
                builder.setMainSequence(mainSequence);
                // Each cluster gets a share of the progress in proportion to its reads, e.g. 300
                // of 1,000 total reads gives a child activity of 0.3.
                assemblySource.put(builder.createReferenceAssemblyResult(mainSequence.getName(),
                        ConflictResolutionMode.DEFAULT,
                        false,
                        activity.getChildActivity(readCount / (double) totalCount)));
            } else {
                // A cluster with no reads stores only its reference sequence, with nothing aligned
                // to it.
                assemblySource.putEmpty(mainSequence);
            }
        }
        assemblySource.end();
        ClusterBasedReadMappingObject memoryObject = null;
        // If the target reports no clusters, the source in the result stays null while the read
        // count is still returned.
        if(assemblySource.getClusterCount() != 0) {
           memoryObject = assemblySource.getClusterSource();
        }
        return Pair.of((AssemblySequenceClusterSource) memoryObject, totalCount);
    }

    /**
     * A BasicSequence source becomes a sequence directly and keeps its own name; any other source
     * is copied through a buffer and given the reference name passed in.
     */
    private Sequence toSequence(SymbolSource symbolSource, String name) {
        if (symbolSource instanceof BasicSequence) {
            return sequenceFactory.createSequence((BasicSequence) symbolSource);
        } else {
            SequenceBuilder builder = sequenceFactory.createBuilder();
            builder.setName(name);
            builder.setAlphabet(symbolSource.getAlphabet());
            int bufferSize = 500000;
            byte[] buffer = new byte[bufferSize];
            BulkByteIterator it = symbolSource.getSymbolIterator();
            while (it.hasNext()) {
                // fill returns how many bytes it wrote, so only that prefix of the buffer is
                // appended, and a short final chunk carries no stale bytes from the previous pass.
                int filled = it.fill(buffer);
                builder.addSequenceData(buffer, 0, filled);
            }
            return builder.finish();
        }
    }

    @Override
    protected void initialize() {
        // One consumer is registered per reference source, sized by that source's length and in
        // the order of the sources; startConsuming is called only after all of them have been
        // added.
        for (SymbolSource symbolSource : consumerIndex.getSources()) {
            buildManager.addMatchConsumer(symbolSource.getLength(), false);
        }
        buildManager.startConsuming();
    }

    @Override
    protected MatchConsumer getConsumer(int sourceId) {
        return buildManager.getMatchConsumer(sourceId);
    }

    @Override
    protected int getConsumerCount() {
        return buildManager.getMatchConsumerCount();
    }

    @Override
    public void cleanup() {
        // The parent is cleaned up first, then the build manager releases its own resources.
        super.cleanup();
        buildManager.cleanup();
    }
}
