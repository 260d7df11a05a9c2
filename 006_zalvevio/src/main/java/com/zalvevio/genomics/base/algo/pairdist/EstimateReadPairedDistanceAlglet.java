/*
 * Estimates a paired-read distance interval for each input read file by sampling, mapping and
 * measuring pair distances. calculateInner samples up to 200000 reads per file with
 * SampleFastaAlglet and maps all samples in one external read-mapper run against all reference
 * index files. It then reads the CAS result through a CasReaderAlglet whose matches feed a
 * PairDistanceCollector, and turns each collected distance distribution into a PairDistResult via
 * PairDistRegionTools. Progress is split across the four phases by FractionCalculator weights and
 * reported to per-file activities, using ActivityCollection for the phases shared by all files.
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
import com.zalvevio.api.base.util.FileUtil.TemporaryFileManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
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

public class EstimateReadPairedDistanceAlglet extends AbstractAlglet {
   private static final String ESTIMATE_ACTIVITY = "Estimating paired read distance";
   private static final String CAS_ACTIVITY = "Reading mapping of sampled reads";
   private static final String MAP_ACTIVITY = "Mapping sampled reads";
   private static final String SAMPLE_ACTIVITY = "Sampling reads";
   /**
    * Upper bound on the reads kept per file; smaller files are used whole.
    */
   private static final int SAMPLE_SIZE = 200000;
   /**
    * The mapper is told to accept pairs between these bounds, so measured distances can span 1 to
    * 100000.
    */
   private static final int SAMPLE_PAIRED_MIN_DIST = 1;
   private static final int SAMPLE_PAIRED_MAX_DIST = 100000;
   private static final String UNKNOWN_READ_GROUP_ID = "Unknown";
   public static final ChannelDescription<FastaReadFileDescription> READ_FASTA_INPUT_CHANNEL;
   public static final ChannelDescription<TemporaryFileManager> INDEX_FILE_INPUT_CHANNEL;
   public static final ChannelDescription<PairDistResult> ESTIMATED_DISTANCE_OUTPUT_CHANNEL;
   private final ApplicationContext context;
   /**
    * calculateInner mutates this command line (repeat mode, references, paired reads, output file)
    * before turning it into process arguments.
    */
   private final ReadMapperCommandLine cmd;
   private final ReadMappingAlgoExecutableVariant variant;

   public EstimateReadPairedDistanceAlglet(ApplicationContext context, ReadMapperCommandLine cmd, ReadMappingAlgoExecutableVariant variant) {
      super(CreateList.of(READ_FASTA_INPUT_CHANNEL.createDefaultInputChannel(), INDEX_FILE_INPUT_CHANNEL.createDefaultInputChannel()), CreateList.of(ESTIMATED_DISTANCE_OUTPUT_CHANNEL.createDefaultOutputChannel()));
      this.context = context;
      this.cmd = cmd;
      this.variant = variant;
   }

   public InputChannel<FastaReadFileDescription> getReadFastaInputChannel() {
      return this.getInputChannel(READ_FASTA_INPUT_CHANNEL);
   }

   public InputChannel<TemporaryFileManager> getIndexFileInputChannel() {
      return this.getInputChannel(INDEX_FILE_INPUT_CHANNEL);
   }

   public OutputChannel<PairDistResult> getPairDistanceOutputChannel() {
      return this.getOutputChannel(ESTIMATED_DISTANCE_OUTPUT_CHANNEL);
   }

   public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
      return null;
   }

   /**
    * Both inputs are drained as lists up front. A read file's position in readFiles is reused for
    * its sample, its activity and the consumer index of its read source. An IOException from any
    * step is rethrown as AlgoException.
    */
   protected void calculateInner(AlgoParameters param, TemporaryObjectManager tom, ActivityProvider activities) throws AlgoException, InterruptedException {
      List<FastaReadFileDescription> readFiles = InputChannels.takeList(this.getReadFastaInputChannel());
      List<TemporaryFileManager> indexFiles = InputChannels.takeList(this.getIndexFileInputChannel());
      OutputChannel<PairDistResult> outputChannel = this.getPairDistanceOutputChannel();
      List<Activity> readSetActivities = new ArrayList();
      // Relative weights of the four phases. The keys must equal the activity-name constants,
      // because startActivity looks fractions up with those constants.
      FractionCalculator fc = new FractionCalculator();
      fc.setWeight("Sampling reads", 10);
      fc.setWeight("Mapping sampled reads", 20);
      fc.setWeight("Reading mapping of sampled reads", 20);
      fc.setWeight("Estimating paired read distance", 10);
      File readMapperExec = this.variant.getExecutable(this.context);

      try {
         List<FastaReadFileDescription> sampledFiles = new ArrayList<>();
         for(FastaReadFileDescription readFileDesc : readFiles) {
            long readCount = readFileDesc.getReadCount();
            long readSampleSize = Math.min(SAMPLE_SIZE, readCount);
            // Each file's own activity is kept so the later shared phases can create children of
            // all of them.
            Activity readSetActivity = activities.getActivityFor(readFileDesc);
            Activity sampleActivity = startActivity(readSetActivity, fc, SAMPLE_ACTIVITY);
            readSetActivities.add(readSetActivity);
            AlgoParameters sampleParameters = new AlgoParameters();
            SampleFastaParameters sampleInterpreter = new SampleFastaParameters(sampleParameters);
            // Example: 1,000,000 reads give a sample size of 200000 and a fraction of 0.2; 150,000
            // reads give 150000 and a fraction of 1.0.
            double sampleFraction = (double)readSampleSize / (double)readCount;
            sampleInterpreter.fraction.put(sampleFraction);
            SampleFastaAlglet sampleAlget = new SampleFastaAlglet(this.context);
            InputChannels.putSingleton(sampleAlget.getFastaFilesInputChannel(), readFileDesc);
            CollectingOutputDataHandler<FastaReadFileDescription,FastaReadFileDescription> sampledFileHandler = OutputDataHandlers.createSingletonCollector();
            sampleAlget.getSampledFastaFilesOutputChannel().addHandler(sampledFileHandler);
            // The sub-alglet reports all its progress to the sampling child activity, whatever key
            // it asks for.
            sampleAlget.calculate(sampleParameters, tom, new EstimateReadPairedDistanceAlglet.SingletonActivityProvider(sampleActivity));
            FastaReadFileDescription sampledFileDescription = (FastaReadFileDescription)sampledFileHandler.getCollected();
            sampledFiles.add(sampledFileDescription);
            this.activityDone(sampleActivity);
         }

         // Mapping covers every sample at once, so its child activities are bundled and advanced
         // together.
         Activity mapActivity = startActivity(readSetActivities, fc, MAP_ACTIVITY);
         TemporaryFileManager casFile = new TemporaryFileManager("clc", ".cas");
         tom.registerCleanupable(casFile);
         this.cmd.setRepeatMode(ReadMapperCommandLine.RepeatMode.IGNORE);
         // Every reference index is added to the one command, so the samples are mapped against
         // all references together.
         for(TemporaryFileManager indexFile : indexFiles) {
            this.cmd.addReference(indexFile.file, false);
         }
         for(FastaReadFileDescription sampledFileDescription : sampledFiles) {
            // Each sample is declared as paired reads with its own orientation and the 1 to 100000
            // distance window.
            this.cmd.addPairedReads(sampledFileDescription.getFile(), sampledFileDescription.getReadOrientation(), SAMPLE_PAIRED_MIN_DIST, SAMPLE_PAIRED_MAX_DIST, ReadMapperCommandLine.ReadPlatformType.NORMAL);
         }
         this.cmd.setOutputFile(casFile.file);
         String[] mapperCmdArray = this.cmd.getCommands(readMapperExec);
         // A non-null last line from the mapper is treated as failure and becomes the
         // AlgoException message. A null line means the CAS file is read next.
         String lastLine = CommandLineCall.runCommand(mapperCmdArray, this.context, mapActivity, null);
         this.activityDone(mapActivity);
         if(lastLine != null) {
            throw new AlgoException(lastLine);
         } else {
            CasReaderAlglet casReaderAlglet = AssemblyCellAlgoFacade.getInstance().createCasReaderAlglet();
            InputChannels.putSingleton(casReaderAlglet.getCasFilesInputChannel(), this.getCasFileDescription(casFile));
            // Supplies read sequences for each file listed in the CAS metadata by matching it back
            // to a sampled file.
            InputChannels.putSingleton(casReaderAlglet.getReadsProviderInputChannel(), new MatchCasBuilder.ReadsProvider() {
               public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
                  // The name stored in the CAS is resolved relative to the CAS file and then
                  // compared with each sampled file by File equality, which compares abstract path
                  // names.
                  File file = CasMetaDataBuilder.FileInfo.resolveFile(casFile.file, fileInfo.getFileName1());
                  Integer consumerIndex = null;
                  ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
                  for(int i = 0; i < sampledFiles.size(); ++i) {
                     FastaReadFileDescription sampleReadFileDesc = (FastaReadFileDescription)sampledFiles.get(i);
                     if(sampleReadFileDesc.getFile().equals(file)) {
                        // The position in sampledFiles, which equals the position in readFiles,
                        // becomes the consumer index of this read source.
                        consumerIndex = i;
                        readGroupBuilder.setId("Unknown");
                        readGroupBuilder.setReadOrientation(sampleReadFileDesc.getReadOrientation());
                        break;
                     }
                  }
                  // An unmatched file is fatal; the message lists every sampled file path so the
                  // mismatch can be traced.
                  if(consumerIndex == null) {
                     StringBuilder sb = new StringBuilder();
                     for(int i = 0; i < sampledFiles.size(); ++i) {
                        FastaReadFileDescription sampleReadFileDesc = (FastaReadFileDescription)sampledFiles.get(i);
                        sb.append(sampleReadFileDesc.getFile().toString());
                        sb.append("\n");
                     }
                     throw new RuntimeException("Unknown fileInfo: " + file.toString() + " vs " + sb.toString());
                  } else {
                     // The paired flag comes from the CAS file flags, not from the sample
                     // description.
                     MatchCasBuilder.ReadSource source = new MatchCasBuilder.ReadSource(consumerIndex, readGroupBuilder.finish(), fileInfo.getFlags().contains(CasMetaDataBuilder.FileFlags.PAIRED_END));
                     Iterator<BasicSequence> reads = SequenceIteratorFactory.getIterator(file);
                     return IteratorTools.getMappedIterator(reads, MatchCasBuilder.ReadDescriptor.mapper(source));
                  }
               }
            });
            // Created with the number of input read files; it receives every match the CAS reader
            // emits.
            PairDistanceCollector pairDistanceCollector = new PairDistanceCollector(readFiles.size());
            casReaderAlglet.getMatchOutputChannel().addHandler(pairDistanceCollector);
            Activity loadCasActivity = startActivity(readSetActivities, fc, CAS_ACTIVITY);
            casReaderAlglet.calculate((AlgoParameters)null, tom, new EstimateReadPairedDistanceAlglet.SingletonActivityProvider(loadCasActivity));
            this.activityDone(loadCasActivity);
            // Samples and the CAS file are disposed before results are posted, because nothing
            // below reads them.
            tom.disposeCleanupables(sampledFiles);
            tom.disposeCleanupable(casFile);
            outputChannel.startPosting();
            int activityIndex = 0;
            // Distributions are paired with read-set activities by a running index, so the
            // collector must yield no more distributions than there are read files.
            for(FrequencyDistribution distanceDistribution : pairDistanceCollector) {
               Activity estimateActivity = startActivity(readSetActivities.get(activityIndex++), fc, ESTIMATE_ACTIVITY);
               PairDistResult distResult = PairDistRegionTools.calcPairDistInterval(distanceDistribution);
               this.activityDone(estimateActivity);
               outputChannel.postOutputObject(distResult);
            }
            outputChannel.endPosting();
         }
      } catch (IOException e) {
         throw new AlgoException(e);
      }
   }

   /**
    * Creates a child of one activity, sized by the phase's weight fraction, and labels it with the
    * phase name.
    */
   private Activity startActivity(Activity activity, FractionCalculator fc, String activityKey) throws InterruptedException {
      Activity childActivity = activity.getChildActivity(fc.getFraction(activityKey));
      childActivity.setCurrentActivity(activityKey);
      return childActivity;
   }

   /**
    * Does the same for every read-set activity and wraps the children in an ActivityCollection, so
    * one phase's progress updates all read sets.
    */
   private Activity startActivity(List<Activity> activities, FractionCalculator fc, String activityKey) throws InterruptedException {
      List<Activity> childList = IteratorTools.getList(IteratorTools.getMappedIterator(activities.iterator(), new Mapper<Activity, Activity>() {
         @Override
         public Activity getMappingOf(Activity source) {
            return source.getChildActivity(fc.getFraction(activityKey));
         }
      }));
      Activity activityCollection = new ActivityCollection(childList);
      activityCollection.setCurrentActivity(activityKey);
      return activityCollection;
   }

   /**
    * Marks a phase complete, then calls checkStop, which can end the run with InterruptedException
    * between phases.
    */
   private void activityDone(Activity activity) throws InterruptedException {
      activity.setProgress((double)1.0F);
      activity.checkStop();
   }

   static {
      READ_FASTA_INPUT_CHANNEL = ChannelDescription.create("Fasta reads", FastaReadFileDescription.class, "fasta-reads");
      INDEX_FILE_INPUT_CHANNEL = ChannelDescription.create("Reference index file", TemporaryFileManager.class, "reference-index-file");
      ESTIMATED_DISTANCE_OUTPUT_CHANNEL = ChannelDescription.create("Pair distance", PairDistResult.class, "pair-distance");
   }

   /**
    * Wraps the temporary CAS file for the reader. cleanup does nothing because the
    * TemporaryObjectManager disposes that file.
    */
   private CasFileDescription getCasFileDescription(TemporaryFileManager casFile) {
      return new CasFileDescription() {
         @Override
         public void cleanup() {}

         @Override
         public File getCasFile() {
            return casFile.file;
         }
      };
   }

   /**
    * Returns the same activity for every key, so a sub-alglet built for many inputs reports into
    * one phase activity.
    */
   private static class SingletonActivityProvider implements ActivityProvider {
      private final Activity activity;

      public SingletonActivityProvider(Activity activity) {
         this.activity = activity;
      }

      public Activity getActivityFor(Object key) throws InterruptedException {
         return this.activity;
      }
   }
}
