/*
 * Runs a de novo assembly of sequencing reads. Trimmed reads are written to temporary FASTA files,
 * an external assembler process is run on them, and the reads are then either mapped back onto the
 * resulting contigs or the contigs are turned into a plain sequence list. calculate drives the
 * whole run. DeNovoRunDescription builds and runs the assembler command line.
 * AssemblySequenceClusterTarget names and finalizes each resulting mapping. Scaffold features
 * parsed from a GFF file are attached to the contigs and re-keyed under each contig's new name, so
 * a report can look them up later. One TemporaryObjectManager owns all temporary files and objects
 * and disposes of them in a finally block.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoWithMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.FileUtil.TemporaryFileManager;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultClusterCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.ngsimport.SequenceIteratorFactory;
import com.zalvevio.api.genomics.base.algo.assembly.report.AssemblyReportCalculator;
import com.zalvevio.api.genomics.base.algo.assembly.report.AssemblyReportCalculatorImpl;
import com.zalvevio.api.genomics.base.algo.assembly.report.AssemblySectionBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.report.ReferenceMatchListTools;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import org.slf4j.Logger;

@Exclusive
public class DeNovoAlgorithm extends PowerAssemblyAlgorithm implements PermissionController {

  /**
   * Upper bound for the automatically derived word size; wordSizeComment also uses it as the
   * uncapped reference value.
   */
  private static final int MAX_WORD_SIZE = 64;
  /**
   * Bubble size used when input is Sanger-only, or when the platform is unknown and average reads
   * are 160 bp or shorter.
   */
  private static final int DEFAULT_BUBBLE_SIZE = 50;
  /**
   * Average read length above which the automatic bubble size follows the read length even if the
   * platform is unknown.
   */
  private static final int MIN_AVG_READ_LENGTH = 160;

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "DeNovoAlgorithm");

  public static final String ID = "denovo_assembly";

  public static final String NAME = "De Novo Assembly";

  private static final double VERSION = 1.5;

  public static long algoVersionUID = -3463971828762479721L;

  public static final ChannelDescription<ClusterBasedReadMappingObject> ASSEMBLY_OUTPUT =
      ChannelDescription.create("Assembly with Mapping", ClusterBasedReadMappingObject.class, "assembly-with-mapping");
  public static final ChannelDescription<NucleotideSequenceList> CONTIG_OUTPUT =
      ChannelDescription.create("Assembly without Mapping", NucleotideSequenceList.class, "assembly-without-mapping");
  public static final ChannelDescription<Report> REPORT_OUTPUT =
      ChannelDescription.create("Assembly Report", Report.class, "assembly-report");
  private static final SequenceListFactory SEQUENCE_LIST_FACTORY =
      FactoryManager.getInstance().getSequenceListFactory();

  public static final String SHORT_CONTIGS =
      "The contigs found were all shorter than the required minimum contig length.";

  public static final String SCAFFOLD = FeatureTypes.SCAFFOLD;
  public static final String CONTIGS_JOINED = FeatureTypes.CONTIGS_JOINED;
  public static final String ALTERNATIVES_EXCLUDED = FeatureTypes.ALTERNATIVES_EXCLUDED;

  /**
   * Sentinel returned when no scaffold GFF file exists. getScaffoldFeaturesMapper compares against
   * it by identity. Contig names are never found in it, so the remove/put re-keying steps never
   * run on this immutable map.
   */
  private static final Map<String, List<Feature>> NO_SCAFFOLD_FEATURES = Collections.emptyMap();

  static {
    AssemblySectionBuilder.registerDeNovoSectionBuilder();
  }

  /**
   * Platforms whose read groups let the automatic bubble size follow the average read length,
   * whatever that length is.
   */
  private static final Set<ReadGroupPlatform> AUTOMATIC_BUBBLE_SIZE_PLATFORMS = CreateSet.of(
      ReadGroupPlatform.LS454,
      ReadGroupPlatform.IONTORRENT,
      ReadGroupPlatform.PACBIO,
      ReadGroupPlatform.PACBIO_HIFI
  );

  /**
   * Role strings attached to each output channel when its object is posted.
   */
  private static final Map<ChannelDescription<?>, String> METADATA_ROLES =
      CreateMap.<ChannelDescription<?>, String>with(REPORT_OUTPUT, "De-novo report")
          .and(UNMAPPED_READS_OUTPUT, "De-novo un-mapped reads")
          .and(ASSEMBLY_OUTPUT, "De-novo mapping")
          .and(CONTIG_OUTPUT, "De-novo contigs")
          .done();

  /**
   * Checked against the longest trimmed read in calculate and against the longest untrimmed read
   * in checkParametersAndInput.
   */
  public static final int MAX_READ_LENGTH = 500000;
  /**
   * In MAP_BACK mode, if even the shortest trimmed read is longer than this, calculate switches
   * the run to SIMPLE contig output.
   */
  public static final int MAX_READ_LENGTH_MAPPING = 8000;
  public static final int READ_COUNT_THRESHOLD_WHEN_READ_MAPPING_DECIDE = 1;
  public static final int READ_COUNT_THRESHOLD_WHEN_CONTIGS_DECIDE = 0;

  /**
   * Both constructors register the same single reads input and four outputs: mapping, contig list,
   * report and un-mapped reads.
   */
  public DeNovoAlgorithm(ApplicationContext applicationContext) {
    super(applicationContext);
    addChannels();
  }

  public DeNovoAlgorithm(ApplicationContext applicationContext, AssemblyAlgoFacade.AssemblyExecutables execs) {
    super(applicationContext, execs);
    addChannels();
  }

  /**
   * Channel registration must happen after the superclass constructor, because READS_INPUT and
   * UNMAPPED_READS_OUTPUT come from the superclass.
   */
  private void addChannels() {
    addInputChannel(READS_INPUT.createDefaultInputChannel());
    addOutputChannel(ASSEMBLY_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(CONTIG_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(UNMAPPED_READS_OUTPUT.createDefaultOutputChannel());
  }

  @Override
  protected ChannelDescription<Report> getReportChannelDescription() {
    return REPORT_OUTPUT;
  }

  @Override
  protected ChannelDescription<ClusterBasedReadMappingObject> getClusterChannelDescription() {
    return ASSEMBLY_OUTPUT;
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
      throws AlgoException, InterruptedException {
    // All three external executables must be available; if any is missing the run stops before any
    // data is read.
    if (
        !(
            isAvailable(getApplicationContext(), "clc_ref_assemble_short_ilo", handler, this)
                && isAvailable(getApplicationContext(), "clc_mapper_ilo", handler, this)
                && isAvailable(getApplicationContext(), "clc_assembler_ilo", handler, this)
        )
    ) {
      throw new AlgoException("Executables are not found");
    }

    if (ApplicationContext.DEBUGMODE) {
      activateDebugOnLinux();
    }

    // The input iterator is drained into a list because the inputs are counted, grouped and
    // inspected several times below.
    List<ClcObject> input = new ArrayList<>();
    for (Iterator<? extends ClcObject> it = getInputObjectsIterator(); it.hasNext(); ) {
      input.add(it.next());
    }

    DeNovoWithMappingParameters parms = new DeNovoWithMappingParameters(getParameters());

    List<ClcObject> guidanceOnlyInputList = parms.guidanceOnly.getClcObjects(getApplicationContext());
    // Guidance-only objects that are also regular inputs are removed from the set, so only extra
    // objects remain to be appended. For example, inputs {A,B} with guidance {A,B} empty the set
    // and the sizes match (2 = 2), so the run is rejected. Guidance {A} leaves nothing to add, and
    // guidance {C} appends C.
    Set<ClcObject> guidanceOnlyInputSet = new HashSet<>(guidanceOnlyInputList);
    for (ClcObject inputObj : input) {
      if (guidanceOnlyInputSet.contains(inputObj)) {
        guidanceOnlyInputSet.remove(inputObj);
      }
    }
    if (guidanceOnlyInputSet.size() == 0 && guidanceOnlyInputList.size() == input.size()) {
      throw new AlgoException("All input reads where also selected as guidance only which is not allowed.");
    }
    input.addAll(guidanceOnlyInputSet);

    // Fewer than two regular reads is reported as a message, not an error. This return happens
    // before the temporary object manager exists, so there is nothing to clean up.
    final long totalReadCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
    if (totalReadCount < 2) {
      handler.postMessage("Not enough reads for assembly. At least 2 reads required, got " + totalReadCount, this);
      return;
    }

    final TemporaryObjectManager tmpObjectManager = new TemporaryObjectManager();
    try {
      setProgress(0);
      // The first input's name is the base for every output name: contigs, mappings, lists and the
      // report.
      final String name = input.get(0).getName();

      // Reading takes 0.1 of total progress when reads will be mapped back and 0.3 otherwise,
      // leaving room for the mapping steps.
      Activity writeReads = startActivity(
          handler,
          "Preparing " + StringTools.getCountString(totalReadCount, "read", NF) + " for assembly",
          (parms.mapReads.get() == DeNovoWithMappingParameters.MappingMode.MAP_BACK ? 0.1 : 0.3)
      );

      DeNovoCommandLineImpl translater = new DeNovoCommandLineImpl(getApplicationContext(), parms, execs);
      // Inputs are grouped by type, and the paired groups are split according to the
      // distance-estimation setting. The resulting descriptions own temporary FASTA files, so they
      // are registered for cleanup right away.
      List<ReadFileDescription> groupedInputReads = groupReadsOnType(input, translater);
      List<ReadFileDescription> inputReads = splitPairedReadFileDescriptions(
          groupedInputReads,
          translater,
          parms.estimatePairedReadDistance.get()
      );
      tmpObjectManager.registerCleanupables(inputReads);

      // Each file's child activity is weighted by readCount * 0.5 / totalReadCount. When the file
      // counts add up to the total, writing uses half of this activity; for example, 200 of 1,000
      // reads weighs 0.1.
      final double progressFactor = 0.5 / totalReadCount;

      PowerAssemblyTools.ReadLengthStats stats = new PowerAssemblyTools.ReadLengthStats();
      for (ReadFileDescription file : inputReads) {
        // Every file updates the shared stats object, so the minimum, maximum and total
        // nucleotides cover all files after trimming.
        file.fastaFileManager = PowerAssemblyTools.writeTrimmedFastaFile(
            new PowerAssemblyTools.ReadIterator(file.objects),
            file.readCount,
            stats,
            writeReads.getChildActivity(file.readCount * progressFactor)
        );
      }
      endActivity(writeReads);

      // The limit is checked on trimmed lengths; exceeding it ends the run with a message rather
      // than an exception.
      if (MAX_READ_LENGTH < stats.getMaxLength()) {
        handler.postMessage(
            String.format(
                "Read length limit exceeded. Limit: %,dbp, longest trimmed read was %,dbp",
                MAX_READ_LENGTH,
                stats.getMaxLength()
            ),
            this
        );
        tmpObjectManager.disposeCleanupables(inputReads);
        return;
      }

      if (parms.mapReads.get() == DeNovoWithMappingParameters.MappingMode.MAP_BACK &&
          MAX_READ_LENGTH_MAPPING < stats.getMinLength()) {
        handler.postMessage(
            "Reads are too long to be mapped to contigs. Contig list will be created instead",
            this
        );
        // Changing the parameter affects the rest of this run: the contig-list branch is taken and
        // the contigs are posted to CONTIG_OUTPUT.
        parms.mapReads.put(DeNovoWithMappingParameters.MappingMode.SIMPLE);
      }

      // A scaffold feature GFF file is only requested when some reads are paired. A null file
      // means the assembler gets no -f option and readScaffoldFeatures returns the empty sentinel.
      TemporaryFileManager scaffoldFeaturesFile = areAnyReadsPaired(inputReads)
          ? new TemporaryFileManager("clc_scaffold_features", ".gff")
          : null;
      if (scaffoldFeaturesFile != null) {
        tmpObjectManager.registerCleanupable(scaffoldFeaturesFile);
      }
      // A distance-estimation file is created only when estimation is enabled and paired reads
      // exist; null leaves out the -e option and yields no estimation results.
      TemporaryFileManager pairedReadEstimationFile = (parms.estimatePairedReadDistance.get() && areAnyReadsPaired(inputReads))
          ? new TemporaryFileManager("clc_paired_read_estimation", ".csv")
          : null;
      if (pairedReadEstimationFile != null) {
        tmpObjectManager.registerCleanupable(pairedReadEstimationFile);
      }

      TemporaryFileManager contigFileManager = new TemporaryFileManager("clc_contig", ".fasta");
      tmpObjectManager.registerCleanupable(contigFileManager);

      Activity assembleReads =
          startActivity(
              handler,
              "Creating contig sequences",
              (parms.mapReads.get() == DeNovoWithMappingParameters.MappingMode.MAP_BACK ? 0.2 : 0.6)
          );

      int wordSize = calcWordSize(parms, stats.getTotalNucleotides(), stats.getMaxLength());
      // Average read length is total trimmed nucleotides divided by read count, which is at least
      // 2 here. For example, 3,000,000 nt over 20,000 reads gives 150.
      int bubbleSize = getBubbleSize(parms, (int) (stats.getTotalNucleotides() / totalReadCount), input);
      DeNovoRunDescription deNovoRunDescription = DeNovoRunDescription.getDeNovoRunDescription(inputReads);


      // A non-null result is a user-facing reason why no contigs exist. In that case the temporary
      // files are released early and the run ends with a message.
      String reasonForNoContigs = doDeNovoAssembly(deNovoRunDescription, contigFileManager, assembleReads, wordSize, scaffoldFeaturesFile, bubbleSize, pairedReadEstimationFile);
      if (reasonForNoContigs != null) {
        tmpObjectManager.disposeCleanupable(contigFileManager);
        tmpObjectManager.disposeCleanupables(inputReads);
        tmpObjectManager.disposeCleanupables(scaffoldFeaturesFile, pairedReadEstimationFile);
        handler.postMessage(reasonForNoContigs, this);
        return;
      }

      endActivity(assembleReads);

      // One history entry is built here; each output object gets its own clone of it.
      HistoryEntry historyEntry = DeNovoTools.createHistoryEntry(this, inputReads, parms);

      // These files are read only after the assembler has finished writing them, so they must
      // follow doDeNovoAssembly.
      Map<String, List<Feature>> scaffoldFeatures = readScaffoldFeatures(scaffoldFeaturesFile, NullActivity.INSTANCE);
      final List<DeNovoPairedReadEstimationResult> deNovoEstimatedPairedDistances =
          deNovoRunDescription.readPairedReadEstimation(pairedReadEstimationFile, NullActivity.INSTANCE);

      List<String> pairedReadEstimationComments = readPairedReadEstimationComment(deNovoEstimatedPairedDistances);

      if (!pairedReadEstimationComments.isEmpty()) {
        handler.postStatus("Estimating paired distance range(s)", this);
        for (String pairedComment : pairedReadEstimationComments) {
          handler.postStatus("    " + pairedComment, this);
        }
      }
      // reportCalculator stays null unless a report is wanted. Every later use is guarded by
      // createReport, except the pass to getCasBuilder.
      AssemblyReportCalculator reportCalculator = null;
      if (parms.createReport.get()) {
        reportCalculator = new AssemblyReportCalculatorImpl(getApplicationContext());
      }

      if (parms.mapReads.get() == DeNovoWithMappingParameters.MappingMode.MAP_BACK) {

        // When distances were estimated, the read descriptions are rebuilt so the mapper gets the
        // estimated per-object range instead of the user-specified one.
        List<ReadFileDescription> mappingInputReads = pairedReadEstimationFile != null
            ? overrideGroupedPairedReadDistances(inputReads, getUpdatedTranslator(parms, deNovoEstimatedPairedDistances), deNovoEstimatedPairedDistances)
            : inputReads;

        SequenceListBuilderByReadGroup nonMatchSequenceListBuilders;
        // A null builder is used when no un-mapped list is wanted, so the mapping code can always
        // hand un-mapped reads to a builder.
        if (parms.createSequenceList.get()) {
          nonMatchSequenceListBuilders = SEQUENCE_LIST_FACTORY.createBuilderByReadGroup(name + " un-mapped reads");
        } else {
          nonMatchSequenceListBuilders = SEQUENCE_LIST_FACTORY.createNullBuilderByReadGroup();
        }
        tmpObjectManager.registerCleanupable(nonMatchSequenceListBuilders);

        final boolean updateMain = parms.updateContigs.get();

        // Counter handed to the CAS builder and read afterwards for the not-assembled comment in
        // the history entry.
        final SingleInt nonMatchCount = new SingleInt(0);

        DefaultClusterCasBuilder casBuilder = getCasBuilder(
            mappingInputReads,
            null,
            contigFileManager.file,
            nonMatchSequenceListBuilders,
            nonMatchCount,
            reportCalculator,
            tmpObjectManager
        );
        Activity refAssembly =
            getChildMeasurer(0.35);
        Activity clusterFinalization =
            getChildMeasurer(0.3);
        DefaultAssemblySequenceClusterTarget target = new AssemblySequenceClusterTarget(
            tmpObjectManager,
            updateMain,
            scaffoldFeatures,
            new OutputHandlerAsMessageHandler(handler, this),
            name,
            updateMain,
            clusterFinalization,
            parms
        );

        // The minimum hit score passed to the reference assembly is 1 when contigs are to be
        // updated from the mapping, and 0 otherwise.
        int minHitScore = updateMain ? 1 : 0;
        boolean readMappingCompleted = doReferenceAssembly(
            handler,
            mappingInputReads,
            casBuilder,
            contigFileManager.file,
            minHitScore,
            target,
            refAssembly
        );
        // The contig FASTA, the read files and the auxiliary files are no longer needed once
        // mapping has returned, whatever its outcome.
        tmpObjectManager.disposeCleanupable(contigFileManager);
        tmpObjectManager.disposeCleanupables(inputReads);
        tmpObjectManager.disposeCleanupables(scaffoldFeaturesFile, pairedReadEstimationFile);
        // If mapping did not complete, the builder, the target and the un-mapped list builder are
        // disposed and the run ends without output.
        if (!readMappingCompleted) {
          casBuilder.dispose();
          target.dispose();
          tmpObjectManager.disposeCleanupable(nonMatchSequenceListBuilders);
          return;
        }

        if (target.getClusterCount() == 0) {
          target.dispose();
          tmpObjectManager.disposeCleanupable(nonMatchSequenceListBuilders);
          handler.postMessage("Could not map any of the reads to the contigs.", this);
          return;
        } else {
          // Finishing moves ownership: the finished lists are registered as temporary objects and
          // the builder is deregistered, so it is not disposed again.
          List<SequenceList> nonMatchLists = nonMatchSequenceListBuilders.finish();
          tmpObjectManager.registerClcObjects(nonMatchLists);
          tmpObjectManager.deregisterCleanupable(nonMatchSequenceListBuilders);
          StringBuilder sb = new StringBuilder();
          sb.append(PowerAssemblyTools.getNotAssembledComment(nonMatchLists, nonMatchCount.n, NF));
          sb.append(Platform.getLineSeparator());
          sb.append(wordSizeComment(parms, stats.getTotalNucleotides(), stats.getMaxLength()));
          sb.append(Platform.getLineSeparator());
          sb.append(bubbleSizeComment(parms, bubbleSize));
          appendPairedReadEstimationComment(pairedReadEstimationComments, sb);
          historyEntry.setComment(sb.toString());
          // The scaffold provider is set only when a report is made and scaffolding was requested;
          // otherwise the report gets no scaffold features.
          if (parms.createReport.get() && parms.performScaffolding.get()) {
            reportCalculator.setScaffoldFeatureProvider(getScaffoldFeaturesMapper(scaffoldFeatures));
          }
          Activity postOutput = getChildMeasurer(0.05);
          postOutput(target, nonMatchLists, reportCalculator, historyEntry, tmpObjectManager, handler, postOutput, name, true, METADATA_ROLES);
          postOutput.setProgress(1);
        }
      } else {
        // Without mapping, the read FASTA files are not needed again and are released before the
        // contigs are parsed.
        tmpObjectManager.disposeCleanupables(inputReads);
        Activity pm = startActivity(handler, "Creating output objects", 0.1);

        final StringBuilder sb = new StringBuilder();
        sb.append(wordSizeComment(parms, stats.getTotalNucleotides(), stats.getMaxLength()));
        sb.append(Platform.getLineSeparator());
        sb.append(bubbleSizeComment(parms, bubbleSize));
        appendPairedReadEstimationComment(pairedReadEstimationComments, sb);
        historyEntry.setComment(sb.toString());

        SequenceListBuilder contigListBuilder = SEQUENCE_LIST_FACTORY.createBuilder();
        Iterator<BasicSequence> contigsIterator = SequenceIteratorFactory.getIterator(contigFileManager.file);
        // Contigs are numbered from 1 in file order; i advances once per contig, after the contig
        // is named.
        for (int i = 1; contigsIterator.hasNext(); ) {
          BasicSequence bs = contigsIterator.next();
          String bsName = bs.getName();
          List<Feature> features = scaffoldFeatures.get(bs.getName());
          // A full Sequence is renamed in place, inside no-undo and no-child-history blocks, and
          // gets its history. Any other BasicSequence is replaced by a new one under the contig
          // name, without history.
          if (bs instanceof Sequence seq) {
            seq.startNoUndoBlock();
            seq.startNoChildHistoriesBlock();
            seq.addHistory(historyEntry.clone());
            seq.setName(DeNovoTools.nameContig(name, i));
            if (features != null) {
              if (features.size() > 0) {
                seq.addFeatures(features);
              }
            }
            seq.endNoChildHistoriesBlock();
            seq.endNoUndoBlock();
          } else {
            bs = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(DeNovoTools.nameContig(name, i), bs.getSymbols(), bs.getAlphabet().getType());
            if (features != null) {
              if (features.size() > 0) {
                bs.addFeatures(features);
              }
            }
          }
          // Features are re-keyed from the assembler's contig name to the new name, so the
          // report's scaffold mapper finds them under the posted contig names.
          if (features != null) {
            if (features.size() > 0) {
              scaffoldFeatures.remove(bsName);
              scaffoldFeatures.put(bs.getName(), features);
            }
          }
          i++;
          contigListBuilder.addSequence(bs);
        }
        tmpObjectManager.disposeCleanupable(contigFileManager);
        tmpObjectManager.disposeCleanupables(scaffoldFeaturesFile, pairedReadEstimationFile);
        final int contigCount = contigListBuilder.getSequenceCount();
        // An empty contig file means nothing was assembled; the run ends with a message and posts
        // nothing.
        if (0 >= contigCount) {
          handler.postMessage("Could not assemble any of the reads to the contigs.", this);
          return;
        }
        NucleotideSequenceList contigs = (NucleotideSequenceList) contigListBuilder.finish();
        contigs.startNoUndoBlock();
        contigs.setName(name + " contig list");
        contigs.addHistory(historyEntry.clone());

        Report report = null;
        if (parms.createReport.get()) {
          // The report's match-list info is taken from the contig list, using its size as the
          // known end of the iterator.
          reportCalculator.addMatchListsInfo(
              ReferenceMatchListTools.getIteratorFromSequences(
                  new KnownEndIterator<BasicSequence>(contigs.asIoListofBasicSequences().iterator(), contigs.size())
              ),
              null
          );
          if (parms.performScaffolding.get()) {
            reportCalculator.setScaffoldFeatureProvider(getScaffoldFeaturesMapper(scaffoldFeatures));
          }
          report = reportCalculator.createReport(NullActivity.INSTANCE);
          report.startNoUndoBlock();
          report.addHistory(historyEntry.clone());
          report.setName(name + getReportNameSuffix());
          report.endNoUndoBlock();

          post(REPORT_OUTPUT, handler, report, METADATA_ROLES.get(REPORT_OUTPUT));
        }
        if (parms.mapReads.get() == DeNovoWithMappingParameters.MappingMode.SIMPLE) {
          post(CONTIG_OUTPUT, handler, contigs, METADATA_ROLES.get(CONTIG_OUTPUT));
        } else {
          // Not posted: bump the usage count up and down again
          contigs.increaseUsage();
          contigs.decreaseUsage();
        }

        endActivity(pm);
      }
      setProgress(1);
    } catch (PersistenceException pe) {
      throw new AlgoException(pe.getMessage());
    } catch (IOException ie) {
      throw new AlgoException(ie.getMessage());
    } finally {
      // Releases every temporary file, builder and object still registered, including those left
      // behind by early returns inside the try.
      tmpObjectManager.disposeAll();
    }
  }


  /**
   * Returns a translator whose per-file parameters use the estimated distance range for objects
   * that were estimated successfully. A result such as min 200 and max 800 yields " -q -p <mode>
   * 200 800". A failed estimate, an unknown object or a null list falls back to the default
   * parameters.
   */
  private DeNovoCommandLineImpl getUpdatedTranslator(DeNovoWithMappingParameters parms, List<DeNovoPairedReadEstimationResult> deNovoEstimatedPairedDistances) {
    return new DeNovoCommandLineImpl(getApplicationContext(), parms, execs) {
      @Override
      public String getPerFileParametersReference(ClcObject read) {
        if (deNovoEstimatedPairedDistances != null) {
          for (DeNovoPairedReadEstimationResult est : deNovoEstimatedPairedDistances) {
            if (est.getClcObject().equals(read)) {
              if (est.successEstimating()) {
                return " -q -p "
                    + PowerAssemblyAlgorithm.getPairedMode(read)
                    + " " + est.getMinDist()
                    + " " + est.getMaxDist();
              }
              // Only the first result matching the object is considered; a failed match stops the
              // search and falls back.
              break;
            }
          }
        }
        return super.getPerFileParametersReference(read);
      }
    };
  }

  /**
   * Appends nothing when there are no estimates. Otherwise it adds a header line and one indented
   * line per estimate, each ending with a line separator.
   */
  private void appendPairedReadEstimationComment(List<String> pairedReadEstimationComments, StringBuilder sb) {
    if (!pairedReadEstimationComments.isEmpty()) {
      sb.append(Platform.getLineSeparator());
      sb.append("Estimated paired distance range(s):");
      sb.append(Platform.getLineSeparator());
      for (String pairedComment : pairedReadEstimationComments) {
        sb.append("    ");
        sb.append(pairedComment);
        sb.append(Platform.getLineSeparator());
      }
    }
  }

  /**
   * Returns null for the sentinel map, so the report gets no scaffold provider. Otherwise it maps
   * a contig name to an iterator over only its scaffold-type features, or to null when the name
   * has no features.
   */
  private Mapper<String, Iterator<Feature>> getScaffoldFeaturesMapper(Map<String, List<Feature>> scaffoldFeatures) {
    if (scaffoldFeatures == NO_SCAFFOLD_FEATURES)
      return null;
    return new Mapper<String, Iterator<Feature>>() {
      @Override
      public Iterator<Feature> getMappingOf(String source) {
        List<Feature> features = scaffoldFeatures.get(source);
        return features != null ?
            IteratorTools.getFilteredIterator(features.iterator(), new Filter<Feature>() {
              @Override
              public boolean doesInclude(Feature object) {
                return object.getType().equals(SCAFFOLD);
              }
            })
            : null;
      }
    };
  }

  /**
   * Parses the GFF written by the assembler into features keyed by sequence name. Each feature of
   * the three known types gets a "note" annotation explaining it; other types are left as parsed.
   * A parse error becomes an AlgoException.
   */
  private Map<String, List<Feature>> readScaffoldFeatures(TemporaryFileManager scaffoldFeaturesFile, Activity activity) throws InterruptedException, AlgoException, IOException {
    if (scaffoldFeaturesFile == null)
      return NO_SCAFFOLD_FEATURES;
    try {
      Map<String, String> featureDescriptions = new HashMap<String, String>();
      featureDescriptions.put(SCAFFOLD, "Estimated region of a gap between two contigs based on paired reads");
      featureDescriptions.put(CONTIGS_JOINED, "A repeat or another ambiguous structure was solved using paired reads and two contigs could be joined into one");
      featureDescriptions.put(ALTERNATIVES_EXCLUDED, "An unknown graph structure could be excluded using paired reads and eventually lead to joining two contigs into one");

      Map<String, List<Feature>> features = readGFF(scaffoldFeaturesFile.file, activity);
      for (List<Feature> featureList : features.values()) {
        for (Feature f : featureList) {
          String desc = featureDescriptions.get(f.getType());
          if (desc != null)
            f.addAnnotation("note", desc);
        }
      }
      return features;
    } catch (ParseException e) {
      throw new AlgoException("Invalid internal gff format", e);
    }
  }

  /**
   * Keys the result by the chromosome names reported by the GFF import, which are later matched
   * against contig names.
   */
  private static Map<String, List<Feature>> readGFF(File file, Activity activity) throws IOException, ParseException, InterruptedException {
    Map<String, List<Feature>> result = new HashMap<String, List<Feature>>();
    GffTools.GffImportResult tmp = GffTools.getFeatures(file, activity);
    for (String s : tmp.getChromosomes()) {
      result.put(s, tmp.getFeatures(s));
    }

    return result;
  }

  /**
   * Builds one line per estimation result, formatted as "<object name>: <range>". For example, a
   * success with 250 and 1200 reads "reads: 250 to 1,200 bp". A failure shows the estimator's
   * description followed by the fallback note.
   */
  private List<String> readPairedReadEstimationComment(List<DeNovoPairedReadEstimationResult> estimationResults) throws InterruptedException, AlgoException {
    List<String> comments = new ArrayList<String>();
    for (DeNovoPairedReadEstimationResult estimation : estimationResults) {
      StringBuffer sb = new StringBuffer();
      sb.append(estimation.getClcObject().getName());
      sb.append(": ");
      if (estimation.successEstimating()) {
        sb.append(formatPairDistInterval(estimation.getMinDist(), estimation.getMaxDist()));
      } else {
        sb.append(estimation.getCommentDesc());
        sb.append(" Resorted to use specified distance.");
      }
      comments.add(sb.toString());
    }
    return comments;
  }

  /**
   * Uses grouping separators, so 1200 and 15000 become "1,200 to 15,000 bp".
   */
  private static String formatPairDistInterval(int n1, int n2) {
    return String.format("%,d to %,d bp", n1, n2);
  }

  /**
   * Rebuilds each group with estimated distance overrides. Each group needs at least one object,
   * because the first object seeds the new description. The new description reuses the group's
   * existing FASTA file manager, so no reads are rewritten. The remaining objects are merged in
   * one by one.
   */
  public static List<ReadFileDescription> overrideGroupedPairedReadDistances(List<ReadFileDescription> readGroups, PowerAssemblyCommandLine translater, List<DeNovoPairedReadEstimationResult> deNovoEstimatedPairedDistances) {
    List<ReadFileDescription> readFileDescriptions = new ArrayList<ReadFileDescription>();
    for (ReadFileDescription readGroup : readGroups) {
      List<ClcObject> reads = readGroup.getObjects();
      ReadFileDescription rfd = overrideReadGroupDistances(reads.get(0), translater, deNovoEstimatedPairedDistances);
      rfd.fastaFileManager = readGroup.fastaFileManager;

      for (int i = 1; i < reads.size(); i++) {
        ReadFileDescription tmpRFD = overrideReadGroupDistances(reads.get(i), translater, deNovoEstimatedPairedDistances);
        rfd.addClcObjectsOf(tmpRFD);
      }
      readFileDescriptions.add(rfd);
    }
    return readFileDescriptions;
  }

  /**
   * Matches the estimation result by object identity and uses the first match; without a match,
   * the override fields are left unset.
   */
  private static ReadFileDescription overrideReadGroupDistances(ClcObject reads, PowerAssemblyCommandLine translater, List<DeNovoPairedReadEstimationResult> deNovoEstimatedPairedDistances) {
    ReadFileDescription rfd = new ReadFileDescription(reads, translater);
    for (DeNovoPairedReadEstimationResult distEst : deNovoEstimatedPairedDistances) {
      if (distEst.getClcObject() == reads) {
        rfd.overrideMinDist = distEst.getMinDist();
        rfd.overrideMaxDist = distEst.getMaxDist();
        break;
      }
    }
    return rfd;
  }

  /**
   * The reduction note appears only when capping by the longest read lowered the word size. For
   * example, with auto size 20 and a longest read of 15, the used size is 15 and the note is
   * added; with a longest read of 30, the plain "Word size: 20" is returned.
   */
  private String wordSizeComment(DeNovoWithMappingParameters parms, long totalNucleotides, int longestSequence) {
    int usedWordSize = calcWordSize(parms, totalNucleotides, longestSequence);
    int wordSize = calcWordSize(parms, totalNucleotides, MAX_WORD_SIZE);
    if (usedWordSize < wordSize && usedWordSize == longestSequence) {
      return "Word size:  " + usedWordSize + " bp. The word size was reduced because it was longer than the longest sequences.";
    }

    return "Word size: " + usedWordSize;
  }

  private String bubbleSizeComment(DeNovoWithMappingParameters parms, int bubbleSize) {
    return "Bubble size: " + bubbleSize;
  }

  private static int calcWordSize(DeNovoWithMappingParameters parms, long totalNucleotides, int longestSequence) {
    return calcWordSize(parms.wordSizeAuto.get(), parms.wordSize.get(), totalNucleotides, longestSequence);
  }

  /**
   * The automatic size starts at 12 and grows by one while the remaining nucleotide count exceeds
   * 30,000 and the size is below 64, dividing the count by 3 each step. For example, 1,000,000 nt
   * goes to 333,333, then 111,111, then 37,037, then 12,345, giving 16. Both the automatic and the
   * manual size are then capped at the longest read length.
   */
  public static int calcWordSize(boolean wordSizeAuto, int wordSize, long totalNucleotides, int longestSequence) {
    int size;
    if (wordSizeAuto) {
      final long cmpSize = 30000;
      size = 12;
      while (cmpSize < totalNucleotides && size < MAX_WORD_SIZE) {
        size++;
        totalNucleotides /= 3;
      }
    } else {
      size = wordSize;
    }
    return MathTools.min(size, longestSequence);
  }

  /**
   * The manual setting wins. Otherwise, Sanger-only input gets the default, and any other input is
   * sized from the platform and the average read length.
   */
  static int getBubbleSize(DeNovoWithMappingParameters parms, int avgReadLength, List<ClcObject> inputReads) {
    if (!parms.bubbleSizeAuto.get()) {
      return parms.bubbleSize.get();
    }

    if (isOnlySangerReads(inputReads)) {
      return DEFAULT_BUBBLE_SIZE;
    }

    return getAutoBubbleSize(isPlatformKnown(inputReads), avgReadLength);
  }

  /**
   * Looks only at the first read of each non-empty sequence list; one list without trace data
   * makes the result false. Empty input, empty lists and objects that are not sequence lists all
   * count as Sanger.
   */
  private static boolean isOnlySangerReads(List<ClcObject> inputReads) {
    for (ClcObject inputObject : inputReads) {
      if (inputObject instanceof SequenceList sl) {
        if (sl.size() > 0) {
          BasicSequence firstRead = sl.asIoListofBasicSequences().get(0);
          if (TraceDataTools.hasTraceData(firstRead)) {
            continue;
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Lists whose first read has trace data are skipped. Any other sequence list, even an empty one,
   * counts if its read group's platform is in the automatic set. Objects that are not sequence
   * lists are ignored.
   */
  private static boolean isPlatformKnown(List<ClcObject> inputReads) {
    for (ClcObject inputObject : inputReads) {
      if (inputObject instanceof SequenceList sl) {
        if (sl.size() > 0) {
          BasicSequence firstRead = sl.asIoListofBasicSequences().get(0);
          if (TraceDataTools.hasTraceData(firstRead)) {
            continue;
          }
        }
        ReadGroup readGroup = sl.getReadGroup();
        if (readGroup != null) {
          if (AUTOMATIC_BUBBLE_SIZE_PLATFORMS.contains(readGroup.getPlatform())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /*
   * Up to 160 bp average read length the default bubble size is used unless the
   * platform is known; otherwise the average read length, capped at 5000.
   * */
  public static int getAutoBubbleSize(boolean canEstimate, int avgReadLength) {
    // For example, an unknown platform with a 100 bp average gives 50, with 300 bp gives 300, and
    // with 8,000 bp gives 5000. A known platform with 100 bp gives 100.
    if (canEstimate || avgReadLength > MIN_AVG_READ_LENGTH) {
      return Math.min(avgReadLength, 5000);
    }
    return DEFAULT_BUBBLE_SIZE;
  }

  private String doDeNovoAssembly(
      DeNovoRunDescription deNovoRunDescription,
      TemporaryFileManager contig,
      Activity pm,
      int wordSize, TemporaryFileManager scaffoldFeatures, int bubbleSize,
      TemporaryFileManager pairedReadEstimationFile
  ) throws InterruptedException, AlgoException {
    // A null description means every read file was empty after trimming.
    if (deNovoRunDescription == null) {
      return "No reads left to assemble after trimming.";
    }

    // The callback keeps isRunningNgsCell true while the external process runs. A last output line
    // signals failure: too-small overlaps and short contigs become messages, and anything else is
    // logged and thrown.
    String lastLine = deNovoRunDescription.doDeNovoAssembly(contig, pm, wordSize, scaffoldFeatures, bubbleSize, pairedReadEstimationFile, b -> isRunningNgsCell = b, true);
    if (lastLine != null) {
      if (lastLine.contains("No result found")) {
        return "Could not assemble any of the reads. Overlaps were too small compared to word size.";
      } else if (lastLine.equals(SHORT_CONTIGS)) {
        return SHORT_CONTIGS;
      } else {
        LOGGER.error("De Novo assembly failed: " + lastLine);
        throw new AlgoException("Error during de Novo assembly." + Platform.getLineSeparator()
            + "Error occured when running the executable, please check all data and retry."
            + Platform.getLineSeparator() + Platform.getLineSeparator() + "Detailed message: " + lastLine);
      }
    }
    return null;
  }

  /**
   * Receives each mapped cluster, or an empty contig, after mapping. It gives each one its final
   * contig name, attaches scaffold features, and builds the alignment and consensus according to
   * the conflict settings.
   */
  public static class AssemblySequenceClusterTarget extends DefaultAssemblySequenceClusterTarget {

    private final Map<String, List<Feature>> scaffoldFeatures;
    private final MessageHandler handler;
    private final String name;
    private final boolean updateMain;
    private final Activity clusterFinalization;
    private final ConflictResolutionMode conflictResolutionMode;
    private final boolean annotateConflicts;
    
    /**
     * Reads the conflict resolution mode and conflict annotation flag from the parameters and
     * delegates to the full constructor.
     */
    private AssemblySequenceClusterTarget(
        TemporaryObjectManager tmpObjectManager,
        boolean isDeNovo,
        Map<String, List<Feature>> scaffoldFeatures,
        MessageHandler handler,
        String name, boolean updateMain,
        Activity clusterFinalization,
        DeNovoWithMappingParameters params
    ) {
      this(tmpObjectManager, isDeNovo, scaffoldFeatures, handler, name, updateMain, clusterFinalization, params.getConflictResolutionMode(), params.conflictAnnotations.get());
    }

    public AssemblySequenceClusterTarget(
        TemporaryObjectManager tmpObjectManager,
        boolean isDeNovo,
        Map<String, List<Feature>> scaffoldFeatures,
        MessageHandler handler,
        String name, boolean updateMain,
        Activity clusterFinalization,
        ConflictResolutionMode conflictResolutionMode,
        boolean annotateConflicts
    ) {
      super(tmpObjectManager, isDeNovo);
      this.scaffoldFeatures = scaffoldFeatures;
      this.handler = handler;
      this.name = name;
      this.updateMain = updateMain;
      this.clusterFinalization = clusterFinalization;
      this.conflictResolutionMode = conflictResolutionMode;
      this.annotateConflicts = annotateConflicts;
    }



    @Override
    protected void finalize(AssemblySequenceCluster cluster, int index, int count) throws InterruptedException {
      if (index == 0) {
        handler.postStatus("Finalizing " + StringTools.getCountString(count, "mapping", PowerAssemblyAlgorithm.NF));
      }
      String clusterName = cluster.getMainSequence().getName();
      List<Feature> features = scaffoldFeatures.get(clusterName);
      if (features != null) {
        if (features.size() > 0) {
          cluster.startNoUndoBlock();
          cluster.getMainSequence().addFeatures(features);
          cluster.endNoUndoBlock();
        }
      }
      finishCluster(cluster, index, count);
      if (features != null) {
        if (features.size() > 0) {
          scaffoldFeatures.remove(clusterName);
          scaffoldFeatures.put(cluster.getMainSequence().getName(), features);
        }
      }
      clusterFinalization.setProgress((double) (index + 1) / count);
    }

    private void finishCluster(AssemblySequenceCluster cluster, int index, int count) throws InterruptedException {
      // A single mapping is named "<name>_contig"; otherwise contigs are numbered from index + 1,
      // and the mapping gets a "_mapping" suffix.
      final String contigName = count == 1 ? name + "_contig" : DeNovoTools.nameContig(name, index + 1);

      cluster.startNoUndoBlock();
      cluster.startEventBlock();

      cluster.getMainSequence().setName(contigName);
      cluster.setName(contigName + "_mapping");
      // When updating, matches are sorted, the main sequence is rebuilt under the conflict mode,
      // and conflicts are optionally annotated. Calling getGlobalAlignment afterwards makes the
      // alignment be built before the event block closes. Without updating, one call installs the
      // alignment and the consensus.
      if (updateMain) {
        cluster.addAnnotation("assembly_de_novo", null);
        cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, NullActivity.INSTANCE);
        SequenceClusterConflictTools.setConflictResolutionModeAnnotation(cluster, conflictResolutionMode);
        SequenceClusterConflictTools.updateMainSequence(cluster, conflictResolutionMode, NullActivity.INSTANCE);
        if (annotateConflicts) {
          SequenceClusterConflictTools.annotateConflicts(cluster, NullActivity.INSTANCE);
        }
        cluster.getGlobalAlignment();
      } else {
        cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, conflictResolutionMode, annotateConflicts, NullActivity.INSTANCE);
      }

      cluster.endEventBlock();
      cluster.endNoUndoBlock();

      // In debug mode, progress is logged every 100,000 mappings.
      if (ApplicationContext.DEBUGMODE) {
        if ((index + 1) % 100000 == 0) {
          LOGGER.debug("Finalized " + (index + 1) + " of " + count + " mappings");
        }
      }
    }

    @Override
    protected void finalizeEmpty(Sequence s, int index, int count) throws InterruptedException {
      if (index == 0) {
        handler.postStatus("Finalizing " + StringTools.getCountString(count, "mapping", PowerAssemblyAlgorithm.NF));
      }
      s.startNoUndoBlock();
      s.setName(DeNovoTools.nameContig(name, index + 1));
      s.endNoUndoBlock();
      clusterFinalization.setProgress((double) (index + 1) / count);
    }
  }


  public enum RunType {
    DE_NOVO, REFERENCE
  }

  /**
   * Builds the command line for one assembler or mapper run and owns the read and output files
   * named on it. The program path comes first, then the program parameters, then each file's
   * per-file parameters followed by its FASTA path. Optional -d and -o options are appended after
   * those.
   */
  public static class DeNovoRunDescription implements Cleanupable {

    private ArrayList<String> cmdLine = new ArrayList<String>();
    private List<ClcObject> reads;
    private final List<ReadFileDescription> readFiles;

    private TemporaryFileManager casFileManager;
    private boolean failed;

    private final RunType type;

    /**
     * The run type chooses the de novo or reference program path, its parameters and, in add, the
     * per-file parameter set. The first read description is added at once.
     */
    protected DeNovoRunDescription(ReadFileDescription rfd, RunType type) {
      this.type = type;
      StringTokenizer t = null;
      if (type == RunType.DE_NOVO) {
        cmdLine.add(rfd.programName_denovo.getAbsolutePath());
        t = new StringTokenizer(rfd.programParameters_denovo);
      } else {
        cmdLine.add(rfd.programName_reference.getAbsolutePath());
        t = new StringTokenizer(rfd.programParameters_reference);
      }
      while (t.hasMoreTokens()) {
        cmdLine.add(t.nextToken());
      }
      reads = new ArrayList<ClcObject>();
      readFiles = new ArrayList<ReadFileDescription>();

      failed = false;
      add(rfd);
    }

    @Override
    public void cleanup() {
      deleteReadFiles();
      deleteCasFile();
    }

    public void setFailed(boolean b) {
      failed = b;
    }

    /**
     * Per-file parameters are split on whitespace and placed before that file's short FASTA path,
     * so each file's options apply to the path that follows them.
     */
    public void add(ReadFileDescription rfd) {
      reads.addAll(rfd.objects);
      readFiles.add(rfd);
      StringTokenizer t = new StringTokenizer(type == RunType.DE_NOVO ? rfd.perFileParameters_denovo : rfd.perFileParameters_reference);
      while (t.hasMoreTokens()) {
        cmdLine.add(t.nextToken());
      }
      cmdLine.add(FileUtil.getShortPathName(rfd.fastaFileManager.file.getAbsolutePath()));
    }

    public boolean isFailed() {
      return failed;
    }

    public String[] getCmdLine() {
      return cmdLine.toArray(new String[0]);
    }

    /**
     * Inserts extra options right after the program path. For example, [prog, -x, in.fa] with [-w,
     * 20] becomes [prog, -w, 20, -x, in.fa].
     */
    public String[] getCmdLine(List<String> additionalProgramParameters) {
      List<String> tmp = new ArrayList<String>();
      tmp.add(cmdLine.get(0));
      tmp.addAll(additionalProgramParameters);
      tmp.addAll(cmdLine.subList(1, cmdLine.size()));
      return tmp.toArray(new String[0]);
    }

    /**
     * Appends the output option and keeps the file manager, so cleanup deletes the output file.
     */
    public void addCasFileManager(TemporaryFileManager file) {
      cmdLine.add("-o");
      cmdLine.add(FileUtil.getShortPathName(file.file.getAbsolutePath()));
      casFileManager = file;
    }

    /**
     * Has no effect for de novo runs; only reference runs get the -d option.
     */
    public void addReferenceFile(File refFile) {
      if (type == RunType.REFERENCE) {
        cmdLine.add("-d");
        cmdLine.add(FileUtil.getShortPathName(refFile.getAbsolutePath()));
      }
    }

    public void deleteReadFiles() {
      for (ReadFileDescription rfd : readFiles) {
        rfd.cleanup();
      }
    }

    public void deleteCasFile() {
      if (casFileManager != null) {
        casFileManager.cleanup();
      }
    }

    /**
     * Returns an empty list when no estimation was requested. Otherwise the results are tied to
     * read objects by the short path of each paired FASTA file. The number of results must equal
     * the number of paired files, or an AlgoException is thrown. Read, number and parse failures
     * are also wrapped in AlgoException.
     */
    public List<DeNovoPairedReadEstimationResult> readPairedReadEstimation(TemporaryFileManager pairedReadEstimationFile, Activity activity) throws InterruptedException, AlgoException {
      if (pairedReadEstimationFile == null) {
        return Collections.emptyList();
      }

      Map<String, List<ClcObject>> readGroups = new HashMap<String, List<ClcObject>>();
      for (ReadFileDescription rfd : readFiles) {
        if (!rfd.isPaired()) {
          continue;
        }
        File file = rfd.fastaFileManager.file;
        String filename = FileUtil.getShortPathName(file.getAbsolutePath());
        readGroups.put(filename, rfd.getObjects());
      }


      try {
        List<DeNovoPairedReadEstimationResult> estimationResults = DeNovoPairedReadEstimationResult.parseFile(pairedReadEstimationFile.file, readGroups);
        if (estimationResults.size() != readGroups.size()) {
          throw new AlgoException("Expected paired read estimation for " + readGroups.size() + " group(s) but got " + estimationResults.size());
        }
        return estimationResults;
      } catch (IOException e) {
        throw new AlgoException("Could not read file containing paired read estimation", e);
      } catch (NumberFormatException e) {
        throw new AlgoException("Invalid internal format for parsing paired read estimation", e);
      } catch (ParseException e) {
        throw new AlgoException("Invalid internal format for parsing paired read estimation", e);
      }
    }

    public String doDeNovoAssembly(
        TemporaryFileManager contig,
        Activity pm,
        int wordSize,
        TemporaryFileManager scaffoldFeatures,
        int bubbleSize,
        TemporaryFileManager pairedReadEstimationFile,
        Consumer<Boolean> setRunning,
        boolean log
    ) throws InterruptedException, AlgoException {
      try {
        // The contig FASTA is named as the -o output, so an empty file afterwards means no contig
        // passed the length filter.
        addCasFileManager(contig);
        List<String> extraParameters = CreateList.of(
            "-w", Integer.toString(wordSize),
            "-b", Integer.toString(bubbleSize)
        );
        if (scaffoldFeatures != null) {
          extraParameters.add("-f");
          extraParameters.add(FileUtil.getShortPathName(scaffoldFeatures.file.getAbsolutePath()));
        }
        if (pairedReadEstimationFile != null) {
          extraParameters.add("-e");
          extraParameters.add(FileUtil.getShortPathName(pairedReadEstimationFile.file.getAbsolutePath()));
        }
        setRunning.accept(true);
        // runCommand's last line is non-null on failure and is passed back to the caller for
        // interpretation.
        String lastLine = PowerAssemblyTools.runCommand(this.getCmdLine(extraParameters), pm, null, log);

        setRunning.accept(false);

        if (lastLine != null) {
          return lastLine;
        }

        if (contig.file.length() == 0) {
          return SHORT_CONTIGS;
        }

        return null;
      } catch (IOException e) {
        throw new AlgoException(e.getMessage(), e);
      }
    }

    /**
     * Requires that all non-empty read files share one program and parameter set; a second run
     * throws IllegalArgumentException. Null means every file was empty.
     */
    public static DeNovoRunDescription getDeNovoRunDescription(List<ReadFileDescription> inputReads) {
      List<DeNovoRunDescription> runs = DeNovoAlgorithm.groupReadsPerRunDeNovo(inputReads);
      if (runs.size() > 1) {
        throw new IllegalArgumentException("All reads must be assembled in one run.");
      }
      if (runs.isEmpty()) {
        return null;
      }
      return runs.get(0);
    }

    /**
     * Same steps as the instance method, applied to the given description; a null description
     * yields the trimming message.
     */
    public String doDeNovoAssembly(
        DeNovoAlgorithm.DeNovoRunDescription deNovoRunDescription,
        TemporaryFileManager contig,
        Activity pm,
        int wordSize,
        TemporaryFileManager scaffoldFeatures,
        int bubbleSize,
        TemporaryFileManager pairedReadEstimationFile,
        Consumer<Boolean> setRunning,
        boolean log
    ) throws InterruptedException, AlgoException {
      try {
        if (deNovoRunDescription == null) {
          return "No reads left to assemble after trimming.";
        }

        deNovoRunDescription.addCasFileManager(contig);
        List<String> extraParameters = CreateList.of(
            "-w", Integer.toString(wordSize),
            "-b", Integer.toString(bubbleSize)
        );
        if (scaffoldFeatures != null) {
          extraParameters.add("-f");
          extraParameters.add(FileUtil.getShortPathName(scaffoldFeatures.file.getAbsolutePath()));
        }
        if (pairedReadEstimationFile != null) {
          extraParameters.add("-e");
          extraParameters.add(FileUtil.getShortPathName(pairedReadEstimationFile.file.getAbsolutePath()));
        }
        setRunning.accept(true);
        String lastLine = PowerAssemblyTools.runCommand(deNovoRunDescription.getCmdLine(extraParameters), pm, null, log);

        setRunning.accept(false);

        if (lastLine != null) {
          return lastLine;
        }

        if (contig.file.length() == 0) {
          return SHORT_CONTIGS;
        }

        return null;
      } catch (IOException e) {
        throw new AlgoException(e.getMessage(), e);
      }
    }

    @Override
    public String toString() {
      return "RunDescription[" + cmdLine + ", " + reads + ", ]";
    }
  }

  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return new DeNovoWithMappingParameters(parameters);
  }

  /**
   * The maximum length is reset before each input, so each object is checked on its own. Any input
   * with a read over 500,000 bp, or with a long-read read group, adds a problem.
   */
  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    SingleInt max = new SingleInt(0);

    // Only the maximum is collected; the minimum slot is null.
    for (ClcObject o : getInputObjectsIteratorProvider()) {
      max.n = 0;
      SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, null, max, o);
      if (MAX_READ_LENGTH < max.n) {
        problems.put(String.format("Maximum read length allowed is %,d bp which is violated by input %s", MAX_READ_LENGTH, o.getName()));
      }
      if (o instanceof SequenceList sequenceList) {
        if (ReadGroupTools.hasLongReads(sequenceList.getReadGroup())) {
          problems.put(sequenceList.getReadGroup().getPlatform().getUserFriendlyPlatformName() + " long reads not supported. Use the Long Read Support plugin instead");
        }
      }
    }
  }

  /**
   * Checks that the chosen outputs fit the mapping mode and the un-mapped list setting. Using both
   * result channels stops further checks. createReport is then set to whether the report channel
   * is used.
   */
  public void alignParametersToChannelUse(Set<? extends
      ChannelDescription<?>> usedChannels, Target<String> problems) {
    if (usedChannels.contains(CONTIG_OUTPUT) && usedChannels.contains(ASSEMBLY_OUTPUT)) {
      problems.put("Only one type of assembly result can be output");
      return;
    }
    if (usedChannels.contains(CONTIG_OUTPUT) && usedChannels.contains(UNMAPPED_READS_OUTPUT)) {
      problems.put("Can't output un-mapped reads when contigs without mapping is output");
    }
    DeNovoWithMappingParameters p = new DeNovoWithMappingParameters(getParameters());
    if (usedChannels.contains(CONTIG_OUTPUT) && p.mapReads.get() != DeNovoWithMappingParameters.MappingMode.SIMPLE) {
      problems.put("Can't output contigs without mapping when simple contigs isn't chosen as parameter");
    }
    if (usedChannels.contains(ASSEMBLY_OUTPUT) && p.mapReads.get() == DeNovoWithMappingParameters.MappingMode.SIMPLE) {
      problems.put("Can't output contigs with mapping when simple contigs is chosen as parameter");
    }
    if (usedChannels.contains(UNMAPPED_READS_OUTPUT) && !p.createSequenceList.get()) {
      problems.put("Can't output un-mapped reads when the parameter for creating list of un-mapped reads is not chosen");
    }
    if (!usedChannels.contains(UNMAPPED_READS_OUTPUT) && p.createSequenceList.get()) {
      problems.put("The output for un-mapped reads must be assigned when the parameter for creating list of un-mapped reads is chosen");
    }
    if (usedChannels.contains(UNMAPPED_READS_OUTPUT) && p.mapReads.get() == DeNovoWithMappingParameters.MappingMode.SIMPLE) {
      problems.put("Can't output un-mapped reads when simple contigs is chosen as parameter");
    }
    p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  protected java.util.Set<String> getAlgoParamKeysToIgnore() {
    return Collections.emptySet();
  }

  @Override
  protected PowerAssemblyParameters getParmsInner() {
    return null;
  }

  /**
   * Only consecutive descriptions with the same de novo program and parameters share a run, and
   * files with empty FASTA output are skipped. For example, types A, A, B give two runs, which
   * getDeNovoRunDescription rejects.
   */
  private final static List<DeNovoRunDescription> groupReadsPerRunDeNovo(List<ReadFileDescription> readFileDescriptions) {
    List<DeNovoRunDescription> runs = new ArrayList<DeNovoRunDescription>();

    File currentProgram = null;
    String currentProgramParameters = null;
    DeNovoRunDescription currentRunDescription = null;

    for (int i = 0; i < readFileDescriptions.size(); i++) {
      ReadFileDescription rfd = readFileDescriptions.get(i);
      if (rfd.fastaFileManager.file.length() == 0) {
        continue;
      }
      if (rfd.programName_denovo.equals(currentProgram) && rfd.programParameters_denovo.equals(currentProgramParameters)) {
        if (currentRunDescription != null) {
          currentRunDescription.add(rfd);
        }
      } else {
        currentProgram = rfd.programName_denovo;
        currentProgramParameters = rfd.programParameters_denovo;
        currentRunDescription = new DeNovoRunDescription(rfd, RunType.DE_NOVO);
        runs.add(currentRunDescription);
      }
    }

    return runs;
  }

  @Override
  public RunDescription createRunDescription(boolean shortReads, TemporaryFileManager reads, PowerAssemblyCommandLine translater) {
    throw new UnsupportedOperationException("Not available in beta");
  }

  @Override
  protected String getNameSuffix() {
    return " assembly";
  }

  @Override
  protected String getReportNameSuffix() {
    return " assembly summary report";
  }

  /**
   * Only runs on Linux; failures of the shell call are logged and never stop the run.
   */
  static final void activateDebugOnLinux() {
    if (!Platform.isLinux()) {
      return;
    }
    try {
      PowerAssemblyTools.runCommand(new String[]{"bash", "-c", "ulimit", "-c", "unlimited"}, null, null);
    } catch (Exception e) {
      LOGGER.error("Problem activating debug on linux", e);
    }
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  /**
   * While running, the algorithm denies all permissions on any object and requests no notify, warn
   * or reserved permissions.
   */
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.ALL_PERMISSIONS;
  }

  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  /**
   * Text shown as the reason for the denied permissions, built from the algorithm name.
   */
  public String getReason() {
    return getName() + " is running.";
  }
}
