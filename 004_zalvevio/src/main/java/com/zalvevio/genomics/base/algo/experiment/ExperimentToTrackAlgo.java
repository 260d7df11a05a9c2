/*
 * Turns one experiment into expression-comparison tracks, with one feature for each kept row,
 * placed on that row's chromosome. checkParametersAndInput checks the input and parameters and
 * reports only the first problem it finds. calculate gets genome information from a track-based
 * experiment itself, or else from a reference genome plus chosen chromosome, start and end
 * columns. It then calls createTrack once for each matching statistical analysis when filtering is
 * on, or once with no analysis otherwise. createTrack fills one tracklet builder per chromosome,
 * applies the cutoffs to each row and annotates each feature with values from collectColumnValues.
 */
package com.zalvevio.genomics.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@NonExclusive(
   minThreads = 1,
   maxThreads = 1
)
public class ExperimentToTrackAlgo extends Algo {
   public static final String LEGACY_NAME = "Create Track from Experiment (legacy)";
   /**
    * Localization key that getName looks up, with LEGACY_NAME as the fallback; getName repeats
    * both as literals, so they must be changed together.
    */
   public static final String NAME_KEY = "experiment_to_track_name";
   /**
    * Same value that getClassKey returns as a literal.
    */
   public static final String CLASS_KEY = "experiment_to_track";
   /**
    * Same value that getVersion returns as a literal.
    */
   public static final double VERSION = 1.2D;
   public static long SERIAL_VERSION_UID = 8997053007232476811L;
   /**
    * Built in the static block with Multiplicity.ONE, so the channel takes a single Experiment.
    */
   public static final ChannelDescription<Experiment> EXPERIMENT_INPUT;
   /**
    * Receives the whole list of tracks that calculate builds, which holds one track for each
    * matching analysis.
    */
   public static final ChannelDescription<ExpressionComparisonTrack> TRACK_OUTPUT;
   /**
    * Per-sample columns copied onto features: EXPR_VAL, TOTAL_HITS_EXON and RPKM. A sample that
    * lacks one of them simply gets no annotation for it.
    */
   private static final List<SampleColumnEnum<?>> SAMPLE_COLUMNS_TO_EXPORT;
   private static final Logger LOGGER;

   /**
    * Registers the default input and output channels from the two channel descriptions; the
    * one-argument constructor passes a null localizable.
    */
   public ExperimentToTrackAlgo(ApplicationContext context, ClcLocalizable clcLocalizable) {
      super(context, clcLocalizable);
      this.addInputChannel(EXPERIMENT_INPUT.createDefaultInputChannel());
      this.addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
   }

   public ExperimentToTrackAlgo(ApplicationContext context) {
      this(context, (ClcLocalizable)null);
   }

   /**
    * Each call wraps the given AlgoParameters in a new interpreter; checkParametersAndInput,
    * calculate, createTrack's history entry and getInterpreter all go through it.
    */
   protected ExperimentToTrackParameters createParameters(AlgoParameters parameters) {
      return new ExperimentToTrackParameters(parameters);
   }

   /**
    * Each check returns right after its first warning, so later checks never run. For example, a
    * non-track experiment with REQUIRE_EXPERIMENT_INFO is rejected before any reference genome is
    * inspected.
    */
   @Override
   public void checkParametersAndInput(Target<String> warnings) {
      super.checkParametersAndInput(warnings);
      // Zero inputs and two or more inputs both fail here with the same message.
      if (this.getInputObjectsIteratorProvider().size() != 1) {
         warnings.put("Only one experiment can be used as input.");
      } else {
         Iterator<ClcObject> iterator = this.getInputObjectsIteratorProvider().iterator();
         if (iterator.hasNext()) {
            ClcObject clcObject = (ClcObject)iterator.next();
            if (!(clcObject instanceof Experiment)) {
               warnings.put("Only an experiment can be used as input.");
            } else {
               ExperimentToTrackParameters parameters = this.createParameters(this.getParameters());
               // Reference and column settings are checked only for experiments that are not
               // track-based, because calculate ignores them for track-based ones.
               if (!((Experiment)clcObject).isTrackBased()) {
                  if (((ExperimentToTrackParameters.GenomeInfoOption)parameters.genomeInfoKey.get()).equals(ExperimentToTrackParameters.GenomeInfoOption.REQUIRE_EXPERIMENT_INFO)) {
                     warnings.put("Genomic information was required in the experiment, but was not available.");
                     return;
                  }

                  ClcObject referenceObject = (ClcObject)parameters.reference.getClcObject(this.getApplicationContext());
                  // The single chosen object is only type-checked; the genome itself is built from
                  // the whole list of valid objects, as in calculate.
                  List<? extends ClcObject> validObjects = parameters.reference.getClcObjects(this.getApplicationContext());
                  if (referenceObject == null) {
                     warnings.put("Genomic information was neither available in the experiment, nor provided by the user.");
                     return;
                  }

                  if (!(referenceObject instanceof Track)) {
                     warnings.put("The chosen object (" + referenceObject.getName() + ") is not a reference genome.");
                     return;
                  }

                  // validate may return several messages; only the first one is shown as a
                  // warning.
                  Iterator errorIterator = TableRegionSource.validate((Experiment)clcObject, Genome.getReferenceGenome(validObjects), (String)parameters.chromosomeColumnTitle.get(), (String)parameters.regionStartColumnTitle.get(), (String)parameters.regionEndColumnTitle.get()).iterator();
                  if (errorIterator.hasNext()) {
                     String errorMessage = (String)errorIterator.next();
                     warnings.put(errorMessage);
                     return;
                  }
               }

               // Filtering requires at least one analysis of the chosen type, and every such
               // analysis must have both the fold-change column and the p-value column. If two
               // analyses match and only the second lacks the p-value column, the warning names
               // that second analysis.
               if ((Boolean)parameters.filterBasedOnStatsKey.get()) {
                  Experiment experiment = (Experiment)clcObject;
                  StatisticalAnalysisEnum analysisEnum = ((ExperimentToTrackParameters.AnalysisIdentifier)parameters.analysisIdentifyingEnum.get()).getStatisticalAnalysis();
                  StatisticalAnalysisColumnEnum<Double> foldChangeColumnEnum = ((ExperimentToTrackParameters.AnalysisIdentifier)parameters.analysisIdentifyingEnum.get()).getColumn();
                  StatisticalAnalysisColumnEnum<Double> pValueColumnEnum = ((ExperimentToTrackParameters.PValueIdentifier)parameters.pValueIdentifyingEnum.get()).getColumn();
                  Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> availableAnalysis = experiment.getAnalysisColumns();
                  // Uses the same selection rule as calculate, so the analyses checked here are
                  // exactly the ones that later become tracks.
                  List<AnalysisKey> analyses = new ArrayList();
                  Iterator keyIterator = availableAnalysis.keySet().iterator();

                  while(keyIterator.hasNext()) {
                     AnalysisKey analysisKey = (AnalysisKey)keyIterator.next();
                     if (analysisKey.getAnalysisEnum().equals(analysisEnum)) {
                        analyses.add(analysisKey);
                     }
                  }

                  if (analyses.isEmpty()) {
                     warnings.put("The Experiment does not contain the results of the statistical analysis '" + analysisEnum.getName() + "'.");
                     return;
                  }

                  keyIterator = analyses.iterator();

                  while(keyIterator.hasNext()) {
                     AnalysisKey analysisKey = (AnalysisKey)keyIterator.next();
                     Map<CustomColumnEnum<?>, Column<?>> columns = (Map)availableAnalysis.get(analysisKey);
                     if (!columns.containsKey(foldChangeColumnEnum)) {
                        warnings.put("The fold-change column '" + foldChangeColumnEnum.getName() + "' was not available for the statistical analysis '" + analysisKey.toString() + "'.");
                        return;
                     }

                     if (!columns.containsKey(pValueColumnEnum)) {
                        warnings.put("The specified p-value column '" + pValueColumnEnum.getName() + "' was not available for the statistical analysis '" + analysisKey.toString() + "'.");
                        return;
                     }
                  }
               }

            }
         }
      }
   }

   /**
    * Relies on checkParametersAndInput having passed: the first input is cast to Experiment
    * without a check, and the analysis columns are read without a lookup guard.
    */
   @Override
   public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
      Activity activity = this.getActivity();
      ExperimentToTrackParameters parameters = this.createParameters(this.getParameters());
      ClcObject clcObject = (ClcObject)this.getInputObjectsIterator().next();
      Experiment experiment = (Experiment)clcObject;
      boolean hasFilterBasedOnStats = (Boolean)parameters.filterBasedOnStatsKey.get();
      double pValueCutoff = (Double)parameters.pValueCutoff.get();
      double absFoldChangeCutoff = (Double)parameters.foldChangeCutoff.get();
      StatisticalAnalysisEnum analysisEnum = null;
      StatisticalAnalysisColumnEnum foldChangeColumn = null;
      StatisticalAnalysisColumnEnum pValueColumn = null;
      // These three values stay null when filtering is off; createTrack reads them only when
      // filtering is on.
      if (hasFilterBasedOnStats) {
         analysisEnum = ((ExperimentToTrackParameters.AnalysisIdentifier)parameters.analysisIdentifyingEnum.get()).getStatisticalAnalysis();
         foldChangeColumn = ((ExperimentToTrackParameters.AnalysisIdentifier)parameters.analysisIdentifyingEnum.get()).getColumn();
         pValueColumn = ((ExperimentToTrackParameters.PValueIdentifier)parameters.pValueIdentifyingEnum.get()).getColumn();
      }

      // With filtering off, analysisEnum is null and equals(null) is false, so the list stays
      // empty; it is read only on the filtering branch.
      Map analysis = experiment.getAnalysisColumns();
      List<AnalysisKey> analyses = new ArrayList();
      Iterator keyIterator = analysis.keySet().iterator();

      while(keyIterator.hasNext()) {
         AnalysisKey analysisKey = (AnalysisKey)keyIterator.next();
         if (analysisKey.getAnalysisEnum().equals(analysisEnum)) {
            analyses.add(analysisKey);
         }
      }

      ClcTableModel experimentModel = experiment.getTableModel();
      // True only for AUTOMATIC; for a non-track experiment any other option is treated as
      // requiring genome information from the experiment.
      boolean usingExperimentGenomeInfo = ((ExperimentToTrackParameters.GenomeInfoOption)parameters.genomeInfoKey.get()).equals(ExperimentToTrackParameters.GenomeInfoOption.AUTOMATIC);
      ExperimentGenomeInfo experimentGenomeInfo;
      Genome genome;
      // A track-based experiment supplies its own genome and regions, so the reference and
      // column-title parameters are not used.
      if (experiment.isTrackBased()) {
         experimentGenomeInfo = new ExperimentRegionSource(experiment);
         genome = experimentGenomeInfo.getGenome();
      } else {
         if (!usingExperimentGenomeInfo) {
            throw new IllegalStateException("Genome information was required in the experiment, but was not available!");
         }

         ClcObject referenceObject = (ClcObject)parameters.reference.getClcObject(this.getApplicationContext());
         List<? extends ClcObject> validObjects = parameters.reference.getClcObjects(this.getApplicationContext());
         if (!(referenceObject instanceof Track)) {
            throw new AlgoException("The chosen object (" + referenceObject.getName() + ") is not a reference genome.");
         }

         // TableRegionSource.create maps each table row to a chromosome and region through the
         // three user-chosen column titles, resolved against this genome.
         genome = Genome.getReferenceGenome(validObjects);
         experimentGenomeInfo = TableRegionSource.create(experiment, genome, (String)parameters.chromosomeColumnTitle.get(), (String)parameters.regionStartColumnTitle.get(), (String)parameters.regionEndColumnTitle.get());
      }

      // Row indexes are shared across the table model, the region source and every column
      // iterator, so a row number means the same entry everywhere.
      int numRows = experimentModel.getRowCount();
      List<ExpressionComparisonTrack> tracks = new ArrayList();
      // One track is made per matching analysis. For instance, an experiment named E with matching
      // analyses A and B yields tracks E_A and E_B.
      if (hasFilterBasedOnStats) {
         Iterator analysisIterator = analyses.iterator();

         while(analysisIterator.hasNext()) {
            AnalysisKey analysisKey = (AnalysisKey)analysisIterator.next();
            LOGGER.info("Producing track for " + analysisKey.toString());
            ExpressionComparisonTrack track = this.createTrack(handler, activity, parameters, clcObject, experiment, hasFilterBasedOnStats, pValueCutoff, absFoldChangeCutoff, foldChangeColumn, pValueColumn, analysis, experimentGenomeInfo, genome, numRows, analysisKey);
            tracks.add(track);
         }
      } else {
         LOGGER.info("Producing nonfiltered track");
         // Passing a null key is allowed because createTrack reads analysisKey only when filtering
         // is on.
         ExpressionComparisonTrack track = this.createTrack(handler, activity, parameters, clcObject, experiment, hasFilterBasedOnStats, pValueCutoff, absFoldChangeCutoff, foldChangeColumn, pValueColumn, analysis, experimentGenomeInfo, genome, numRows, (AnalysisKey)null);
         tracks.add(track);
      }

      // Tracks are posted to the output channel and to the handler before progress is marked
      // complete.
      this.postToChannel(TRACK_OUTPUT, tracks);
      handler.postOutputObjects(tracks, this);
      activity.setProgress(1.0D);
   }

   /**
    * Progress plan: 0.05 after the builders are set up, a child activity covering 0.9 for the row
    * loop, then 0.95 before the tracklets are finished; calculate sets 1.0 at the end.
    */
   private ExpressionComparisonTrack createTrack(OutputHandler handler, Activity activity, ExperimentToTrackParameters parameters, ClcObject clcObject, Experiment experiment, boolean hasFilterBasedOnStats, double pValueCutoff, double absFoldChangeCutoff, StatisticalAnalysisColumnEnum<Double> foldChangeColumn, StatisticalAnalysisColumnEnum<Double> pValueColumn, Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> allAnalysisColumns, ExperimentGenomeInfo experimentGenomeInfo, Genome genome, int numRows, AnalysisKey analysisKey) throws InterruptedException {
      MovableObjectIterator<Double> foldChangeIterator = null;
      MovableObjectIterator<Double> pValueIterator = null;
      // A movable iterator is fetched for the fold-change column and for the p-value column of
      // this analysis; each row is then read with moveTo followed by next.
      if (hasFilterBasedOnStats) {
         Map<CustomColumnEnum<?>, Column<?>> analysisColumns = (Map)allAnalysisColumns.get(analysisKey);
         foldChangeIterator = ((Column)analysisColumns.get(foldChangeColumn)).getMovableObjectIterator();
         pValueIterator = ((Column)analysisColumns.get(pValueColumn)).getMovableObjectIterator();
      }

      String trackName = clcObject.getName();
      // The analysis name is appended only for filtered tracks; the unfiltered track keeps the
      // experiment's name.
      if (hasFilterBasedOnStats) {
         trackName = trackName + "_" + analysisKey.getName();
      }

      ExpressionComparisonTrackBuilder trackBuilder = ClcFactoryManager.getInstance().getClcTrackFactory().createExpressionComparisonTrackBuilder(trackName, genome, ExpressionComparisonTrack.ExpressionType.OTHER);
      activity.checkStop();
      Map<Chromosome, FeatureTrackletBuilder> trackletBuilders = new HashMap();
      int numFeatures = 0;

      // One builder per genome chromosome. A row's chromosome must be one of these for the per-row
      // map lookup to find a builder.
      for(Chromosome chromosome : genome.getChromosomes()) {
         trackletBuilders.put(chromosome, FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chromosome));
      }

      activity.setProgress(0.05D);
      activity.checkStop();
      // Row progress reported on this child covers 0.9 of the parent activity's range.
      Activity trackConstruction = activity.getChildActivity(0.9D);

      // With a fold-change cutoff of 2.0 and a p-value cutoff of 0.05, a row with fold change -3.1
      // and p-value 0.01 is kept, while a row with fold change 1.5 is dropped whatever its
      // p-value.
      for(int row = 0; row < numRows; ++row) {
         boolean include = true;
         if (hasFilterBasedOnStats) {
            // Each iterator is repositioned to the row before it is read, so reads never depend on
            // where the previous row left it.
            foldChangeIterator.moveTo(row);
            double foldChange = (Double)foldChangeIterator.next();
            pValueIterator.moveTo(row);
            double pValue = (Double)pValueIterator.next();

            // A row is kept only if it passes both the fold-change and the p-value cutoff
            include = hasFilterBasedOnStats && Math.abs(foldChange) >= absFoldChangeCutoff && pValue <= pValueCutoff;
         }

         if (include) {
            FeatureTrackletBuilder builder = (FeatureTrackletBuilder)trackletBuilders.get(experimentGenomeInfo.getChromosome(row));
            // The feature takes the row's chromosome name and region from the genome info and gets
            // the fixed type "Expression Comparison".
            Feature feature = new Feature(experimentGenomeInfo.getChromosomeName(row), experimentGenomeInfo.getRegion(row), "Expression Comparison");
            // Annotations cover every analysis, annotation, group and exported sample column for
            // this row, whether or not filtering is on.
            feature.addAnnotations(collectColumnValues(row, experiment, SAMPLE_COLUMNS_TO_EXPORT));
            builder.add(feature);
            ++numFeatures;
         }

         // Reports progress as a fraction; after 250 of 1000 rows the child stands at 0.25.
         trackConstruction.setProgress(row + 1, numRows);
      }

      trackConstruction.setProgress(1.0D);
      activity.setProgress(0.95D);

      // Every genome chromosome gets a finished tracklet, including chromosomes that received no
      // feature, and they are added in the genome's chromosome order.
      for(Chromosome chromosome : genome.getChromosomes()) {
         trackBuilder.add(((FeatureTrackletBuilder)trackletBuilders.get(chromosome)).finish());
      }

      // finish produces the track before cleanup releases the builder; the history entry is
      // attached to the finished track.
      ExpressionComparisonTrack track = trackBuilder.finish();
      trackBuilder.cleanup();
      track.addHistory(createHistoryEntry(track, this, parameters));
      // With 1000 rows and 240 kept, the message reads "Added 240 features to track … Filtered:
      // 760".
      handler.postMessage("Added " + numFeatures + " features to track " + track.getName() + ". Filtered: " + (numRows - numFeatures), this);
      return track;
   }

   /**
    * Builds the annotations for one row in a fixed order: analysis columns as "analysis - column",
    * annotation columns by their own name, group columns as "group - column", then sample columns
    * as "group - sample - column". Each call fetches new iterators, so the work repeats for every
    * kept row.
    */
   private static List<ClcKeyValue> collectColumnValues(int index, Experiment experiment, List<SampleColumnEnum<?>> sampleColumnsToExport) {
      List<ClcKeyValue> keyValuePairs = new ArrayList();
      Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> analysisColumns = experiment.getAnalysisColumns();
      Iterator analysisKeyIterator = analysisColumns.keySet().iterator();

      while(analysisKeyIterator.hasNext()) {
         AnalysisKey analysisKey = (AnalysisKey)analysisKeyIterator.next();
         Map<CustomColumnEnum<?>, Column<?>> columns = (Map)analysisColumns.get(analysisKey);
         Iterator columnIterator = columns.keySet().iterator();

         while(columnIterator.hasNext()) {
            CustomColumnEnum<?> analysisColumnEnum = (CustomColumnEnum)columnIterator.next();
            String columnName = analysisKey.getName() + " - " + analysisColumnEnum.getName();
            MovableObjectIterator<?> iterator = columns.get(analysisColumnEnum).getMovableObjectIterator();
            // Positions the column's iterator at the requested row; next then returns that row's
            // value.
            iterator.moveTo(index);
            Object value = iterator.next();
            keyValuePairs.add(new ClcKeyValue(columnName, value));
         }
      }

      Map<AnnotationColumnEnum, Column<String>> annotationColumns = experiment.getAnnotationColumns();
      Iterator annotationIterator = annotationColumns.keySet().iterator();

      while(annotationIterator.hasNext()) {
         AnnotationColumnEnum annotationColumnEnum = (AnnotationColumnEnum)annotationIterator.next();
         String columnName = annotationColumnEnum.getName();
         MovableObjectIterator<?> iterator = annotationColumns.get(annotationColumnEnum).getMovableObjectIterator();
         iterator.moveTo(index);
         // Annotation columns are typed Column<String>, so the value is cast to String.
         String value = (String)iterator.next();
         keyValuePairs.add(new ClcKeyValue(columnName, value));
      }

      List<ExperimentalFactor> factors = experiment.getFactors();
      Iterator factorIterator = factors.iterator();

      while(factorIterator.hasNext()) {
         ExperimentalFactor factor = (ExperimentalFactor)factorIterator.next();
         Iterator groupIterator = factor.getGroups().iterator();

         while(groupIterator.hasNext()) {
            ExperimentalGroup expGroup = (ExperimentalGroup)groupIterator.next();
            Map<GroupColumnEnum<?>, Column<?>> groupColumns = expGroup.getGroupColumns();
            Iterator groupColumnIterator = groupColumns.keySet().iterator();

            while(groupColumnIterator.hasNext()) {
               GroupColumnEnum groupColumnEnum = (GroupColumnEnum)groupColumnIterator.next();
               String columnName = expGroup.getName() + " - " + groupColumnEnum.getName();
               MovableObjectIterator<?> iterator = groupColumns.get(groupColumnEnum).getMovableObjectIterator();
               iterator.moveTo(index);
               Object value = iterator.next();
               keyValuePairs.add(new ClcKeyValue(columnName, value));
            }
         }
      }

      // A second pass over the same factors and groups, this time visiting their samples, so all
      // group columns come before any sample columns in the result.
      factorIterator = experiment.getFactors().iterator();

      while(factorIterator.hasNext()) {
         ExperimentalFactor factor = (ExperimentalFactor)factorIterator.next();
         Iterator groupIterator = factor.getGroups().iterator();

         while(groupIterator.hasNext()) {
            ExperimentalGroup expGroup = (ExperimentalGroup)groupIterator.next();
            Iterator sampleIterator = expGroup.getSamples().iterator();

            while(sampleIterator.hasNext()) {
               ExperimentalSample expSample = (ExperimentalSample)sampleIterator.next();
               Map<SampleColumnEnum<?>, Column<?>> sampleColumns = expSample.getSampleColumns();
               // Walks the fixed export list rather than each sample's own columns, so only those
               // three kinds are exported and any the sample lacks are skipped.
               Iterator sampleColumnIterator = SAMPLE_COLUMNS_TO_EXPORT.iterator();

               while(sampleColumnIterator.hasNext()) {
                  SampleColumnEnum<?> sampleColumnEnum = (SampleColumnEnum)sampleColumnIterator.next();
                  if (sampleColumns.keySet().contains(sampleColumnEnum)) {
                     String columnName = expGroup.getName() + " - " + expSample.getName() + " - " + sampleColumnEnum.getName();
                     MovableObjectIterator<?> iterator = sampleColumns.get(sampleColumnEnum).getMovableObjectIterator();
                     iterator.moveTo(index);
                     Object value = iterator.next();
                     keyValuePairs.add(new ClcKeyValue(columnName, value));
                  }
               }
            }
         }
      }

      return keyValuePairs;
   }

   @Override
   public String getName() {
      // Falls back to the legacy name when the key has no localized string.
      return this.getString("experiment_to_track_name", "Create Track from Experiment (legacy)");
   }

   @Override
   public String getClassKey() {
      return "experiment_to_track";
   }

   @Override
   public double getVersion() {
      return 1.2D;
   }

   /**
    * Reads the first input again from the algorithm to decide how the history is worded. A
    * non-track experiment records the reference and column parameters; a track-based one records
    * only a note.
    */
   public static HistoryEntry createHistoryEntry(ClcObject output, Algo algo, ExperimentToTrackParameters algoParameters) {
      HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(output, algo);
      Experiment inputExperiment = (Experiment)algo.getInputObjectsIterator().next();
      if (!inputExperiment.isTrackBased()) {
         algoParameters.enrichHistoryEntry(historyEntry);
      } else {
         historyEntry.addParameterEntry("The experiment was track-based.");
      }

      return historyEntry;
   }

   @Override
   protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
      // The same parameter wrapper that the checks and the calculation use doubles as the
      // interpreter.
      return this.createParameters(params);
   }

   static {
      // Channel descriptions and the exported sample column list are set up once, when the class
      // is loaded.
      EXPERIMENT_INPUT = new ChannelDescription("Experiment", "Experiment", Experiment.class, "input-experiment-to-track", Multiplicity.ONE);
      TRACK_OUTPUT = new ChannelDescription("Output Track", "Expression Comparison Track", ExpressionComparisonTrack.class, "output-experiment-to-track");
      SAMPLE_COLUMNS_TO_EXPORT = new ArrayList();
      SAMPLE_COLUMNS_TO_EXPORT.add(SampleColumnEnum.EXPR_VAL);
      SAMPLE_COLUMNS_TO_EXPORT.add(SampleColumnEnum.TOTAL_HITS_EXON);
      SAMPLE_COLUMNS_TO_EXPORT.add(SampleColumnEnum.RPKM);
      LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExperimentToTrackAlgo");
   }
}
