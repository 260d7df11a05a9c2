/*
 * Runs a de novo assembly on one read list and collects the outputs into a pair of an assembly
 * cluster and a sequence list. deNovoAssemble configures a DeNovoAlgorithm, feeds it the reads
 * through a one-item iterator provider and runs it with a ResultCollector as the output handler.
 * The collector keeps the posted cluster and merges every posted sequence list into the first one.
 * The two createDeNovoAssemblyAlgo methods only create the algorithm without running it.
 */
package com.zalvevio.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoWithMappingParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.genomics.base.algo.assembly.AssemblyAlgoFacade;
import com.zalvevio.api.genomics.base.algo.assembly.DeNovoAlgorithm;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AssemblyAlgoFacadeImpl extends AssemblyAlgoFacade {

    public static final int UNOBFUSCATED = 0;

    /**
     * Shared factories, used by the collector to build the appender and to copy sequences when
     * sequence lists are merged.
     */
    private static final SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

    public Pair<AssemblySequenceCluster, SequenceList> deNovoAssemble(ApplicationContext applicationContext, AlgoParameters parameters, final SequenceList reads, Activity activity) throws AlgoException, InterruptedException {
        DeNovoAlgorithm algo = new DeNovoAlgorithm(applicationContext);
        algo.setActivity(activity);
        DeNovoWithMappingParameters basicParameters = new DeNovoWithMappingParameters(parameters);
        // Asks, through the interpreter built over the given parameters, for a sequence list and
        // no report, before those parameters reach the algorithm.
        basicParameters.createReport.put(false);
        basicParameters.createSequenceList.put(true);

        algo.setParameters(parameters);

        ResultCollector result = new ResultCollector();
        // The provider declares one item, matching the singleton list of reads it iterates.
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<SequenceList>(1) {
            protected Iterator<SequenceList> getNewIterator() {
                return Collections.singletonList(reads).iterator();
            }
        });
        // Outputs are handed to the collector, and the pair is read once calculate returns.
        algo.calculate(result, null);
        return result.getResult();

    }

    /**
     * Output handler that keeps the assembly cluster and one merged sequence list. Either half of
     * the returned pair stays null if no matching object was posted.
     */
    private class ResultCollector implements OutputHandler {

        private AssemblySequenceCluster cluster = null;
        private SequenceList sequenceList = null;

        public Pair<AssemblySequenceCluster, SequenceList> getResult() {
            return Pair.of(cluster, sequenceList);
        }

        public void postOutputObjects(List<? extends ClcObject> objects, Algo algo, OutputPostingInfo postingInfo) {
            for (ClcObject o : objects) {
                // Only objects that are both a cluster source and a cluster are kept, and a later
                // one replaces an earlier one.
                if (o instanceof AssemblySequenceClusterSource && o instanceof AssemblySequenceCluster) {
                    cluster = (AssemblySequenceCluster) o;
                }
                if (o instanceof SequenceList) {
                    // Every posted list first goes through removePairedSequenceList, including the
                    // one that is kept as the merge target.
                    PairedSequenceListTools.removePairedSequenceList((SequenceList) o);
                    if (sequenceList == null) {
                        sequenceList = (SequenceList) o;
                    } else {
                        sequenceList.startNoUndoBlock();
                        SequenceListAppender appender = sequenceListFactory.createAppender(sequenceList);
                        for (BasicSequence s : ((SequenceList) o).asIoListofBasicSequences()) {
                            appender.addSequence(sequenceFactory.createBasicSequence(s));
                        }
                        appender.flush();
                        sequenceList.endNoUndoBlock();
                    }
                }
            }
        }

        /**
         * Messages and status text are discarded.
         */
        public void postMessage(String s, Algo algo) {
        }

        public void postStatus(String s, Algo algo) {
        }

    }

    /**
     * Creates the algorithm without parameters, activity or inputs; the caller sets these and runs
     * it.
     */
    public Algo createDeNovoAssemblyAlgo(ApplicationContext applicationContext) {
        return new DeNovoAlgorithm(applicationContext);
    }

    public Algo createDeNovoAssemblyAlgo(ApplicationContext applicationContext, AssemblyExecutables executables) {
        return new DeNovoAlgorithm(applicationContext, executables);
    }

}
