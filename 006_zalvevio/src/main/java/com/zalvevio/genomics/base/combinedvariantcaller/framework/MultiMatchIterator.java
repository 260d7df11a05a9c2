/*
 * Runs column filters and per-position filters over every match list of a read mapping, in one or
 * more passes, and splits each pass into tasks on a fixed thread pool. Column filters are grouped
 * into passes (FilterList entries). Each pass holds consecutive filter lists whose rounds run one
 * after another at each position, and an optional Runnable runs before each pass. The first pass
 * walks the alignment over regions; once a pass split exists, a collecting filter records position
 * data that later passes replay instead. A StatusStorage per chromosome carries finished positions
 * from one pass to the next so they are skipped.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AbstractMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.DelayPositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ExtraGapInterestedPositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegion;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegionImpl;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfoCollector;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfoCollectorImpl;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RegionMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ResultMatchListIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MultiMatchIterator   {

	/**
	 * One FilterList per pass, each holding consecutive lists of column filter factories;
	 * addColumnFilter always appends to the last list of the last pass.
	 */
	private List<FilterList> columnFilters;
	/**
	 * Copied for every iterator, but handed to the iterators of the first pass only, where state
	 * filters get their own leading rounds.
	 */
	private List<PositionFilterFactory> positionFilters;
	/**
	 * Index-aligned with columnFilters: entry k runs before pass k, and the first entry is null
	 * because the constructor adds it that way.
	 */
	private List<Runnable> betweenCode;
	/**
	 * Created by the first addColumnFilterIterationSplit call; while it is null only one pass
	 * exists and nothing is collected.
	 */
	private CollectFilterFactory collectFilterFactory;
	/**
	 * Passed unchanged to the threaded iterator of every pass; it stays null unless setSplitPoint
	 * is called.
	 */
	private Integer splitPoint;
	/**
	 * Number of match list positions per task; the default of one million can be changed by
	 * setTaskSize or the Integer constructor.
	 */
	private int taskSize = 1000000;
	/**
	 * Per chromosome, the StatusStorage written by the most recent pass; the next pass reads it as
	 * input, and isInsertDone reads it too.
	 */
	private StatusStorage storages[];
	
	/**
	 * Summed from finished collector results; all access goes through the synchronized methods
	 * below, so concurrent additions do not overlap.
	 */
	private long nBytesWritten = 0;
	
	public synchronized void incrementBytesWritten(long nBytesWrittenTask) {
		nBytesWritten += nBytesWrittenTask;
	}
	
	public synchronized long getBytesWritten() {
		return nBytesWritten;
	}
	
	public synchronized void resetBytesWritten() {
		nBytesWritten = 0;
	}

	/**
	 * Starts with one pass that holds one empty filter list with an empty description, plus a null
	 * pre-pass action for it, so addColumnFilter works immediately.
	 */
	public MultiMatchIterator() {
		super();
		columnFilters = new ArrayList<FilterList>();
		columnFilters.add(new FilterList(new ArrayList<List<ColumnFilterFactory>>(),""));
		columnFilters.get(0).add(new ArrayList<ColumnFilterFactory>());
		positionFilters = new ArrayList<PositionFilterFactory>();
		betweenCode = new ArrayList<Runnable>();
		betweenCode.add(null);
		resetBytesWritten();
	}

	/**
	 * A null taskSize keeps the default of one million.
	 */
	public MultiMatchIterator(Integer taskSize) {
		this();
		if (taskSize != null) {
			setTaskSize(taskSize);
		}
	}

	/**
	 * Sorted, non-zero start positions of the collectors gathered for chromosome index; this needs
	 * a pass split and a finished first pass, since otherwise the factory or its lists are null.
	 */
	public List<Integer> getSplitPoints(int index) {
		return collectFilterFactory.getSplitPoints(index);
	}

	public void setSplitPoint(Integer splitPoint) {
		this.splitPoint = splitPoint;
	}

	/**
	 * Set number of MatchListPositions
	 * to process in each task.
	 * @param newTaskSize Number of MatchListPositions.
	 */
	public void setTaskSize(int newTaskSize) {
		this.taskSize = newTaskSize;
	}

	public void addPositionFilter(PositionFilterFactory filter) {
		positionFilters.add(filter);
	}

	/**
	 * A non-null description replaces the current pass's description. Once the collect factory
	 * exists, a filter that needs one gap makes the collector require it as well, so only filters
	 * added after the first pass split affect that flag.
	 */
	public void addColumnFilter(ColumnFilterFactory filter, String description) {
		List<List<ColumnFilterFactory>> subList = columnFilters.get(columnFilters.size() - 1).getColumnFilter();
		if (description != null) {
			columnFilters.get(columnFilters.size() - 1).setDescription(description);
		}
		List<ColumnFilterFactory> subSubList = (subList.get(subList.size() - 1));
		subSubList.add(filter);
		if (collectFilterFactory != null && filter.requireOneGap()) {
			collectFilterFactory.setRequireOneGap();
		}
	}

	/**
	 * Opens a new filter list in the current pass; at a position its rounds follow all rounds of
	 * the previous list.
	 */
	public void addColumnFilterRoundSplit() {
		columnFilters.get(columnFilters.size() - 1).add(new ArrayList<ColumnFilterFactory>());
	}
	
	/**
	 * On the first split, the current pass gets a final filter list that holds only the collect
	 * factory, so the first pass records data that every later pass replays. Each call then opens
	 * a new pass with one empty list and queues code to run before that pass.
	 */
	public void addColumnFilterIterationSplit(Runnable code) {
		if (columnFilters.size() == 1) {
			addColumnFilterRoundSplit();
			collectFilterFactory = new CollectFilterFactory();
			addColumnFilter(collectFilterFactory,null);
		}
		FilterList subList = new FilterList();
		subList.add(new ArrayList<ColumnFilterFactory>());
		columnFilters.add(subList);
		betweenCode.add(code);
	}

	/**
	 * Every thread's iterator needs its own filter instances, so each factory is copied with
	 * createCopy while the nesting of the lists is kept.
	 */
	private List<List<ColumnFilterFactory>> createColumnFilterListCopy(FilterList filterList) {
		List<List<ColumnFilterFactory>> newListList = new ArrayList<List<ColumnFilterFactory>>();
		for (List<ColumnFilterFactory> list : filterList.getColumnFilter()) {
			List<ColumnFilterFactory> newList = new ArrayList<ColumnFilterFactory>();
			for (ColumnFilterFactory filter : list) {
				newList.add(filter.createCopy());
			}
			newListList.add(newList);
		}
		return newListList;
	}

	/**
	 * Same per-thread copying as above, for position filter factories.
	 */
	private List<PositionFilterFactory> createPositionFilterListCopy(List<PositionFilterFactory> list) {
		List<PositionFilterFactory> newList = new ArrayList<PositionFilterFactory>();
		for (PositionFilterFactory filter : list) {
			newList.add(filter.createCopy());
		}
		return newList;
	}

	/**
	 * Reads the storage left by the latest pass for that chromosome; storages exists only after
	 * iterate has started and is cleared by releaseMemory.
	 */
	public boolean isInsertDone(int mappingIndex, int position, int subPosition, int maxInsert) {
		return storages[mappingIndex].isInsertDone(position, subPosition, maxInsert);
	}

	/**
	 * Do all calculations (detect). Can be run on multiple threads.
	 * @param regions Regions to investigate.
	 * @param activity Activity for reporting progress.
	 */
	public void iterate(ReadMapping mapping, List<MatchListIteratorRegion>[] regions, MatchListIteratorParameters parameters,
			Activity activity, OutputHandler handler, Algo algo) throws InterruptedException, AlgoException {
		// Fresh on each call, so the first pass starts with no finished positions; each entry is
		// replaced while its chromosome is processed.
		storages = new StatusStorage[mapping.size()];
		boolean isFirst = true;
		int threadCount = Platform.getMaxProcessorCount();
		// State position filters share the leading rounds of the first pass, so their count is the
		// largest round count among them, not the sum.
		int posRoundCount = 0;
		for (PositionFilterFactory filterFactory : positionFilters) {
			if (filterFactory instanceof StatePositionFilterFactory) {
				StatePositionFilterFactory stateFilterFactory = (StatePositionFilterFactory) filterFactory;
				if (stateFilterFactory.getRoundCount() > posRoundCount) {
					posRoundCount = stateFilterFactory.getRoundCount();
				}
			}
		}
		// One collector list per chromosome, filled by collect filter results during the first
		// pass and replayed by later passes.
		List<PositionInfoCollector> collectors[] = new List[mapping.size()];
		if (collectFilterFactory != null) {
			collectFilterFactory.setCollectorLists(collectors);
			collectFilterFactory.setMapping(mapping);
			// Requirements are set on the original factory before any copies exist, so createCopy
			// passes them on to every per-thread copy.
			if (parameters.optimizeWrites()) {
				collectFilterFactory.setCollectionRequirements();
			}
		}
		// Advances in step with columnFilters, so each pass runs its own queued action on the
		// calling thread before its pool is created.
		Iterator<Runnable> codeIter = betweenCode.iterator();
		try {
			for (FilterList filterList : columnFilters) {
				final Activity subActivity;
				// Activity weights: the first pass gets 5/(4+n) and each other pass gets 1/(4+n),
				// and these sum to 1. With n = 2 passes that is 5/6 and 1/6.
				if (isFirst) {
					subActivity = activity.getChildActivity((double) 5 / (double) (4 + columnFilters.size()));
				} else {
					subActivity = activity.getChildActivity((double) 1 / (double) (4 + columnFilters.size()));
				}
				Runnable code = codeIter.next();
				if (code != null) {
					code.run();
				}
				int roundCount;
				boolean requireOneGap = false;
				// Only the first pass adds position rounds; iterators of later passes are built
				// without position filters, so their round counts must exclude them.
				if (isFirst) {
					roundCount = posRoundCount;
				} else {
					roundCount = 0;
				}
				// Each filter list adds its largest round count, because its filters share those
				// rounds. For example, lists with maxima 2 and 1 plus one position round give 4
				// rounds.
				for (List<ColumnFilterFactory> list : filterList.getColumnFilter()) {
					int maxCount = 0;
					for (ColumnFilterFactory factory : list) {
						int rc = factory.getRoundCount();
						if (rc > maxCount) {
							maxCount = rc;
						}
						if (factory.requireOneGap()) {
							requireOneGap = true;
						}
					}
					roundCount += maxCount;
				}
				// Splits the pass's activity among chromosomes by match count; for example, 300 of
				// 1000 matches gets 0.3.
				double totalMatchCount = 0;
				for (int i = 0; i < mapping.size(); i++) {
					if (mapping.getMatchList(i) != null) {
						totalMatchCount += mapping.getMatchList(i).getMatchCount();
					}
				}
				// A new pool is built for each pass and shut down in the finally below; its
				// threads run at minimum priority with numbered names.
				ExecutorService executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
					final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
					private int threadCounter = 1;
					@Override
					public Thread newThread(Runnable r) {
						Thread t = defaultThreadFactory.newThread(r);
						t.setPriority(Thread.MIN_PRIORITY);
						t.setName("ThreadedMatchListIterator-" + threadCounter);
						++threadCounter;
						return t;
					}
				});
				try {
					MinimumQueueSizeThreadedMatchListIterator<LocalIterator> multiIterator = new MinimumQueueSizeThreadedMatchListIterator<LocalIterator>(taskSize,executor, false);
					multiIterator.setSplitPoint(splitPoint);
					for (int i = 0; i < mapping.size(); i++) {
						MatchList matchList = mapping.getMatchList(i);
						if (matchList != null) {
							Activity subSubActivity = subActivity.getChildActivity(
									(double)mapping.getMatchList(i).getMatchCount() / totalMatchCount);
							// The pass description is posted only while index 0 is handled, so it
							// is skipped when that match list is null.
							if (i == 0) {
								postStatus(algo, handler, subSubActivity, filterList.getDescription() + ":");
							}
							postStatus(algo,handler, subSubActivity, "  Analyzing chromosome \"" + mapping.getChromosome(i).getName() + "\" (" + (i + 1) + "/" + mapping.size() + ")");
							Stack<LocalIterator> iterators = new Stack<LocalIterator>();
							// Covers the whole main sequence of this chromosome; each task's
							// LocalIteratorResult merges its local storage into it on completion.
							StatusStorage outputStorage = new StatusStorage(0, mapping.getMainSequence(i).getLength(), true);
							// The chromosome's collector list is created only in the first pass
							// with a collect factory; later passes read it.
							if (isFirst && collectFilterFactory != null) {
								collectors[i] = new ArrayList<PositionInfoCollector>();
							}
							// One iterator per thread, each with its own filter copies. All of
							// them read storages[i] from the previous pass (null in the first
							// pass) and merge into the same outputStorage.
							for (int j = 0; j < threadCount; j++) {
								List<List<ColumnFilterFactory>> newFilterList = createColumnFilterListCopy(filterList);
								List<PositionFilterFactory> newPositionFilterList = createPositionFilterListCopy(positionFilters);
								// setMappingIndex binds every copy to this chromosome; the collect
								// factory takes its reference length and collector list from it.
								for (List<ColumnFilterFactory> list : newFilterList) {
									for(ColumnFilterFactory factory : list) {
										factory.setMappingIndex(i);
									}
								}
								iterators.add(new LocalIterator(matchList, mapping.getMainSequence(i), roundCount, requireOneGap, parameters, storages[i], outputStorage, newFilterList,
										newPositionFilterList, isFirst));
							}
							// The first pass walks alignments over the given regions, or over the
							// whole main sequence when regions is null; later passes replay this
							// chromosome's collectors.
							if (isFirst) {
								if (regions == null) {
									List<MatchListIteratorRegion> region = Collections.singletonList((MatchListIteratorRegion)new MatchListIteratorRegionImpl(0, mapping.getMainSequence(i).getLength(), false));
									multiIterator.iterateRegions(matchList.getGlobalAlignment(), region, iterators, subSubActivity);
								} else {
									multiIterator.iterateRegions(matchList.getGlobalAlignment(), regions[i], iterators, subSubActivity);
								}
							} else {
								multiIterator.iterateFromCollectors(collectors[i], iterators, subSubActivity);
							}
							// Assigned after the iterators have captured the old storage as input,
							// so the next pass reads what this pass writes.
							storages[i] = outputStorage;
							multiIterator.awaitResults(threadCount);
						}
					}
					// Runs after every chromosome of the pass has been submitted; isFirst changes
					// only after it, which switches later passes to collector replay.
					multiIterator.awaitResults(0);
					isFirst = false;
				} finally {
					// shutdownNow interrupts any tasks still running, for example after an
					// exception, and the wait for them is capped at 60 seconds.
					executor.shutdownNow();
					executor.awaitTermination(60L, TimeUnit.SECONDS);
				}
			}
		} finally {
			// Runs even when a pass fails, calling cleanup on every collector gathered so far;
			// chromosomes whose list was never created are skipped.
			for (List<PositionInfoCollector> collectorList : collectors) {
				if (collectorList != null) {
					for (PositionInfoCollector collector : collectorList) {
						collector.cleanup();
					}
				}
			}
		}
	}
	/**
	 * Release memory used by the status storages.
	 * This method may only be called when the
	 * storages are no longer needed.
	 */
	public void releaseMemory() {
		// After this, isInsertDone cannot be answered until iterate runs again.
		storages=null;
	}

	/**
	 * The activity gets the trimmed text, while the handler, if there is one, gets it with its
	 * leading spaces.
	 */
	private void postStatus(Algo algo, OutputHandler handler, Activity subSubActivity, String text) {
		subSubActivity.setCurrentActivity(text.trim());
		if (handler != null) {
			handler.postStatus(text, algo);
		}
	}

	/**
	 * Walks one match list range for one thread, sending each round either to position filters or
	 * to one filter list, and skips positions already marked done in its local storage.
	 */
	private static class LocalIterator extends AbstractMatchListIterator implements ResultMatchListIterator, RegionMatchListIterator {
		/**
		 * Marks rounds that belong to the state position filters rather than to a column filter
		 * list.
		 */
		private static final int SUBLIST_VALUE_IN_POSITION_ROUNDS = -1;
		/**
		 * Status for the current task range only; the ignore methods read it, and getResult hands
		 * it to the output storage.
		 */
		private StatusStorage localStorage;
		private StatusStorage inputStorage;
		private StatusStorage outputStorage;
		private List<List<ColumnFilterFactory>> filters;
		private List<PositionFilterFactory> positionFilters;
		private boolean usePositionFilters;
		// For each overall round: the index of the filter list it belongs to, and the round within that list
		private int subLists[];
		private int subRounds[];

		public LocalIterator(
				MatchList matchList, 
				SymbolSource symbolSource,
				int roundCount, 
				boolean requireOneGap,
				MatchListIteratorParameters parameters,
				StatusStorage inputStorage,
				StatusStorage outputStorage, 
				List<List<ColumnFilterFactory>> filters, 
				List<PositionFilterFactory> positionFilters,
				boolean usePositionFilters) {
			super(matchList, symbolSource, roundCount, requireOneGap, parameters);
			this.inputStorage = inputStorage;
			this.outputStorage = outputStorage;
			this.filters = filters;
			this.positionFilters = positionFilters;
			this.usePositionFilters = usePositionFilters;
			// Runs after the fields it reads are set; building the LocalHandler fills subLists and
			// subRounds.
			createPositionHandler();
		}

		/**
		 * Each task range re-initializes every filter factory and takes a fresh local storage: a
		 * new one in the first pass, or the matching slice of the previous pass's storage
		 * otherwise, with the insert flag being the opposite of skipLastInsert.
		 */
		private void iterateSetup(int start, int end, boolean skipLastInsert) {
			for (List<ColumnFilterFactory> filterFactories : filters) {
				for (ColumnFilterFactory filterFactory : filterFactories) {
					filterFactory.init(start, end, skipLastInsert);
				}
			}
			if (inputStorage == null) {
				localStorage = new StatusStorage(start, end, !skipLastInsert);
			} else {
				localStorage = inputStorage.extractSubStorage(start, end, !skipLastInsert);
			}
		}

		@Override
		public void iterate(int start, int end, boolean skipLastInsert, Activity activity) {
			iterateSetup(start, end, skipLastInsert);
			super.iterate(start, end, skipLastInsert, activity); 
		}

		@Override
		public void iterateFromCollector(PositionInfoCollector collector, Activity activity) {
			iterateSetup(collector.getStart(), collector.getEnd(), collector.skipLastInsert());
			super.iterateFromCollector(collector, activity);
		}

		/**
		 * Builds one ColumnFilter array per filter list in factory order, so index j of an array
		 * pairs with the j-th factory; the handler's factory iterators rely on this pairing.
		 */
		protected PositionHandler createPositionHandler() {
			ColumnFilter subFilters[][] = new ColumnFilter[filters.size()][];
			int i = 0;
			for (List<ColumnFilterFactory> list : filters) {
				int j = 0;
				ColumnFilter newList[] = new ColumnFilter[list.size()];
				for (ColumnFilterFactory factory : list) {
					newList[j++] = factory.createColumnFilter();
				}
				subFilters[i++] = newList;
			}
			PositionFilter[] subPositionFilters = null;
			// Without position filters, the handler gets null and counts no position rounds.
			if (usePositionFilters) {
				subPositionFilters = new PositionFilter[positionFilters.size()];
				i = 0;
				for (PositionFilterFactory factory : positionFilters) {
					subPositionFilters[i++] = factory.createPositionFilter();
				}
			}
			return new LocalHandler(subPositionFilters, subFilters);
		}

		/**
		 * Positions marked done by an earlier pass or by a finishing filter are skipped, so their
		 * work is not repeated.
		 */
		protected boolean ignoreAllInserts(int position, int maxInsert) {
			return localStorage.isAllInsertsDone(position, maxInsert);
		}

		protected boolean ignoreInsert(int position, int insertPosition, int maxInsert) {
			return localStorage.isInsertDone(position, insertPosition, maxInsert);
		}

		protected boolean ignoreMatch(int position, int maxInsert) {
			return localStorage.isMatchDone(position, maxInsert);
		}
		
		/**
		 * Finishes every filter result of a task, then merges the task's storage into the shared
		 * output storage.
		 */
		private class LocalIteratorResult implements IteratorResult {
			private List<IteratorResult> results;
			private StatusStorage storage;

			public LocalIteratorResult(List<IteratorResult> results, StatusStorage storage) {
				this.results = results;
				this.storage = storage;
			}

			@Override
			public void allDone() {
				for (IteratorResult result : results) {
					if (result != null) {
						result.allDone();
					}
				}
				outputStorage.insertSubStorage(storage);
			}
			
		}

		@Override
		public IteratorResult getResult() {
			// Gathered in factory order; null results are skipped in allDone.
			List<IteratorResult> results = new ArrayList<IteratorResult>();
			for (List<ColumnFilterFactory> filterFactories : filters) {
				for (ColumnFilterFactory filterFactory : filterFactories) {
					results.add(filterFactory.getResult());
				}
			}
			return new LocalIteratorResult(results, localStorage);
		}

		/**
		 * Maps the iterator's overall round numbers to position rounds or to a round within one
		 * filter list, and initializes each filter list only when its first round starts.
		 */
		private class LocalHandler implements DelayPositionHandler, ExtraGapInterestedPositionHandler {
			private final PositionFilter[] positionFilters;
			private final ColumnFilter[][] subFilters;
			private int position;
			private int subPosition;
			private int maxInsert;
			private byte mainSymbol;
			private boolean isExtraGap;

			/**
			 * The round count built here must equal the one iterate passed to the iterator.
			 * Example: one position round plus lists with maxima 2 and 1 gives subLists [-1, 0, 0,
			 * 1] and subRounds [0, 0, 1, 0].
			 */
			public LocalHandler(PositionFilter[] positionFilters, ColumnFilter subFilters[][]) {
				int posRoundCount = 0;
				if (positionFilters != null) {
					for (PositionFilter filter : positionFilters) {
						if (filter instanceof StatePositionFilter) {
							StatePositionFilter stateFilter = (StatePositionFilter) filter;
							if (stateFilter.getRoundCount() > posRoundCount) {
								posRoundCount = stateFilter.getRoundCount();
							}
						}
					}
				}
				int roundCount = posRoundCount;
				for (ColumnFilter[] list : subFilters) {
					int maxCount = 0;
					for (ColumnFilter filter : list) {
						int rc = filter.getRoundCount();
						if (rc > maxCount) {
							maxCount = rc;
						}
					}
					roundCount += maxCount;
				}
				subLists = new int[roundCount];
				subRounds = new int[roundCount];
				// Leading position rounds map to themselves.
				for (int i = 0; i < posRoundCount;i++) {
					subLists[i] = SUBLIST_VALUE_IN_POSITION_ROUNDS;
					subRounds[i] = i;
				}
				roundCount = posRoundCount;
				int filterIndex = 0;
				for (ColumnFilter[] list : subFilters) {
					int maxCount = 0;
					for (ColumnFilter filter : list) {
						int rc = filter.getRoundCount();
						if (rc > maxCount) {
							maxCount = rc;
						}
					}
					for (int i = 0; i < maxCount; i++) {
						subLists[roundCount + i] = filterIndex;
						subRounds[roundCount + i] = i;
					}
					roundCount += maxCount;
					filterIndex++;
				}
				this.positionFilters = positionFilters;
				this.subFilters = subFilters;
			}

			/**
			 * While set, only filters whose factory requires one gap are initialized and fed. The
			 * factory iterator advances only in that case, which keeps it paired with the filter
			 * array.
			 */
			public void setIsExtraGap(boolean isExtra) {
				this.isExtraGap = isExtra;
			}

			@Override
			public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
				if (positionFilters != null) {
					for (PositionFilter filter : positionFilters) {
						filter.init(position, subPosition, maxInsert, mainSymbol);
					}
				}
				// List 0 is initialized here only when it owns the first round; when position
				// rounds come first, done() initializes it at the switch.
				if (subLists[0] == 0) {
					ColumnFilter filterList[] = subFilters[0];
					Iterator<ColumnFilterFactory> factoryIter = filters.get(0).iterator();
					for (ColumnFilter filter : filterList) {
						if (!isExtraGap || factoryIter.next().requireOneGap()) {
							filter.init(position, subPosition, maxInsert, mainSymbol);
						}
					}
				}
				// Kept so that done() can initialize the next filter list and mark this position
				// in storage.
				this.position = position;
				this.subPosition = subPosition;
				this.maxInsert = maxInsert;
				this.mainSymbol = mainSymbol;
			}

			/**
			 * Position rounds go only to state position filters still within their round count.
			 * Column rounds first pass the info through every position filter's filterInfo, then
			 * to those filters of the list whose round count covers this round.
			 */
			private void handle(PositionInfo info, int origRound) {
				int round = subRounds[origRound];
				// Position rounds exist only when position filters were given, so positionFilters
				// is non-null on this branch.
				if (subLists[origRound] == SUBLIST_VALUE_IN_POSITION_ROUNDS) {
					for (PositionFilter filter : positionFilters) {
						if (filter instanceof StatePositionFilter) {
							StatePositionFilter stateFilter = (StatePositionFilter) filter;
							if (round < stateFilter.getRoundCount()) {
								if (info.isDelete()) {
									stateFilter.handleDelete(info, round);
								} else {
									stateFilter.handleMatch(info, round);
								}
							}
						}
					}
				} else {
					if (positionFilters != null) {
						for (PositionFilter filter : positionFilters) {
							filter.filterInfo(info);
						}
					}
					ColumnFilter currentFilters[] = subFilters[subLists[origRound]];
					Iterator<ColumnFilterFactory> factoryIter = filters.get(subLists[origRound]).iterator();
					for (ColumnFilter filter : currentFilters) {
						if ((!isExtraGap || factoryIter.next().requireOneGap()) && round < filter.getRoundCount()) {
							if (info.isDelete()) {
								filter.handleDelete(info, round);
							} else {
								filter.handleMatch(info, round);
							}
						}
					}
				}
			}

			@Override
			public void handleMatch(PositionInfo info, int round) {
				handle(info, round);
			}

			@Override
			public void handleDelete(PositionInfo info, int round) {
				handle(info, round);
			}

			/**
			 * A filter that ends its last round and reports isDone marks the position done, and
			 * then the next list is not initialized. Otherwise, when the next round belongs to a
			 * different list, that list is initialized with the stored position; this includes the
			 * switch from position rounds to list 0.
			 */
			@Override
			public void done(int round) {
				boolean isDone = false;
				int subRound = subRounds[round];
				if (subLists[round] == SUBLIST_VALUE_IN_POSITION_ROUNDS) {
					for (PositionFilter filter : positionFilters) {
						if (filter instanceof StatePositionFilter) {
							StatePositionFilter stateFilter = (StatePositionFilter) filter;
							if (subRound < stateFilter.getRoundCount()) {
								stateFilter.done(subRound);
							}
						}
					}
				} else {
					ColumnFilter currentFilters[] = subFilters[subLists[round]];
					Iterator<ColumnFilterFactory> factoryIter = filters.get(subLists[round]).iterator();
					for (ColumnFilter filter : currentFilters) {
						if ((!isExtraGap || factoryIter.next().requireOneGap() ) && subRound < filter.getRoundCount()) {
							filter.done(subRound);
							// Checked only on the filter's last round; for example, a filter with
							// round count 2 is checked at sub-round 1.
							if (subRound == filter.getRoundCount() - 1 && filter.isDone()) {
								localStorage.setDone(position,subPosition,maxInsert);
								isDone = true;
							}
						}
					}
				}
				if (!isDone) {
					if (round + 1 < subLists.length && subLists[round] != subLists[round + 1]) {
						ColumnFilter filterList[] = subFilters[subLists[round + 1]];
						Iterator<ColumnFilterFactory> factoryIter = filters.get(subLists[round + 1]).iterator();
						for (ColumnFilter filter : filterList) {
							if (!isExtraGap || factoryIter.next().requireOneGap()) {
								filter.init(position, subPosition, maxInsert, mainSymbol);
							}
						}
					}
				}
			}

			/**
			 * Position rounds are always ready; a column round waits until every delaying filter
			 * of its list that is active in that round reports ready.
			 */
			@Override
			public boolean isReadyForRound(int origRound) {
				int round = subRounds[origRound];
				if (subLists[origRound] == SUBLIST_VALUE_IN_POSITION_ROUNDS) {
					return true;
				} else {
					ColumnFilter currentFilters[] = subFilters[subLists[origRound]];
					for (ColumnFilter filter : currentFilters) {
						if (round < filter.getRoundCount() && filter instanceof DelayPositionHandler) {
							DelayPositionHandler delayHandler = (DelayPositionHandler) filter;
							if (!delayHandler.isReadyForRound(round)) {
								return false;
							}
						}
					}
				}
				return true;
			}
		}
		
		/**
		 * Forwarded to factories rather than to per-position filters. In position rounds it
		 * reaches only factories that are both state and region position factories and still
		 * within their rounds. In column rounds it reaches every region position factory, plus the
		 * list's region column factories that are active in this round.
		 */
		public void basicAlignmentStart(AlignmentInfo info, int origRound) {
			int round=subRounds[origRound];
			if (subLists[origRound]==SUBLIST_VALUE_IN_POSITION_ROUNDS) {
				for (PositionFilterFactory filter : positionFilters) {
					if (filter instanceof StatePositionFilterFactory && filter instanceof RegionPositionFilterFactory) {
						StatePositionFilterFactory stateFilter = (StatePositionFilterFactory) filter;
						if (round<stateFilter.getRoundCount()){
							((RegionPositionFilterFactory)filter).basicAlignmentStart(info, round);
						}
					}
				}
			} else {
				List<ColumnFilterFactory> currentFilters = filters.get(subLists[origRound]);
				for (PositionFilterFactory filter : positionFilters) {
					if (filter instanceof RegionPositionFilterFactory) {
						((RegionPositionFilterFactory)filter).basicAlignmentStart(info, round);
					}
				}
				for (ColumnFilterFactory filter : currentFilters) {
					if (round<filter.getRoundCount() &&  filter instanceof RegionColumnFilterFactory) {
						((RegionColumnFilterFactory)filter).basicAlignmentStart(info, subRounds[origRound]);
					}
				}
			}
		}
		
		/**
		 * Alignment ends need no action.
		 */
		public void basicAlignmentEnd(AlignmentInfo info, int round) {}
		
		/**
		 * Same as basicAlignmentStart, except that region column factories with a round count of 0
		 * are also notified in round 0.
		 */
		public void scatteredAlignmentStart(AlignmentInfo info, int origRound) {
			int round=subRounds[origRound];
			if (subLists[origRound]==SUBLIST_VALUE_IN_POSITION_ROUNDS) {
				for (PositionFilterFactory filter : positionFilters) {
					if (filter instanceof StatePositionFilterFactory && filter instanceof RegionPositionFilterFactory) {
						StatePositionFilterFactory stateFilter = (StatePositionFilterFactory) filter;
						if (round<stateFilter.getRoundCount()){
							((RegionPositionFilterFactory)filter).scatteredAlignmentStart(info, round);
						}
					}
				}
			} else {
				List<ColumnFilterFactory> currentFilters = filters.get(subLists[origRound]);
				for (PositionFilterFactory filter : positionFilters) {
					if (filter instanceof RegionPositionFilterFactory) {
						((RegionPositionFilterFactory)filter).scatteredAlignmentStart(info, round);
					}
				}
				for (ColumnFilterFactory filter : currentFilters) {
					if ((round<filter.getRoundCount() || (round==0 && filter.getRoundCount()==0)) &&
							filter instanceof RegionColumnFilterFactory) {
						((RegionColumnFilterFactory)filter).scatteredAlignmentStart(info, subRounds[origRound]);
					}
				}
			}			
		}

	}

		/**
		 * Records every position's data into one collector per task range and hands finished
		 * collectors to the chromosome's list. Its filters never report done, so they never cause
		 * positions to be skipped.
		 */
		private class CollectFilterFactory implements RegionColumnFilterFactory {
		/**
		 * Replaced by init for each task range; the CollectFilter instances of this copy write to
		 * it.
		 */
		private PositionInfoCollector collector;
		private boolean requireOneGap;
		private List<PositionInfoCollector> collectorList;
		/**
		 * The array shared from iterate, with one entry per chromosome.
		 */
		private List<PositionInfoCollector> collectorLists[];
		private int referenceLength;
		private ReadMapping mapping;
		private RequirementInfo basicAlignmentStartRequirementInfo;
		private RequirementInfo scatteredAlignmentStartRequirementInfo;

		public CollectFilterFactory() {

		}

		/**
		 * The copy shares the collector array, mapping, gap flag and requirements; collector and
		 * collectorList are left to init and setMappingIndex.
		 */
		@Override
		public ColumnFilterFactory createCopy() {
			CollectFilterFactory filter = new CollectFilterFactory();
			filter.requireOneGap = requireOneGap;
			filter.collectorLists = collectorLists;
			filter.mapping = mapping;
			filter.basicAlignmentStartRequirementInfo = basicAlignmentStartRequirementInfo;
			filter.scatteredAlignmentStartRequirementInfo = scatteredAlignmentStartRequirementInfo;
			return filter;
		}

		/**
		 * Collectors starting at 0 are left out; for example, starts 500, 0 and 200 give [200,
		 * 500].
		 */
		public List<Integer> getSplitPoints(int index) {
			List<Integer> list = new ArrayList<Integer>();
			for (PositionInfoCollector collector : collectorLists[index]) {
				int start = collector.getStart();
				if (start != 0) {
					list.add(start);
				}
			}
			Collections.sort(list);
			return list;
		}

		/**
		 * Must run before init, so that the collector gets this chromosome's reference length.
		 */
		@Override
		public void setMappingIndex(int index) {
			referenceLength = mapping.getChromosome(index).getLength();
			collectorList = collectorLists[index];
		}

		public void setCollectorLists(List<PositionInfoCollector> collectorLists[]) {
			this.collectorLists = collectorLists;
		}

		public void setMapping(ReadMapping mapping) {
			this.mapping = mapping;
		}

		/**
		 * Scans only the passes after the first, because only they replay collectors; isFirst
		 * skips the first pass.
		 */
		private void setCollectionRequirements() {
			boolean isFirst = true;
			// Calculate the different requirements for the factories.
			RequirementInfo basicAlignmentStartRequirementInfo = RequirementInfo.NOT_REQUIRED;
			RequirementInfo scatteredAlignmentStartRequirementInfo = RequirementInfo.NOT_REQUIRED;
			for (FilterList filterList : columnFilters) {
				if (!isFirst) {
					for (List<ColumnFilterFactory> list : filterList.getColumnFilter()) {
						for (ColumnFilterFactory factory : list) {
							if (factory instanceof RegionColumnFilterFactory) {
								basicAlignmentStartRequirementInfo = getMaximalRequirementInfo(basicAlignmentStartRequirementInfo,
										((RegionColumnFilterFactory)factory).getBasicAlignmentStartRequirements());
								scatteredAlignmentStartRequirementInfo = getMaximalRequirementInfo(scatteredAlignmentStartRequirementInfo,
										((RegionColumnFilterFactory)factory).getScatteredAlignmentStartRequirements());
							}
						}
					}
				}
				isFirst = false;
			}
			setBasicAlignmentStartRequirements(basicAlignmentStartRequirementInfo);
			setScatteredAlignmentStartRequirements(scatteredAlignmentStartRequirementInfo);
		}

		/**
		 * A null in either argument yields null, so one null requirement keeps the result null for
		 * the rest of the scan. Otherwise the larger value wins, and ties go to the second
		 * argument.
		 */
		private RequirementInfo getMaximalRequirementInfo(RequirementInfo requirementInfo1, RequirementInfo requirementInfo2) {
			// returns null if one of the parameters is null.
			if (requirementInfo1 !=null && requirementInfo2 != null) {
				if (requirementInfo1.getValue()>requirementInfo2.getValue()) {
					return requirementInfo1;
				} else {
					return requirementInfo2;
				}
			} else {
				return null;
			}
		}

		public void setRequireOneGap() {
			requireOneGap = true;
		}

		/**
		 * A single round, in its own final filter list of the first pass.
		 */
		@Override
		public int getRoundCount() {
			return 1;
		}

		@Override
		public boolean requireOneGap() {
			return requireOneGap;
		}

		@Override
		public ColumnFilter createColumnFilter() {
			return new CollectFilter();
		}

		/**
		 * Forwards each match, delete and round end to the enclosing factory copy's current
		 * collector, tagged with the position set in init.
		 */
		private class CollectFilter implements ColumnFilter {
			private int position;
			private int subPosition;

			@Override
			public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
				this.position = position;
				this.subPosition = subPosition;
			}

			@Override
			public void handleMatch(PositionInfo info, int round) {
				collector.handleMatch(position, subPosition, info);
			}

			@Override
			public void handleDelete(PositionInfo info, int round) {
				collector.handleDelete(position, subPosition, info);
			}

			@Override
			public void done(int round) {
				collector.done(position, subPosition);
			}

			@Override
			public int getRoundCount() {
				return 1;
			}

			@Override
			public boolean isDone() {
				return false;
			}

		}

		/**
		 * Creates a new collector per task range, using the reference length from setMappingIndex
		 * and the requirements computed for later passes.
		 */
		@Override
		public void init(int start, int end, boolean skipLastInsert) {
			collector = new PositionInfoCollectorImpl(start, end, skipLastInsert, referenceLength, true, true, getBasicAlignmentStartRequirements(), getScatteredAlignmentStartRequirements());
		}

		private class CollectorIteratorResult implements IteratorResult {
			private PositionInfoCollector collector;

			public CollectorIteratorResult(PositionInfoCollector collector) {
				this.collector = collector;
			}

			/**
			 * Adds the collector's written bytes to the outer total and appends the collector to
			 * the chromosome's list, which later passes replay and getSplitPoints reads.
			 */
			@Override
			public void allDone() {
				collector.allDone();
				incrementBytesWritten(collector.getNumberOfBytesWritten());
				collectorList.add(collector);
			}
		}

		@Override
		public IteratorResult getResult() {
			return new CollectorIteratorResult(collector);
		}

		/**
		 * Alignment start events are recorded in the current task's collector.
		 */
		@Override
		public void basicAlignmentStart(AlignmentInfo info, int round) {
			collector.basicAlignmentStart();
		}

		@Override
		public void scatteredAlignmentStart(AlignmentInfo info, int round) {
			collector.scatteredAlignmentStart();
		}

		@Override
		public RequirementInfo getScatteredAlignmentStartRequirements() {
			return scatteredAlignmentStartRequirementInfo;
		}

		@Override
		public RequirementInfo getBasicAlignmentStartRequirements() {
			return basicAlignmentStartRequirementInfo;
		}

		public void setScatteredAlignmentStartRequirements(RequirementInfo requirementInfo) {
			this.scatteredAlignmentStartRequirementInfo = requirementInfo;
		}

		public void setBasicAlignmentStartRequirements(RequirementInfo requirementInfo) {
			this.basicAlignmentStartRequirementInfo = requirementInfo;
		}

	}
}
