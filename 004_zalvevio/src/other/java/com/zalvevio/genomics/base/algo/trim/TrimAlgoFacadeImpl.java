/*
 * Implements the trim facade on top of TrimReadsAlgo, and each entry point builds a new algorithm
 * instance. Depending on the call, that instance is returned, asked for a trimmer, or run on one
 * sequence list. trimSequenceList feeds the list through a one-element iterator provider. It
 * collects the posted outputs into a map keyed by the TrimResult each output carries as a
 * transient annotation.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.trim.Splitter;
import com.zalvevio.api.genomics.base.algo.trim.TrimAlgoFacade;
import com.zalvevio.api.genomics.base.algo.trim.TrimResult;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatisticsReceiver;
import com.zalvevio.api.genomics.base.algo.trim.Trimmer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrimAlgoFacadeImpl extends TrimAlgoFacade {
    public static final int UNOBFUSCATED = 0;

    @Override
    public Trimmer createTrimmer(ApplicationContext applicationContext, AlgoParameters parameters) {
        // Delegates with no statistics receiver.
        return this.createTrimmer(applicationContext, parameters, null);
    }

    @Override
    public Map<TrimResult, ClcObject> trimSequenceList(ApplicationContext applicationContext, AlgoParameters parameters, final SequenceList sequenceList, Activity activity) throws AlgoException, InterruptedException {
        TrimReadsAlgo algo = new TrimReadsAlgo(applicationContext);
        algo.setActivity(activity);
        algo.setParameters(parameters);
        // Filled by the handler below as the algorithm posts outputs, and returned after
        // calculate.
        final Map<TrimResult, ClcObject> result = new EnumMap<>(TrimResult.class);
        OutputHandler handler = new OutputHandler() {

            // Status and message posts are dropped; only the output objects reach the result map.
            @Override
            public void postStatus(String status, Algo source) {
            }

            @Override
            public void postOutputObjects(List<? extends ClcObject> objects, Algo source, OutputPostingInfo info) {
                for (ClcObject object : objects) {
                    // Each output must carry a TrimResult under this key, and each TrimResult may
                    // appear once; a missing annotation or a repeat throws AssertionError.
                    Object trimResult = object.getTransientAnnotation("trim algo result");
                    if (trimResult instanceof TrimResult) {
                        TrimResult trimResult2 = (TrimResult)trimResult;
                        if (!result.containsKey(trimResult2)) {
                            result.put(trimResult2, object);
                            continue;
                        }
                        throw new AssertionError("Trim not behaving as expected: duplicate result");
                    }
                    throw new AssertionError("Trim not behaving as expected: result not annotated");
                }
            }

            @Override
            public void postMessage(String message, Algo source) {
            }
        };
        // Declares exactly one input, and each request yields a new iterator over just the given
        // list.
        KnownEndIteratorProvider<SequenceList> iteratorProvider = new KnownEndIteratorProvider<SequenceList>(1){

            @Override
            protected Iterator<SequenceList> getNewIterator() {
                return Collections.singletonList(sequenceList).iterator();
            }
        };
        algo.setInputObjectsIteratorProvider(iteratorProvider);
        algo.calculate(handler, null);
        return result;
    }

    @Override
    public Algo createTrimAlgo(ApplicationContext applicationContext) {
        TrimReadsAlgo algo = new TrimReadsAlgo(applicationContext);
        return algo;
    }

    @Override
    public Trimmer createTrimmer(ApplicationContext applicationContext, AlgoParameters parameters, TrimStatisticsReceiver statisticsReceiver) {
        // The receiver is cast to TrimStatisticsCollector: null passes the cast, and any other
        // receiver type throws ClassCastException. createTrimStatisticReciever returns a matching
        // type.
        TrimReadsAlgo algo = new TrimReadsAlgo(applicationContext, (TrimStatisticsCollector)statisticsReceiver);
        algo.setParameters(parameters);
        return algo.createTrimmer();
    }

    @Override
    public TrimStatisticsReceiver createTrimStatisticReciever() {
        return new TrimStatisticsCollector();
    }

    @Override
    public Splitter createSplitter(String linker, double errorRate) {
        // Passes the linker and error rate straight to a new LinkerSplitter.
        return new LinkerSplitter(linker, errorRate);
    }
}
