/*
 * Turns nucleotide read inputs into temporary dump files, one ReadDump per input, and wraps them
 * in a Reads whose read count is the sum of the dumps' counts. The static prepare methods dump
 * each input fully, from a caller-supplied iterator, or as a block sample. Each one then passes
 * cleanup registration from the file manager to its dump, and from the dumps to the Reads. The
 * instance methods use those dumps in list order: to estimate paired distances through an external
 * facade, to build the mapper's command-line arguments, and to feed reads back to a cas builder.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputDataHandlers;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.pairdist.EstimateReadPairedDistanceAlgletFacade;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Reads implements Cleanupable {
	/**
	 * prepareSampledReads and the streaming sampler emit at most this many reads per input once
	 * they reach the cap.
	 */
	public static final int SAMPLE_SIZE = 200000;
	/**
	 * Sampling sites are one per 25,000 reads, clamped to 100..1000. For example, 10,000,000 reads
	 * give 400 sites, 1,000,000 give 40 (raised to 100), and 50,000,000 give 2000 (cut to 1000).
	 */
	public static final int MAX_TARGET_SAMPLE_SITES = 1000;
	public static final int MIN_TARGET_SAMPLE_SITES = 100;
	public static final long TARGET_SAMPLE_SITES_DIV_FACTOR = 25000;

	/**
	 * Holds one dump per input, in input order, and that order decides how asReadsProvider and the
	 * distance estimation pair dumps with external results.
	 */
	private final List<ReadDump> readDumps;
	private final long readCount;

	/**
	 * Passes an empty distance map, so no dump gets a preset paired distance.
	 */
	public static Reads prepareReads(List<? extends ClcObject> reads, Target<BasicSequence> target, TemporaryObjectManager tempObjManager, Activity activity) throws AlgoException, InterruptedException {
		return prepareReads(reads, target, tempObjManager, new HashMap<ClcObject, PairDistResult>(), activity);
	}

	public static Reads prepareReads(List<? extends ClcObject> reads, TemporaryObjectManager tempObjManager, Activity activity) throws AlgoException, InterruptedException {
		return prepareReads(reads, null, tempObjManager, activity);
	}

	/**
	 * Each input gets a child activity weighted by its share of all regular reads, so 300 of 1,000
	 * reads gets 0.3 of the progress. Every input must be a NucleotideBasicSequenceAccessible or
	 * the cast fails.
	 */
	public static Reads prepareReads(List<? extends ClcObject> reads, Target<BasicSequence> target, TemporaryObjectManager tempObjManager, Map<ClcObject, PairDistResult> pairedDistances, Activity activity) throws AlgoException, InterruptedException {
		long totalDumpCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, reads);

		List<ReadDump> readDumps = new ArrayList<ReadDump>(reads.size());

		for (ClcObject object : reads) {
			NucleotideBasicSequenceAccessible accessible = (NucleotideBasicSequenceAccessible) object;
			long dumpCount = accessible.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.REGULAR);

			ReadsFastaDumper fd = new ReadsFastaDumper(tempObjManager);
			FileUtil.TemporaryFileManager tfm = fd.dumpReads(accessible, target, dumpCount, activity.getChildActivity((double) dumpCount / (double) totalDumpCount));
			// The dump count and maximum read length are read from the dumper only after dumpReads
			// has run.
			ReadDump readDump = new ReadDump(accessible, fd.getDumpCount(), fd.getMaxReadLength(), tfm);

			PairDistResult result = pairedDistances.get(object);
			// A stored result without an interval leaves the dump with no paired distance.
			if (result != null && result.getInterval() != null) {
				readDump.setPairedDistance(result.getInterval().n1, result.getInterval().n2);
			}

			// The temp manager now tracks the dump instead of the file manager directly, so the
			// file is not registered twice.
			tempObjManager.registerCleanupable(readDump);
			tempObjManager.deregisterCleanupable(tfm);

			readDumps.add(readDump);
		}

		Reads result = new Reads(readDumps);
		// The same handover happens one level up: the Reads is registered and its dumps are
		// deregistered.
		tempObjManager.registerCleanupables(result);
		tempObjManager.deregisterCleanupables(readDumps);

		return result;
	}

	/**
	 * Builds a single dump from reads supplied by the caller, with no target, and reports no
	 * progress.
	 */
	public static Reads prepareReadsWithSplitting(ClcObject object, Iterator<BasicSequence> iter, TemporaryObjectManager tempObjManager, Map<ClcObject, PairDistResult> pairedDistances, long dumpCount) throws InterruptedException, AlgoException {
		NucleotideBasicSequenceAccessible accessible = (NucleotideBasicSequenceAccessible) object;
		ReadsFastaDumper fd = new ReadsFastaDumper(tempObjManager);
		PairDistResult result = pairedDistances.get(object);
		List<ReadDump> readDumps = new ArrayList<ReadDump>();
		// The trimmed flag is true when the input's regular sequences carry the trim feature type,
		// and it is passed on to the dumper.
		boolean trimmed = SequenceTools.getFeatureTypes(SequenceType.REGULAR, object).contains(TrimTools.TRIM_FEATURE_TYPE);
		FileUtil.TemporaryFileManager tfm = fd.dumpReads(iter, null, dumpCount, trimmed, NullActivity.INSTANCE);
		ReadDump readDump = new ReadDump(accessible, fd.getDumpCount(), fd.getMaxReadLength(), tfm);

		if (result != null && result.getInterval() != null) {
			readDump.setPairedDistance(result.getInterval().n1, result.getInterval().n2);
		}
		tempObjManager.registerCleanupable(readDump);
		tempObjManager.deregisterCleanupable(tfm);
		readDumps.add(readDump);

		Reads readObj = new Reads(readDumps);
		tempObjManager.registerCleanupables(readObj);
		tempObjManager.deregisterCleanupables(readDumps);
		return readObj;

	}

	public Reads(List<ReadDump> readDumps) {
		this.readDumps = readDumps;
		// readCount is computed once here and does not change, even if the given list is changed
		// later.
		readCount = readDumps.stream().collect(Collectors.summingLong(ReadDump::getReadCount));
	}

	/**
	 * Returns false whenever auto-detection is off, and otherwise true as soon as any dump can
	 * estimate.
	 */
	public boolean canEstimatePairedDistances(ReadMappingParameters parameters) {
		if (!parameters.autoDetectPairedDistances.get()) {
			return false;
		}
		for (ReadDump dump : readDumps) {
			if (dump.canEstimatePairedDistances()) {
				return true;
			}
		}
		return false;
	}

	public Map<ClcObject, PairDistResult> estimatePairedDistances(ReadMappingParameters parameters, References references, ApplicationContext context, Activity activity, ReadMappingAlgoExecutableVariant reqVariant) throws AlgoException, InterruptedException {
		Map<ClcObject, PairDistResult> result = new HashMap<ClcObject, PairDistResult>();
		// When no dump qualifies, an empty map comes back and the facade is never created, but
		// progress is still set to complete.
		if (readDumps.stream().anyMatch(ReadDump::canEstimatePairedDistances)) {
			estimatePairedDistances(parameters, references, context, result, activity, reqVariant);
		}
		activity.setProgress(1d);
		return result;
	}

	/**
	 * Only paired dumps are sent to the facade. Their descriptions are kept in a LinkedHashMap so
	 * that the collected results can be matched back to dumps by position.
	 */
	public void estimatePairedDistances(ReadMappingParameters parameters, References references, ApplicationContext context, Map<ClcObject, PairDistResult> result, Activity activity, ReadMappingAlgoExecutableVariant reqVariant) throws AlgoException, InterruptedException {
		EstimateReadPairedDistanceAlgletFacade facade = EstimateReadPairedDistanceAlgletFacade.createInstance(context, createCommandLine(parameters, reqVariant), reqVariant);

		InputChannels.putCollection(facade.getIndexFileInputChannel(), references.getReferenceFiles());

		Map<FastaReadFileDescription, ReadDump> descriptionMap = new LinkedHashMap<FastaReadFileDescription, ReadDump>();

		long totalReadCount = 0;
		for (ReadDump readDump : readDumps) {
			if (readDump.isPaired()) {
				descriptionMap.put(readDump.asFastaReadFileDescription(), readDump);
				// totalReadCount counts paired dumps only, so the child activity weights below add
				// up to 1 over the descriptions actually sent.
				totalReadCount += readDump.getReadCount();
			}
		}

		{
			final Map<FastaReadFileDescription, Activity> activityMap = new LinkedHashMap<FastaReadFileDescription, Activity>(descriptionMap.size());
			for (FastaReadFileDescription description : descriptionMap.keySet()) {
				activityMap.put(description, activity.getChildActivity((double) description.getReadCount() / (double) totalReadCount));
			}

			InputChannels.putCollection(facade.getReadFastaInputChannel(), descriptionMap.keySet());

			CollectingOutputDataHandler collector = OutputDataHandlers.createListCollector();
			facade.getPairDistanceOutputChannel().addHandler(collector);

			// The provider returns null for any object that is not one of the sent descriptions.
			facade.calculate(new AlgoParameters(), new TemporaryObjectManager(), new ActivityProvider() {
				@Override
				public Activity getActivityFor(Object o) throws InterruptedException {
					return activityMap.get(o);
				}
			});

			// Results are paired with dumps by position, so the facade must emit one result per
			// description in input order. An extra result makes dumpsIterator.next() throw
			// NoSuchElementException.
			Iterator<ReadDump> dumpsIterator = descriptionMap.values().iterator();

			for (PairDistResult pairDistResult : (List<PairDistResult>) (List) collector.getCollected()) {
				ReadDump dump = dumpsIterator.next();
				// A result with no interval still goes into the returned map, but the dump's
				// paired distance stays unchanged.
				if (pairDistResult.getInterval() != null) {
					dump.setPairedDistance(pairDistResult.getInterval().n1, pairDistResult.getInterval().n2);
				}
				result.put(dump.getSource(), pairDistResult);
			}
		}

		activity.setProgress(1d);
	}

	public static ReadMapperCommandLine createCommandLine(ReadMappingParameters parameters, ReadMappingAlgoExecutableVariant reqVariant) {
		ReadMapperCommandLine commandLine = reqVariant.createReadMapperCommandLine();
		// The variant may give no command line, and then a default one with SUPPORTED platform
		// hints is used.
		if (commandLine == null) {
			commandLine = new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
		}
		commandLine.setMatchScore(parameters.matchScore.get());
		commandLine.setMismatchCost(parameters.mismatchCost.get());
		// LINEAR sets a single insertion cost and a single deletion cost, and any other mode sets
		// affine open and extend costs.
		if (parameters.indelMode.get() == ReadMappingParameters.IndelMode.LINEAR) {
			commandLine.setIndelMode(ReadMapperCommandLine.IndelMode.LINEAR);
			commandLine.setInsertionCost(parameters.insertionCost.get());
			commandLine.setDeletionCost(parameters.deletionCost.get());
		} else {
			commandLine.setIndelMode(ReadMapperCommandLine.IndelMode.AFFINE);
			commandLine.setInsertionOpenCost(parameters.insertionOpenCost.get());
			commandLine.setInsertionExtendCost(parameters.insertionExtendCost.get());
			commandLine.setDeletionOpenCost(parameters.deletionOpenCost.get());
			commandLine.setDeletionExtendCost(parameters.deletionExtendCost.get());
		}
		commandLine.setLengthFraction(parameters.lengthFraction.get());
		commandLine.setSimilarityFraction(parameters.similarityFraction.get());
		commandLine.setAlignMode(parameters.globalAlignment.get() ? ReadMapperCommandLine.AlignMode.GLOBAL : ReadMapperCommandLine.AlignMode.LOCAL);
		// Every repeat mode other than IGNORE maps to RANDOM.
		commandLine.setRepeatMode(parameters.nonSpecificMatchHandling.get() == ReadMappingParameters.RepeatMode.IGNORE ? ReadMapperCommandLine.RepeatMode.IGNORE : ReadMapperCommandLine.RepeatMode.RANDOM);
		// Variant-specific parameters are applied last, after all the standard settings.
		reqVariant.setCustomCommandLineParameters(commandLine, parameters.getAlgoParameters());
		return commandLine;
	}

	/*
	Dumps a sample of at most SAMPLE_SIZE reads per input, taken as blocks of reads
	spread evenly over the input.
	*/

	public static Reads prepareSampledReads(List<ClcObject> reads, TemporaryObjectManager tempObjManager, Activity activity) throws InterruptedException, AlgoException {
		long totalDumpCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, reads);
		List<ReadDump> readDumps = new ArrayList<ReadDump>(reads.size());
		for (ClcObject object : reads) {
			NucleotideBasicSequenceAccessible accessible = (NucleotideBasicSequenceAccessible) object;
			long dumpCount = accessible.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.REGULAR);
			ReadsFastaDumper fd = new ReadsFastaDumper(tempObjManager);
			Iterator<BasicSequence> iter;
			// For example, 1,000,000 reads gives 1,000,000 / 25,000 = 40, which is raised to the
			// minimum of 100 sites.
			int nTargetSamplingSites = Math.min(MAX_TARGET_SAMPLE_SITES, Math.max(MIN_TARGET_SAMPLE_SITES, (int) (dumpCount / TARGET_SAMPLE_SITES_DIV_FACTOR)));
			DefaultIoList<BasicSequence> samplePreSelection = null;
			// Sequence lists are sampled by random access here, and any other input is streamed
			// through the filter in getSampleIteratorFromIterator.
			if (object instanceof NucleotideSequenceList) {
				IoList<BasicSequence> list = ((NucleotideSequenceList) object).asIoListofBasicSequences();
				samplePreSelection = new DefaultIoList<>();
				tempObjManager.registerCleanupables(samplePreSelection);
				// With fewer than 220,000 reads (SAMPLE_SIZE plus 10%), the first 200,000 are
				// taken in order instead of in spread blocks.
				if (list.size() < SAMPLE_SIZE + SAMPLE_SIZE / 10) {
					for (BasicSequence basicSequence : list) {
						samplePreSelection.add(basicSequence);
						if (samplePreSelection.size() == SAMPLE_SIZE)
							break;
					}
				} else {
					// The block size is ceil(SAMPLE_SIZE / sites) rounded up to an even number.
					// For example, 100 sites gives 2000, and 300 sites gives 667, which becomes
					// 668.
					int sampleBlockSize = divCeiling(SAMPLE_SIZE, nTargetSamplingSites);
					if (sampleBlockSize % 2 != 0) {
						sampleBlockSize++;
					}
					// Block starts are size / (sites + 1) apart, rounded down to an even number.
					// For example, 1,000,000 reads over 100 sites gives starts at 0, 9900, 19800
					// and so on.
					long skipDistance = (long) (list.size() / (nTargetSamplingSites + 1));
					if (skipDistance % 2 != 0) {
						skipDistance--;
					}
					MovableObjectIterator<BasicSequence> sampleIterator = list.movableIterator(0);
					// Sampling stops at the end of the list or once SAMPLE_SIZE reads have been
					// gathered, whichever comes first.
					for (int start = 0; start < list.size() && samplePreSelection.size() < SAMPLE_SIZE; start += skipDistance) {
						sampleIterator.moveTo(start);
						for (int i = 0; i < sampleBlockSize && start < list.size() && samplePreSelection.size() < SAMPLE_SIZE; i++) {
							samplePreSelection.add(sampleIterator.next());
						}
					}
				}
				iter = samplePreSelection.iterator();
			} else {
				iter = getSampleIteratorFromIterator(accessible, nTargetSamplingSites);
			}
			// The paired flag tells the dumper whether the input is a valid paired list, and
			// progress is weighted by the input's share of all reads.
			FileUtil.TemporaryFileManager tfm = fd.dumpReads(iter, null, dumpCount, PairedSequenceListTools.isValidPairedSequenceList(accessible), activity.getChildActivity((double) dumpCount / (double) totalDumpCount));
			// The preselection is only needed until the dump is written, so it is disposed of
			// right away.
			if (samplePreSelection != null)
				tempObjManager.disposeCleanupable(samplePreSelection);
			ReadDump readDump = new ReadDump(accessible, fd.getDumpCount(), fd.getMaxReadLength(), tfm);
			tempObjManager.registerCleanupable(readDump);
			tempObjManager.deregisterCleanupable(tfm);
			readDumps.add(readDump);
		}
		Reads result = new Reads(readDumps);
		tempObjManager.registerCleanupables(result);
		tempObjManager.deregisterCleanupables(readDumps);
		return result;
	}

	private static int divCeiling(int dividend, int divisor) {
		// For example, 200,000 and 300 give 200,299 / 300 = 667.
		return (dividend + divisor - 1) / divisor; // integer ceiling division
	}

	/**
	 * Works on the raw inputs before any dumping, and is true when auto-detection is on and some
	 * input is a valid paired list with at least one regular read.
	 */
	public static boolean canEstimatePairedDistances(List<? extends ClcObject> objects, ReadMappingParameters parameters) {
		if (!parameters.autoDetectPairedDistances.get()) {
			return false;
		}
		for (ClcObject object : objects) {
			boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(object);
			NucleotideBasicSequenceAccessible accessible = (NucleotideBasicSequenceAccessible) object;
			long readCount = accessible.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.REGULAR);
			if (isPaired && (readCount > 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams reads as alternating blocks that are emitted and then skipped. The filter keeps
	 * state, so the returned iterator is for one pass only.
	 */
	private static Iterator<BasicSequence> getSampleIteratorFromIterator(NucleotideBasicSequenceAccessible object, int nTargetSamplingSites) {
		BasicSequenceAccessor iterationSource = object.getBasicSequenceAccessor();
		long readCount = iterationSource.getBasicSequenceCount(SequenceType.REGULAR);

		int sampleBlockSize = divCeiling(SAMPLE_SIZE, nTargetSamplingSites);
		if (sampleBlockSize % 2 != 0) {
			sampleBlockSize++;
		}
		// The block size is taken off the spacing so each emitted block plus its skip spans about
		// readCount / (sites + 1) reads. For example, 1,000,000 reads, 100 sites and blocks of
		// 2000 give a skip of 9900 - 2000 = 7900.
		long skipDistance = (long) (readCount / (nTargetSamplingSites + 1)) - sampleBlockSize;
		if (skipDistance % 2 != 0) {
			skipDistance--;
		}
		final long skipDst = skipDistance;
		final int sampleSize = sampleBlockSize;
		return IteratorTools.getFilteredIterator(iterationSource.getBasicSequenceIterator(SequenceType.REGULAR), new Filter<BasicSequence>() {
			int totalEmitted = 0;
			int skipped = 0;
			boolean doSkip = false;
			int emit = 0;

			@Override
			public boolean doesInclude(BasicSequence source) {
				// When the input is too small for a positive skip, every read passes through.
				if (skipDst <= 0) {
					return true;
				}
				if (totalEmitted == SAMPLE_SIZE) {
					return false;
				}
				if (doSkip) {
					skipped++;
					if (skipped >= skipDst) {
						doSkip = false;
						emit = 0;
					}
					return false;
				}
				// The read that ends a block counts as the first skipped read, so exactly skipDst
				// reads are dropped between blocks.
				if (emit >= sampleSize) {
					skipped = 1;
					doSkip = true;
					return false;
				}
				emit++;
				totalEmitted++;
				return true;
			}
		});

	}

	/**
	 * Uses the requested variant's executable when that variant is available, and otherwise falls
	 * back to the named mapper binary. The arguments are added in this order: parameters,
	 * references, each dump in list order, then the output file.
	 */
	public String[] getCommandLine(ReadMappingParameters parameters, References references, FileUtil.TemporaryFileManager tfm, ApplicationContext context, ReadMappingAlgoExecutableVariant reqVariant) {
		File exectuable;
		if (reqVariant != null && reqVariant.isAvailable(context)) {
			exectuable = reqVariant.getExecutable(context);
		} else {
			exectuable = CommandLineCall.getExecutableFile(context, "clc_mapper_ilo");
		}
		ReadMapperCommandLine readMapperCommandLine = createCommandLine(parameters, reqVariant);
		references.appendTo(readMapperCommandLine);
		for (ReadDump readDump : readDumps) {
			readDump.appendToCommandLine(readMapperCommandLine);
		}
		readMapperCommandLine.setOutputFile(tfm.file);
		return readMapperCommandLine.getCommands(exectuable);
	}

	public long getReadCount() {
		return readCount;
	}

	public MatchCasBuilder.ReadsProvider asReadsProvider() {
		return new MatchCasBuilder.ReadsProvider() {
			// The provider shares one iterator, so each getIteratorFor call takes the next dump
			// whatever fileInfo it is given. Calls beyond the number of dumps throw
			// NoSuchElementException.
			private final Iterator<ReadDump> dumpIterator = readDumps.iterator();

			@Override
			public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
				return dumpIterator.next().iterator();
			}
		};
	}

	@Override
	public void cleanup() {
		// Cleanup is passed on to every dump, and those dumps were registered in place of their
		// files.
		readDumps.forEach(ReadDump::cleanup);
	}

	public String getSizeDescription() {
		// The count is formatted with %,d, which groups digits with a separator.
		return StringTools.getCountString(readCount, "read", "%,d");
	}

	/**
	 * Each call wraps a new iterator over the dumps, in list order.
	 */
	public Iterable<ReadDump> foreachReadDump() {
		return IteratorTools.foreach(readDumps.iterator());
	}
}
