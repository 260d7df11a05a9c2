/*
 * Builds trim algorithms, trimmers, statistics receivers and splitters, and runs one trim over a
 * single sequence list. trimSequenceList sets up a new TrimAlgo with the activity and parameters
 * and gives it a one-element input provider. An anonymous handler sorts every posted output object
 * into an EnumMap keyed by the TrimResult stored in that object's "trim algo result" transient
 * annotation. The two-argument createTrimmer delegates to the three-argument one with no
 * statistics receiver.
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

	@Override
	public Trimmer createTrimmer(ApplicationContext ctx, AlgoParameters parameters) {
		// Null for the statistics receiver passes the cast in the three-argument overload
		// unchanged.
		return createTrimmer(ctx, parameters, null);
	}

	@Override
	public Map<TrimResult, ClcObject> trimSequenceList(ApplicationContext ctx, AlgoParameters parameters, final SequenceList seqList, Activity activity)
			throws AlgoException, InterruptedException {
		TrimAlgo trimAlgo = new TrimAlgo(ctx);
		trimAlgo.setActivity(activity);
		trimAlgo.setParameters(parameters);
		// The handler below fills this map while calculate runs, and the method returns it as the
		// handler left it. EnumMap allows at most one object per TrimResult value.
		final Map<TrimResult, ClcObject> result = new EnumMap<TrimResult, ClcObject>(TrimResult.class);
		
		// Messages and status are dropped; only the output objects go into the result map.
		OutputHandler trimOutputHandler = new OutputHandler() {

			@Override
			public void postMessage(String message, Algo producer) {
			}

			@Override
			public void postStatus(String status, Algo producer) {
			}

			@Override
			public void postOutputObjects(List<? extends ClcObject> objects, Algo producer,
					OutputPostingInfo outputPostingInfo) {
				for(ClcObject o: objects) {
					// An object whose annotation is missing or not a TrimResult, or a second
					// object with a TrimResult already in the map, raises AssertionError instead
					// of being stored.
					Object x = o.getTransientAnnotation("trim algo result");
					if(x instanceof TrimResult) {
						TrimResult resultType = (TrimResult)x;
						if(result.containsKey(resultType)) {
							throw new AssertionError("Trim not behaving as expected: duplicate result");
						}
						result.put(resultType, o);
					} else {
						throw new AssertionError("Trim not behaving as expected: result not annotated");
					}
				}
			}
		};
		
		// getNewIterator builds a fresh iterator over the one list on every call, so the input can
		// be iterated more than once.
		KnownEndIteratorProvider<SequenceList> inputSource = new KnownEndIteratorProvider<SequenceList>(1) {

			@Override
			protected Iterator<SequenceList> getNewIterator() {
				return Collections.singletonList(seqList).iterator();
			}
		};
		trimAlgo.setInputObjectsIteratorProvider(inputSource);
		// No second argument is given to calculate, which passes null.
		trimAlgo.calculate(trimOutputHandler, null);

		return result;
	}

	@Override
	public Algo createTrimAlgo(ApplicationContext ctx) {
		// The algorithm is returned without the parameters, activity or input provider that
		// trimSequenceList sets.
		return new TrimAlgo(ctx);
	}

	@Override
	public Trimmer createTrimmer(ApplicationContext ctx, AlgoParameters parameters, TrimStatisticsReceiver trimStat) {
		// The receiver is cast to TrimStatisticsReceiverImpl. Any other implementation throws
		// ClassCastException here, while null passes through.
		TrimAlgo trimAlgo = new TrimAlgo(ctx, (TrimStatisticsReceiverImpl)trimStat);
		trimAlgo.setParameters(parameters);
		return trimAlgo.asTrimmer();
	}

    @Override
    public TrimStatisticsReceiver createTrimStatisticReciever() {
        // Gives the concrete receiver type that the cast in createTrimmer expects.
        return new TrimStatisticsReceiverImpl();
    }

    @Override
    public Splitter createSplitter(String linker, double scoreFraction) {
        // The linker and score fraction go to SplitterImpl unchanged.
        return new SplitterImpl(linker, scoreFraction);
    }

}
