/*
 * Estimates the paired-read distance for each input FASTA file by sampling it, mapping the samples
 * against the given reference index files with an external read mapper, and collecting insert
 * sizes from the mapping. calculateInner drains both input channels up front, then runs nested
 * alglets and processes in stages, reporting progress through per-file child activities weighted
 * by a FractionCalculator. A file's position in the input list is the shared key: it indexes the
 * activities list, the sampled files, the read source id in the mapping and the distribution in
 * PairDistanceCollector. One PairDistResult is posted per input file, in input order.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandlers;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.FractionCalculator;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.cell.AssemblyCellAlgoFacade;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasReaderAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.ngsimport.SequenceIteratorFactory;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PairedDistanceAlglet extends AbstractAlglet {
	public static final ChannelDescription<FastaReadFileDescription> fastaReadsChannel = ChannelDescription.create("Fasta reads", FastaReadFileDescription.class, "fasta-reads");
	public static final ChannelDescription<FileUtil.TemporaryFileManager> referenceIndexChannel = ChannelDescription.create("Reference index file", FileUtil.TemporaryFileManager.class, "reference-index-file");
	public static final ChannelDescription<PairDistResult> pairDistanceChannel = ChannelDescription.create("Pair distance", PairDistResult.class, "pair-distance");

	private final ApplicationContext applicationContext;
	/**
	 * Calls in calculateInner set the repeat mode and add references, read files and the output
	 * file to this caller-supplied object before running it.
	 */
	private final ReadMapperCommandLine readMapperCommandLine;
	private final ReadMappingAlgoExecutableVariant readMappingVariant;

	public PairedDistanceAlglet(ApplicationContext applicationContext, ReadMapperCommandLine commandLine, ReadMappingAlgoExecutableVariant variant) {
		super(CreateList.of(
				fastaReadsChannel.createDefaultInputChannel(),
				referenceIndexChannel.createDefaultInputChannel()
		), CreateList.of(
				pairDistanceChannel.createDefaultOutputChannel()
		));
		this.applicationContext = applicationContext;
		this.readMapperCommandLine = commandLine;
		this.readMappingVariant = variant;
	}

	public InputChannel<FastaReadFileDescription> getFastaReadsInputChannel() {
		return getInputChannel(fastaReadsChannel);
	}

	public InputChannel<FileUtil.TemporaryFileManager> getReferenceIndexInputChannel() {
		return getInputChannel(referenceIndexChannel);
	}

	public OutputChannel<PairDistResult> getPairDistanceOutputChannel() {
		return getOutputChannel(pairDistanceChannel);
	}

	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters algoParameters) {
		return null;
	}

	/**
	 * Hands back the same activity for every object, so a nested alglet reports all its work into
	 * the sub-activity chosen by the caller.
	 */
	private static class SingleActivityProvider implements ActivityProvider {
		private final Activity activity;

		public SingleActivityProvider(Activity activity) {
			this.activity = activity;
		}

		@Override
		public Activity getActivityFor(Object obj) throws InterruptedException {
			return activity;
		}
	}

	protected void calculateInner(AlgoParameters algoParameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		// takeList reads each input channel to its end, so all files and indexes are known before
		// any stage starts.
		List<FastaReadFileDescription> fastaFiles = InputChannels.takeList(getFastaReadsInputChannel());
		List<FileUtil.TemporaryFileManager> indexFiles = InputChannels.takeList(getReferenceIndexInputChannel());
		OutputChannel<PairDistResult> output = getPairDistanceOutputChannel();
		List<Activity> activities = new ArrayList<Activity>();

		// Stage 1: Sample files
		// Stage 2: Map sampled files
		// Stage 3: Read mapping and estimate distances

		FractionCalculator fc = new FractionCalculator();
		// These are the relative weights of the four stages; each stage later looks up its share
		// by passing the same label string to this calculator.
		fc.setWeight("Sampling reads", 10);
		fc.setWeight("Mapping sampled reads", 20);
		fc.setWeight("Reading mapping of sampled reads", 20);
		fc.setWeight("Estimating paired read distance", 10);

		File baseMapperFile = readMappingVariant.getExecutable(applicationContext);

		try {
			// Stage 1: Sample FASTA files
			List<FastaReadFileDescription> sampledFastaFiles = new ArrayList<FastaReadFileDescription>();
			for (FastaReadFileDescription fastaFile : fastaFiles) {
				long numReads = fastaFile.getReadCount();
				// At most 200000 reads are sampled: 1000000 reads give a fraction of 0.2, while
				// 50000 reads give 1.0 and are passed through unsampled.
				long numToSample = Math.min(200000, numReads);
				Activity fastaActivity = activityProvider.getActivityFor(fastaFile);
				Activity activity = getFractionActivity(fastaActivity, fc, "Sampling reads");
				// The file's top-level activity is stored, not the sampling child, so later stages
				// can derive their own children from it.
				activities.add(fastaActivity);

				AlgoParameters params = new AlgoParameters();
				new SampleFastaParameters(params).fraction.put((double) numToSample / (double) numReads);

				// A fresh sampler per file, with a singleton input and a singleton collector,
				// yields exactly one sampled description, appended in input order.
				FastaSamplerAlglet sampler = new FastaSamplerAlglet(applicationContext);
				InputChannels.putSingleton(sampler.getFastaFilesInputChannel(), fastaFile);
				CollectingOutputDataHandler<FastaReadFileDescription, FastaReadFileDescription> sampledCollector = OutputDataHandlers.createSingletonCollector();
				sampler.getSampledFastaOutputChannel().addHandler(sampledCollector);
				sampler.calculate(params, temporaryObjectManager, new SingleActivityProvider(activity));
				sampledFastaFiles.add(sampledCollector.getCollected());

				finishActivity(activity);
			}
			// Stage 2: Map sampled files
			Activity mapActivity = createMergedActivity(activities, fc, "Mapping sampled reads");
			FileUtil.TemporaryFileManager casFile = new FileUtil.TemporaryFileManager("clc", ".cas");
			// The cas file is registered for cleanup as soon as it exists, so it is removed even
			// if mapping fails.
			temporaryObjectManager.registerCleanupable(casFile);
			readMapperCommandLine.setRepeatMode(ReadMapperCommandLine.RepeatMode.IGNORE);
			// Every index file becomes a reference, and every sampled file is added as paired
			// reads in input order.
			for (FileUtil.TemporaryFileManager indexFile : indexFiles) {
				readMapperCommandLine.addReference(indexFile.file, false);
			}
			for (FastaReadFileDescription fastaReads : sampledFastaFiles) {
				readMapperCommandLine.addPairedReads(fastaReads.getFile(), fastaReads.getReadOrientation(), 1, 100000, ReadMapperCommandLine.ReadPlatformType.NORMAL);
			}
			readMapperCommandLine.setOutputFile(casFile.file);

			String result = CommandLineCall.runCommand(
					readMapperCommandLine.getCommands(baseMapperFile),
					applicationContext,
					mapActivity,
					null
			);
			// The activity is finished before the result is checked, so a failed run still leaves
			// the stage marked done before the exception.
			finishActivity(mapActivity);
			if (result != null) {
				throw new AlgoException(result);
			}


			// Stage 3: Stream output in to PairDistanceCollector
			CasReaderAlglet casReaderAlglet = AssemblyCellAlgoFacade.getInstance().createCasReaderAlglet();
			InputChannels.putSingleton(
					casReaderAlglet.getCasFilesInputChannel(),
					createCasFileDescription(casFile));
			InputChannels.putSingleton(
					casReaderAlglet.getReadsProviderInputChannel(),
					new MatchCasBuilder.ReadsProvider() {
						// Maps a file named in the cas metadata back to the sampled file at the
						// same path; that file's list index becomes the read source id that
						// PairDistanceCollector uses to pick a distribution.
						public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
							// The name stored in the cas is resolved relative to the cas file
							// before it is compared with each sampled file using File.equals.
							File file = CasMetaDataBuilder.FileInfo.resolveFile(casFile.file, fileInfo.getFileName1());
							Integer id = null;
							ReadGroupBuilder builder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
							for (int i = 0; i < sampledFastaFiles.size(); i++) {
								FastaReadFileDescription rfd = sampledFastaFiles.get(i);
								if (rfd.getFile().equals(file)) {
									id = i;
									builder.setId("Unknown");
									builder.setReadOrientation(rfd.getReadOrientation());
									break;
								}
							}
							// A name that matches no sampled file is a hard error, and the message
							// lists every expected path.
							if (id == null) {
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < sampledFastaFiles.size(); i++) {
									FastaReadFileDescription rfd = sampledFastaFiles.get(i);
									sb.append(rfd.getFile().toString()).append("\n");
								}
								throw new RuntimeException("Unknown fileInfo: " + file.toString() + " vs " + sb.toString());
							}
							// The paired flag comes from the cas file info, not from the FASTA
							// description.
							MatchCasBuilder.ReadSource readSource = new MatchCasBuilder.ReadSource(id, builder.finish(), fileInfo.getFlags().contains(CasMetaDataBuilder.FileFlags.PAIRED_END));
							return IteratorTools.getMappedIterator(SequenceIteratorFactory.getIterator(file), MatchCasBuilder.ReadDescriptor.mapper(readSource));
						}
					});
			// One distribution per input file, indexed like sampledFastaFiles and activities.
			PairDistanceCollector pairDistanceCollector = new PairDistanceCollector(fastaFiles.size());
			casReaderAlglet.getMatchOutputChannel().addHandler(pairDistanceCollector);
			// Built from the same per-file activities with a new stage label, so every file shows
			// progress while the single cas read runs.
			Activity casReaderActivity = createMergedActivity(activities, fc, "Reading mapping of sampled reads");
			casReaderAlglet.calculate(null, temporaryObjectManager, new SingleActivityProvider(casReaderActivity));
			finishActivity(casReaderActivity);

			// Stage 4: Estimate pair distance
			temporaryObjectManager.disposeCleanupables(sampledFastaFiles);
			temporaryObjectManager.disposeCleanupable(casFile);

			output.startPosting();
			int index = 0;
			// Distributions come back in input order, so index++ pairs each one with the activity
			// of the same file.
			for (FrequencyDistribution it : pairDistanceCollector) {
				Activity activity = getFractionActivity(activities.get(index++), fc, "Estimating paired read distance");
				PairDistResult pairDistResult = PairDistEstimator.estimateClamped(it);
				finishActivity(activity);
				output.postOutputObject(pairDistResult);
			}
			output.endPosting();
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	/**
	 * Creates a child of the given activity sized by the fraction for label s and shows s as its
	 * current task.
	 */
	private Activity getFractionActivity(Activity activity, FractionCalculator fc, String s) throws InterruptedException {
		Activity activity1 = activity.getChildActivity(fc.getFraction(s));
		activity1.setCurrentActivity(s);
		return activity1;
	}

	/**
	 * Builds one stage child per file activity and merges them, so a single shared process updates
	 * every file's progress together.
	 */
	private Activity createMergedActivity(List<Activity> activities, final FractionCalculator fc, final String activityKey) throws InterruptedException {
		List<Activity> list = IteratorTools.getList(
				IteratorTools.getMappedIterator(
						activities.iterator(),
						new Mapper<Activity, Activity>() {
							@Override
							public Activity getMappingOf(Activity aThis) {
								return aThis.getChildActivity(fc.getFraction(activityKey));
							}
						}
				)
		);
		Activity activity = new MergedActivity(list);
		activity.setCurrentActivity(activityKey);
		return activity;
	}

	/**
	 * Marks the activity complete, then checks for a stop request so cancellation can take effect
	 * between stages.
	 */
	private void finishActivity(Activity activity) throws InterruptedException {
		activity.setProgress(1.0);
		activity.checkStop();
	}

	/**
	 * The cleanup does nothing; the cas file is removed through casFile's own registration
	 * instead, which stage 4 disposes explicitly.
	 */
	private CasFileDescription createCasFileDescription(final FileUtil.TemporaryFileManager casFile) {
		return new CasFileDescription() {
			@Override
			public void cleanup() {

			}

			@Override
			public File getCasFile() {
				return casFile.file;
			}
		};
	}
}
