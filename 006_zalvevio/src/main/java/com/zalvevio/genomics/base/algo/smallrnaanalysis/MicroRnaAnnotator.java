/*
 * Maps a small RNA sample's sequences against a species-filtered miRBase reference and any custom
 * databases. It then turns the resulting matches into a mature-grouped sample, a reference-grouped
 * sample, a list of unmapped reads and a report section. mapAndAnnotate drives each step: it
 * builds a sequence list, prepares a ReferenceManager, and runs the external short-read mapper in
 * rounds that allow one more mismatch each time. It then feeds the sorted matches to three
 * annotators and builds the output samples from their annotated results. Every intermediate object
 * is registered with a TemporaryObjectManager so it is disposed on success or failure; the
 * returned objects are deregistered just before returning. Progress is split into child activities
 * with fixed fractions, and the phases check for cancellation as they start and end.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerReferenceAssemblyParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyAlgorithm;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyTools;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasIteratorProvider;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseSequenceInterpreter;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseTools;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.Group;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaAnnotateCasBuilder;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaAnnotateCasBuilderImpl;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaAnnotationConsumer;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Keeps only two pieces of per-instance state: the suspendable flag and a number formatter. The
 * application context is used for custom-database lookup, history entries, report building and the
 * mapper command line.
 */
public class MicroRnaAnnotator {
    /**
     * Thrown as an AlgoWarningException when the species subselection of miRBase is empty, which
     * stops the run before any reference preparation or mapping.
     */
    public static final String NO_MIR_BASE_REFERENCES = "No miRBase entries found for the selected species";
    public static final String NO_MATCHES_TO_REFERENCES = "No sequences matched to reference";
    /**
     * Posted through the message callback rather than thrown: when even the longest small RNA is
     * under 15 nucleotides, mapping is skipped and an empty match list carries the pipeline on.
     */
    public static final String ALL_SMALL_RNAS_TOO_SHORT = "All small RNAs were too short (less than 15nucleotides) to perform mapping";
    public static final String SEPARATOR = "//";
    /**
     * Group type labels; prepareMatureGroups passes the same literal text when it builds the 5'
     * and 3' mature groups.
     */
    public static final String GROUP_TYPE_MATURE_5P = "Mature 5'";
    public static final String GROUP_TYPE_MATURE_3P = "Mature 3'";
    private static final int MAX_ALIGNMENTS = 100;
    /**
     * Formats the counts in progress messages; each annotator instance has its own, since
     * NumberFormat instances are not thread-safe.
     */
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    /**
     * Set to false just before each external mapper run in mapSequencesToReference and back to
     * true after that run returns.
     */
    private boolean isSuspendable = true;
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceListFactory SEQUENCE_LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();
    private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
    private static final ExperimentFactory EXPERIMENT_FACTORY = ExperimentFactory.getInstance();
    /**
     * Fractions of the parent activity for the five phases of mapAndAnnotate; they sum to 1.0
     * (0.05 + 0.05 + 0.1 + 0.1 + 0.7), and mapAndAnnotate passes the same values as literals.
     */
    private static final double CREATE_SEQLIST_RELATIVE_PROGRESS = 0.05d;
    private static final double PREPARE_REFERENCE_RELATIVE_PROGRESS = 0.05d;
    private static final double MAP_TO_REFERENCE_RELATIVE_PROGRESS = 0.1d;
    private static final double PROCESS_MAPPING_RELATIVE_PROGRESS = 0.1d;
    private static final double ANNOTATE_SAMPLES_RELATIVE_PROGRESS = 0.7d;
    private final ApplicationContext applicationContext;

    public MicroRnaAnnotator(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns false only while an external mapper round is running inside mapSequencesToReference.
     */
    public boolean isSuspendable() {
        return this.isSuspendable;
    }

    private void setSuspendable(boolean suspendable) {
        this.isSuspendable = suspendable;
    }

    /**
     * Runs the whole pipeline and returns the mature sample, reference sample, unmapped reads and
     * report section, which the caller then owns. Throws AlgoWarningException if no miRBase
     * entries remain for the selected species, and wraps IOException in AlgoException. On every
     * exit it disposes whatever is still registered with the temporary object manager.
     */
    public MicroRnaAnnotatorResults mapAndAnnotate(SmallRnaSample sample, Activity activity, AlgoParameters parameters, Consumer<String> messagePoster) throws AlgoException, InterruptedException {
        // Owns every intermediate object. The finally block disposes whatever is still registered,
        // so the order of the register, dispose and deregister calls below decides which objects
        // survive.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            QuantifySmallRnaParameters params = new QuantifySmallRnaParameters(parameters);
            Activity createSeqListActivity = startChildActivity(activity, "Collecting small RNAs", 0.05d);
            // Wraps the sample's small RNAs in a sequence list so mapSequencesToReference can
            // write them to a FASTA file and size its per-read flag array from them.
            SequenceList smallRnas = SEQUENCE_LIST_FACTORY.createSequenceListWith(null, sample.getSmallRnas());
            tom.registerClcObject(smallRnas);
            endChildActivity(createSeqListActivity);
            // Restricts miRBase to the selected species; the result is registered before the
            // emptiness check so it is still disposed when the warning is thrown.
            SequenceList miRBaseReferences = prepareMirBase(params);
            tom.registerClcObject(miRBaseReferences);
            List<ClcObject> references = new ArrayList<>();
            references.add(miRBaseReferences);
            if (miRBaseReferences.size() == 0) {
                throw new AlgoWarningException(NO_MIR_BASE_REFERENCES);
            }
            // Custom databases come back with deduplicated names and are registered right away,
            // because they are also passed to the reference manager, the mapper and the report.
            List<ClcObject> customDatabases = params.getCustomDatabaseWithDeduplicatedNames(this.applicationContext);
            tom.registerClcObjects(customDatabases);
            references.addAll(customDatabases);
            String prepareRefMsg = "Preparing " + StringTools.getCountString(miRBaseReferences.size(), "reference source", this.numberFormat);
            Activity prepareRefActivity = startChildActivity(activity, prepareRefMsg, 0.05d);
            ReferenceManager referenceManager = prepareReferenceManager(prepareRefActivity, params, miRBaseReferences, customDatabases);
            endChildActivity(prepareRefActivity);
            String mapSeqMsg = "Mapping " + StringTools.getCountString(smallRnas.size(), "small RNAs to references", this.numberFormat);
            Activity mapSeqActivity = startChildActivity(activity, mapSeqMsg, 0.1d);
            IoList<SmallRnaMatch> matches = null;
            // Worked case: if the longest small RNA has 14 nucleotides, the message is posted and
            // an empty DefaultIoList replaces the mapper output. Every later phase still runs, so
            // the samples are built with no matches.
            if (smallRnas.getStatistics().getMaxSequenceLength() < 15) {
                messagePoster.accept(ALL_SMALL_RNAS_TOO_SHORT);
                matches = new DefaultIoList<>();
            } else {
                matches = mapSequencesToReference(smallRnas, references, mapSeqActivity, tom, params, referenceManager);
                if (matches.isEmpty()) {
                    messagePoster.accept(NO_MATCHES_TO_REFERENCES);
                }
            }
            // The matches are registered so they are released even if a later step fails. The
            // small RNA list is disposed here because nothing after mapping reads it.
            tom.registerCleanupable(matches);
            tom.disposeClcObject(smallRnas);
            endChildActivity(mapSeqActivity);
            String processMappingsMsg = "Processing " + StringTools.getCountString(matches.size(), "small RNA mapping", this.numberFormat);
            Activity processMappingsActivity = startChildActivity(activity, processMappingsMsg, 0.1d);
            // The report builder collects parameters, sample, miRBase and custom-source
            // information now. The annotators receive it next, and its section is created only
            // after all samples are built.
            DefaultSmallRnaAnnotationReportBuilder annotationReportBuilder = new DefaultSmallRnaAnnotationReportBuilder(this.applicationContext);
            tom.registerCleanupable(annotationReportBuilder);
            annotationReportBuilder.setParameters(parameters);
            annotationReportBuilder.registerSample(sample);
            annotationReportBuilder.registerMiRBase(miRBaseReferences, params.selectedSpeciesKey.getAll());
            annotationReportBuilder.registerOtherSources(customDatabases);
            // Builds the three annotators and sorts the matches by match index. The matches,
            // report builder and annotators are disposed only after the samples and the report
            // section have been produced.
            Annotators annotators = prepareAnnotators(processMappingsActivity, referenceManager, matches, annotationReportBuilder);
            tom.registerCleanupable(annotators);
            endChildActivity(processMappingsActivity);
            // The 0.7 annotation fraction is split into child fractions that sum to 1.0: 0.45 for
            // scanning the sample, 0.25 for extracting unmapped reads, and 0.15 each for the
            // mature and reference samples.
            Activity annotateSampleActivity = startChildActivity(activity, "Annotating samples", 0.7d);
            double annotateSampleRelativeProgress = 0.45d;
            annotateSample(sample, annotators, annotateSampleActivity.getChildActivity(0.45d));
            double getUnmappedReadsRelativeProgress = 0.25d;
            SmallRnaAnnotator smallRnaAnnotator = annotators.getSmallRnaAnnotator();
            // Unmapped reads come from the general annotator only, after annotateSample has
            // finished all three annotators.
            NucleotideSequenceList unmappedReads = getUnmappedReadsFromSmallRnaAnnotator(smallRnaAnnotator, tom, annotateSampleActivity.getChildActivity(0.25d));
            tom.registerClcObject(unmappedReads);
            double createFullAnnotatedMatureSampleRelativeProgress = 0.15d;
            SmallRnaSampleAnnotator matureAnnotator = annotators.getMatureSmallRnaAnnotator();
            List<String> speciesList = params.selectedSpeciesKey.getAll();
            SmallRnaMatureSample matureSample = createFullAnnotatedMatureSample(matureAnnotator, referenceManager, speciesList, tom, annotateSampleActivity.getChildActivity(0.15d));
            tom.registerClcObject(matureSample);
            double createFullAnnotatedReferenceSampleRelativeProgress = 0.15d;
            SmallRnaSampleAnnotator referenceAnnotator = annotators.getReferenceSmallRnaAnnotator();
            SmallRnaReferenceSample referenceSample = createFullAnnotatedReferenceSample(referenceAnnotator, customDatabases, speciesList, tom, annotateSampleActivity.getChildActivity(0.15d));
            tom.registerClcObject(referenceSample);
            // The report section must be created before the report builder is disposed two lines
            // below.
            ReportCompositeElement mapAndAnnotateSection = annotationReportBuilder.createReportSection();
            // Intermediates are disposed explicitly, then the three result samples are
            // deregistered so the disposeAll in finally leaves them intact for the caller.
            tom.disposeCleanupable(matches);
            tom.disposeCleanupable(annotationReportBuilder);
            tom.disposeCleanupable(annotators);
            tom.disposeClcObject(miRBaseReferences);
            tom.disposeClcObjects(customDatabases);
            tom.deregisterClcObject(matureSample);
            tom.deregisterClcObject(referenceSample);
            tom.deregisterClcObject(unmappedReads);
            return new MicroRnaAnnotatorResults(matureSample, referenceSample, unmappedReads, mapAndAnnotateSection);
        } catch (IOException e) {
            throw new AlgoException(e);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Checks for cancellation before claiming a fraction of the parent, then names the child
     * activity. If the parent was stopped, InterruptedException is thrown and no child is created.
     */
    private static Activity startChildActivity(Activity parent, String name, double fraction) throws InterruptedException {
        parent.checkStop();
        Activity result = parent.getChildActivity(fraction);
        result.setCurrentActivity(name);
        return result;
    }

    /**
     * Checks for cancellation, then marks the child complete. Its whole fraction then counts
     * toward the parent, even if the child's own steps reported less.
     */
    private static void endChildActivity(Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setProgress(1.0d);
    }

    /**
     * Keeps only the rows whose SMALL_RNA_RESOURCE value is not one of the selected species. For
     * example, with species {A} and resources [A, db1, A, db2], rows {1, 3} are kept. The TreeSet
     * keeps the selected row indices ascending and unique for createSubsample.
     */
    private SmallRnaReferenceSample removeMirBaseReferences(SmallRnaReferenceSample referenceSample, List<String> speciesList) throws InterruptedException, AlgoException {
        Set<String> species = new HashSet<>(speciesList);
        SortedSet<Integer> selectedRows = new TreeSet<>();
        int i = 0;
        // The resource column is read into an array in row order, so the counter i is the row
        // index passed to createSubsample.
        String[] resource = (String[]) referenceSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_RESOURCE).toArray(new String[0]);
        for (String s : resource) {
            if (!species.contains(s)) {
                selectedRows.add(Integer.valueOf(i));
            }
            i++;
        }
        // Passes NullActivity, so building the subsample reports no progress and cannot be stopped
        // through the caller's activity.
        SmallRnaReferenceSample subSample = (SmallRnaReferenceSample) referenceSample.createSubsample(selectedRows, true, NullActivity.INSTANCE);
        return subSample;
    }

    /**
     * Takes the reference annotator's sample, removes the rows tied to the selected species, then
     * appends custom-database references that had no matches. Each intermediate is registered as
     * soon as it exists, so a failure in a later step still disposes it.
     */
    private SmallRnaReferenceSample createFullAnnotatedReferenceSample(SmallRnaSampleAnnotator referenceAnnotator, List<ClcObject> customDatabases, List<String> speciesList, TemporaryObjectManager tom, Activity activity) throws InterruptedException, AlgoException {
        SmallRnaReferenceSample annotatedReference = (SmallRnaReferenceSample) referenceAnnotator.getAnnotatedSample();
        tom.registerClcObject(annotatedReference);
        SmallRnaReferenceSample nonMirBaseReferenceSample = removeMirBaseReferences(annotatedReference, speciesList);
        tom.registerClcObject(nonMirBaseReferenceSample);
        tom.disposeClcObject(annotatedReference);
        SmallRnaReferenceSample nonMirBaseWithUnmatchedReferenceSample = addUnmatchedCustomDatabaseReferences(nonMirBaseReferenceSample, customDatabases, activity);
        // Identity comparison: addUnmatchedCustomDatabaseReferences returns its input unchanged
        // when every custom database is empty. In that case the subsample is the result and must
        // be deregistered, not disposed.
        if (nonMirBaseWithUnmatchedReferenceSample == nonMirBaseReferenceSample) {
            tom.deregisterClcObject(nonMirBaseReferenceSample);
        } else {
            tom.disposeClcObject(nonMirBaseReferenceSample);
        }
        return nonMirBaseWithUnmatchedReferenceSample;
    }

    /**
     * The grouped sample from the mature annotator is only an input. The returned sample is newly
     * built by addUnmatchedMirBaseReferences, so the input can be disposed afterwards.
     */
    private SmallRnaMatureSample createFullAnnotatedMatureSample(SmallRnaSampleAnnotator matureAnnotator, ReferenceManager referenceManager, List<String> speciesList, TemporaryObjectManager tom, Activity activity) throws InterruptedException, AlgoException {
        SmallRnaGroupedSample annotatedSample = matureAnnotator.getAnnotatedSample();
        tom.registerClcObject(annotatedSample);
        SmallRnaMatureSample withUnmatchedReferencesSample = addUnmatchedMirBaseReferences(annotatedSample, referenceManager, speciesList, activity);
        tom.disposeClcObject(annotatedSample);
        return withUnmatchedReferencesSample;
    }

    /**
     * Builds a mature sample with one row per distinct mature sequence found in the selected
     * species' miRBase entries, ordered by the mature sequence string. Mature keys that appear as
     * probe IDs in the annotated sample take their four counts and a cluster from that row. All
     * other keys get an empty cluster and no counts, so unmatched references still appear.
     */
    private SmallRnaMatureSample addUnmatchedMirBaseReferences(SmallRnaGroupedSample annotatedSample, ReferenceManager referenceManager, List<String> speciesList, Activity activity) throws InterruptedException, AlgoException {
        SequenceList mirBase = referenceManager.getMirBase();
        Map<String, SmallRnaMatureSampleBuilder.MatureGroup> matureToGroup = prepareMatureGroups(mirBase, speciesList);
        // Each column is read fully into an array indexed by row, so the row found through
        // probeIdsList indexes the count arrays and getRowObject.
        String[] probeIds = (String[]) annotatedSample.getSampleColumn(SampleColumnEnum.PROBE_ID).toArray(new String[0]);
        Integer[] matureCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_MATURE).toArray(new Integer[0]);
        Integer[] matureExactCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_MATURE_EXACT).toArray(new Integer[0]);
        Integer[] matureUniqueCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_MATURE_UNIQUE).toArray(new Integer[0]);
        Integer[] matureUniqueExactCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_MATURE_UNIQUE_EXACT).toArray(new Integer[0]);
        // Sorting the keys fixes the row order of the new sample independently of HashMap
        // iteration order, e.g. keys [UGA, ACG] become rows ACG then UGA.
        List<String> matureGroupList = new ArrayList<>(matureToGroup.keySet());
        Collections.sort(matureGroupList);
        // Each lookup in probeIdsList is a linear scan, and indexOf returns the first row with
        // that probe ID.
        List<String> probeIdsList = Arrays.asList(probeIds);
        SmallRnaMatureSampleBuilder builder = EXPERIMENT_FACTORY.createSmallRnaMatureSampleBuilder(true, ExpressionView.View.SMALL_RNA_MATURE);
        for (int i = 0; i < matureGroupList.size(); i++) {
            String matureKey = matureGroupList.get(i);
            SmallRnaMatureSampleBuilder.MatureGroup group = matureToGroup.get(matureKey);
            // The cluster's main sequence is built from the padded form the ReferenceManager
            // returns for this mature key, not from the bare key.
            String paddedMatureKey = referenceManager.getPaddedReference(matureKey);
            AssemblySequenceCluster cluster = null;
            if (probeIdsList.contains(matureKey)) {
                int row = probeIdsList.indexOf(matureKey);
                group.addCount(SmallRnaMatureSampleBuilder.MatureCount.MATURE, matureCounts[row]);
                group.addCount(SmallRnaMatureSampleBuilder.MatureCount.EXACT_MATURE, matureExactCounts[row]);
                group.addCount(SmallRnaMatureSampleBuilder.MatureCount.UNIQUE_MATURE, matureUniqueCounts[row]);
                group.addCount(SmallRnaMatureSampleBuilder.MatureCount.UNIQUE_EXACT_MATURE, matureUniqueExactCounts[row]);
                // The cluster for a matched row is taken from the annotated sample's row object
                // through createObject.
                cluster = (AssemblySequenceCluster) ((AssemblySequenceCluster) annotatedSample.getRowObject(row)).createObject();
            } else {
                // A fresh cluster for an unmatched reference is marked as having weighted matches
                // and gets a history entry. Both changes happen inside a no-undo block.
                cluster = SEQUENCE_CLUSTER_FACTORY.createSequenceCluster();
                cluster.startNoUndoBlock();
                MatchWeightAnnotation.setMatchesHaveWeights(cluster, true);
                cluster.addHistory(new HistoryEntry("Empty cluster created from unmatched references", this.applicationContext));
                cluster.endNoUndoBlock();
            }
            cluster.setName(group.name);
            setNewSequenceOnCluster((Group<?>) group, paddedMatureKey, cluster);
            builder.addRow(matureKey, group, cluster);
        }
        // The sample is finished first, then the activity is marked complete.
        SmallRnaMatureSample clonedSample = (SmallRnaMatureSample) builder.finish(activity);
        endChildActivity(activity);
        return clonedSample;
    }

    /**
     * If every custom database is empty, the input sample is returned as is. This includes an
     * empty list, since allMatch on an empty stream is true. Otherwise it builds a new sample with
     * one row per sequence of each custom database, in database order. Rows of the input whose
     * names are not in any custom database are not carried over.
     */
    private SmallRnaReferenceSample addUnmatchedCustomDatabaseReferences(SmallRnaReferenceSample annotatedSample, List<ClcObject> customDatabases, Activity activity) throws InterruptedException {
        boolean customDatabasesAreAllEmpty = customDatabases.stream().allMatch(o -> {
            return ((SequenceList) o).size() == 0;
        });
        if (customDatabasesAreAllEmpty) {
            return annotatedSample;
        }
        Integer[] matureCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_REFERENCE_MATURE).toArray(new Integer[0]);
        Integer[] matureExactCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_REFERENCE_EXACT_MATURE).toArray(new Integer[0]);
        Integer[] matureUniqueCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_REFERENCE_UNIQUE_MATURE).toArray(new Integer[0]);
        Integer[] matureUniqueExactCounts = (Integer[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE).toArray(new Integer[0]);
        String[] smallRnaNames = (String[]) annotatedSample.getSampleColumn(SampleColumnEnum.SMALL_RNA_NAME).toArray(new String[0]);
        List<String> smallRnaNamesList = Arrays.asList(smallRnaNames);
        SmallRnaReferenceSampleBuilder builder = EXPERIMENT_FACTORY.createSmallRnaReferenceSampleBuilder(true);
        for (ClcObject c : customDatabases) {
            SequenceList sequenceList = (SequenceList) c;
            MovableSequenceIterator moveableSequenceIterator = sequenceList.getSequenceIterator();
            while (moveableSequenceIterator.hasNext()) {
                Sequence referenceSequence = moveableSequenceIterator.next();
                String smallRnaName = referenceSequence.getName();
                // Each row's group pairs the sequence name with the name of the database list it
                // came from.
                SmallRnaReferenceSampleBuilder.ReferenceGroup group = new SmallRnaReferenceSampleBuilder.ReferenceGroup(smallRnaName, sequenceList.getName());
                AssemblySequenceCluster cluster = null;
                // Rows are matched by sequence name, and indexOf picks the first row with that
                // name. If two databases hold the same name, both rows draw counts and a cluster
                // from that same row.
                if (smallRnaNamesList.contains(smallRnaName)) {
                    int row = smallRnaNamesList.indexOf(smallRnaName);
                    group.addCount(SmallRnaReferenceSampleBuilder.ReferenceCount.MATURE, matureCounts[row]);
                    group.addCount(SmallRnaReferenceSampleBuilder.ReferenceCount.EXACT_MATURE, matureExactCounts[row]);
                    group.addCount(SmallRnaReferenceSampleBuilder.ReferenceCount.UNIQUE_MATURE, matureUniqueCounts[row]);
                    group.addCount(SmallRnaReferenceSampleBuilder.ReferenceCount.UNIQUE_EXACT_MATURE, matureUniqueExactCounts[row]);
                    // The TOTAL count is set to the same value as the MATURE count for the row.
                    group.addCount(SmallRnaReferenceSampleBuilder.ReferenceCount.TOTAL, matureCounts[row]);
                    cluster = (AssemblySequenceCluster) ((AssemblySequenceCluster) annotatedSample.getRowObject(row)).createObject();
                } else {
                    cluster = SEQUENCE_CLUSTER_FACTORY.createSequenceCluster();
                    cluster.startNoUndoBlock();
                    MatchWeightAnnotation.setMatchesHaveWeights(cluster, true);
                    cluster.addHistory(new HistoryEntry("Empty cluster created from unmatched references", this.applicationContext));
                    cluster.endNoUndoBlock();
                }
                cluster.setName(smallRnaName);
                // The cluster's main sequence is a new object created from the reference sequence,
                // so the database's own sequence is not attached to the cluster.
                Sequence clonedReferenceSequence = (Sequence) referenceSequence.createObject();
                setNewSequenceOnCluster(clonedReferenceSequence, cluster);
                builder.addRow(smallRnaName, group, cluster);
            }
        }
        endChildActivity(activity);
        return (SmallRnaReferenceSample) builder.finish(activity);
    }

    /**
     * Replaces the cluster's main sequence. The usage calls on the previous sequence are skipped
     * when there was none, as on a freshly created cluster.
     */
    private void setNewSequenceOnCluster(Sequence sequence, AssemblySequenceCluster cluster) {
        Sequence oldSequence = cluster.getMainSequence();
        cluster.setMainSequence(sequence);
        if (oldSequence != null) {
            oldSequence.increaseUsage();
            oldSequence.decreaseUsage();
        }
    }

    /**
     * Creates a DNA-type sequence named after the group, with the padded mature string as its
     * residues, and sets it as the cluster's main sequence.
     */
    private void setNewSequenceOnCluster(Group<?> group, String paddedMatureKey, AssemblySequenceCluster cluster) {
        setNewSequenceOnCluster(SEQUENCE_FACTORY.createSequence(group.name, paddedMatureKey, AlphabetTools.DNATYPE), cluster);
    }

    /**
     * Extracts every 5' and 3' mature sequence from the selected species' miRBase entries. Each
     * distinct mature string becomes one group, which lists every species and miRNA name that
     * carries it. The maps are keyed by the mature string itself, so identical mature sequences
     * from different precursors or species merge into one group.
     */
    private Map<String, SmallRnaMatureSampleBuilder.MatureGroup> prepareMatureGroups(SequenceList mirBase, List<String> speciesList) throws AlgoException {
        Map<String, Map<String, Collection<String>>> mature3pMap = new HashMap<>();
        Map<String, Map<String, Collection<String>>> mature5pMap = new HashMap<>();
        Map<String, List<String>> mature3pToAccessions = new HashMap<>();
        Map<String, List<String>> mature5pToAccessions = new HashMap<>();
        MovableSequenceIterator iterator = mirBase.getSequenceIterator();
        while (iterator.hasNext()) {
            BasicSequence sequence = iterator.next();
            // The accession is optional; only present accessions are recorded, so a group's
            // accession list can be shorter than its name list or empty.
            Optional<String> accession = MirBaseTools.getAccession(sequence);
            MirBaseSequenceInterpreter seqInterpreter = new MirBaseSequenceInterpreter(sequence);
            MirBaseSequenceInterpreter.MirnaFeature for5p = seqInterpreter.get5p();
            if (for5p != null) {
                addMatureToMap(mature5pMap, mature5pToAccessions, sequence, seqInterpreter, accession, for5p);
            }
            MirBaseSequenceInterpreter.MirnaFeature for3p = seqInterpreter.get3p();
            if (for3p != null) {
                addMatureToMap(mature3pMap, mature3pToAccessions, sequence, seqInterpreter, accession, for3p);
            }
        }
        Map<String, MatureGroupBuilder> matureToGroupBuilder = new HashMap<>();
        // The 5' entries are added first, so a mature string seen both as 5' and 3' gets one
        // builder typed "Mature 5'" with the 5' accession list. Its 3' species and names are then
        // added to that same builder.
        addMapEntriesToCollection(matureToGroupBuilder, speciesList, mature5pMap, mature5pToAccessions, "Mature 5'");
        addMapEntriesToCollection(matureToGroupBuilder, speciesList, mature3pMap, mature3pToAccessions, "Mature 3'");
        Map<String, SmallRnaMatureSampleBuilder.MatureGroup> matureToGroup = new HashMap<>();
        // Each builder is finished into an immutable group; iteration order does not matter here
        // because the caller sorts the keys.
        for (Map.Entry<String, MatureGroupBuilder> matureAndGroupBuilder : matureToGroupBuilder.entrySet()) {
            String mature = matureAndGroupBuilder.getKey();
            MatureGroupBuilder groupBuilder = matureAndGroupBuilder.getValue();
            SmallRnaMatureSampleBuilder.MatureGroup group = groupBuilder.finish();
            matureToGroup.put(mature, group);
        }
        return matureToGroup;
    }

    /**
     * Merges one arm's map into the shared builder map. A builder is created only for a mature
     * string not seen before, using this call's type and accession list; existing builders keep
     * theirs. Every species/name pair is then added to the builder.
     */
    private void addMapEntriesToCollection(Map<String, MatureGroupBuilder> matureToGroupBuilder, List<String> speciesList, Map<String, Map<String, Collection<String>>> matureToSpeciesToNames, Map<String, List<String>> matureToAccessions, String type) throws AlgoException {
        for (Map.Entry<String, Map<String, Collection<String>>> entry : matureToSpeciesToNames.entrySet()) {
            String matureSequence = entry.getKey();
            List<String> accessions = matureToAccessions.get(matureSequence);
            MatureGroupBuilder groupBuilder = matureToGroupBuilder.get(matureSequence);
            if (groupBuilder == null) {
                groupBuilder = new MatureGroupBuilder(speciesList, type, accessions);
                matureToGroupBuilder.put(matureSequence, groupBuilder);
            }
            Map<String, Collection<String>> speciesToNames = entry.getValue();
            for (Map.Entry<String, Collection<String>> speciesAndNames : speciesToNames.entrySet()) {
                String species = speciesAndNames.getKey();
                Collection<String> names = speciesAndNames.getValue();
                for (String mirnaName : names) {
                    groupBuilder.addSpeciesAndMirna(species, mirnaName);
                }
            }
        }
    }

    /**
     * Adds one precursor's mature arm to the two maps. For example, two precursors of the same
     * species with identical 5' mature sequence give one mature key whose species entry lists both
     * names. Names and accessions are kept in ArrayLists, so repeated values are kept as separate
     * entries.
     */
    private void addMatureToMap(Map<String, Map<String, Collection<String>>> matureToSpeciesToNames, Map<String, List<String>> matureToAccessions, BasicSequence sequence, MirBaseSequenceInterpreter seqInterpreter, Optional<String> accession, MirBaseSequenceInterpreter.MirnaFeature mirnaFeature) {
        Region region = mirnaFeature.getRegion();
        // The mature string is the precursor's symbols over the feature region, converted with the
        // precursor's alphabet, so it is what later lookups and the padded-reference call use as
        // key.
        String mature = AlphabetTools.convertToString(sequence.getSymbols(region), sequence.getAlphabet());
        Map<String, Collection<String>> speciesToNames = matureToSpeciesToNames.get(mature);
        if (speciesToNames == null) {
            speciesToNames = new HashMap<>();
            matureToSpeciesToNames.put(mature, speciesToNames);
        }
        String species = seqInterpreter.getSpecies();
        Collection<String> names = speciesToNames.get(species);
        if (names == null) {
            names = new ArrayList<>();
            speciesToNames.put(species, names);
        }
        String name = mirnaFeature.getMirnaSequenceName();
        names.add(name);
        List<String> accessions = matureToAccessions.get(mature);
        if (accessions == null) {
            accessions = new ArrayList<>();
            matureToAccessions.put(mature, accessions);
        }
        accession.ifPresent(accessions::add);
    }

    /**
     * Creates the general annotator and the mature and reference groupers over the same matches,
     * status object, report builder and read count distributor. It then sorts the matches by match
     * index.
     */
    private Annotators prepareAnnotators(Activity activity, ReferenceManager referenceManager, IoList<SmallRnaMatch> matches, SmallRnaAnnotationReportBuilder annotationReportBuilder) throws InterruptedException {
        SmallRnaAnnotationStatus status = new SmallRnaAnnotationStatus();
        // A Random seeded with 0 produces the same number sequence on every run, so for the same
        // input and call order the distributor makes the same choices.
        ReadCountDistributor rcd = new RandomReadCountDistributor(new Random(0));
        double smallRnaAnnotatorRelativeProgress = 0.4d;
        double groupingRelativeProgress = 0.4d;
        SmallRnaAnnotator smallRnaAnnotator = new SmallRnaAnnotator(rcd, matches, referenceManager, status, annotationReportBuilder, false, true, this.applicationContext, activity.getChildActivity(0.4d));
        // Groupers are read at index 0 and 1 as mature and reference, so this relies on
        // createGroupers returning them in the order of this list.
        List<Grouping> groupings = List.of(Grouping.MATURE, Grouping.REFERENCE);
        List<SmallRnaGrouper> groupedAnnotators = GroupingStrategy.createGroupers(groupings, rcd, matches, referenceManager, status, annotationReportBuilder, this.applicationContext, activity.getChildActivity(0.4d));
        SmallRnaGrouper matureSmallRnaAnnotator = groupedAnnotators.get(0);
        SmallRnaGrouper referenceSmallRnaAnnotator = groupedAnnotators.get(1);
        Annotators annotators = new Annotators(smallRnaAnnotator, matureSmallRnaAnnotator, referenceSmallRnaAnnotator);
        // The sort gets what remains of the activity: 1.0 - (0.4 + 0.4), about 0.2.
        double sortingRelativeProgress = 1.0d - (smallRnaAnnotatorRelativeProgress + groupingRelativeProgress);
        matches.sort(SmallRnaMatch.MATCH_INDEX_COMPARATOR, activity.getChildActivity(sortingRelativeProgress));
        return annotators;
    }

    /**
     * Writes the references and the reads to temporary FASTA files once, then runs the mapper up
     * to limit + 1 times, where round r allows r mismatches. A boolean flag per small RNA and a
     * single annotation consumer are shared by every round's CAS builder. Progress is split 0.2
     * for references, 0.2 for reads and 0.6 for the rounds.
     */
    IoList<SmallRnaMatch> mapSequencesToReference(SequenceList uniqueSmallRnas, List<ClcObject> references, Activity activity, TemporaryObjectManager tom, QuantifySmallRnaParameters params, ReferenceManager referenceManager) throws AlgoException, InterruptedException, IOException {
        FileUtil.TemporaryFileManager referencesFileManager = PowerAssemblyTools.writeFastaFile(references, activity.getChildActivity(0.2d));
        tom.registerCleanupable(referencesFileManager);
        FileUtil.TemporaryFileManager readsFileManager = PowerAssemblyTools.writeFastaFile(CreateList.of(uniqueSmallRnas), activity.getChildActivity(0.2d));
        tom.registerCleanupable(readsFileManager);
        SmallRnaAnnotationConsumer annotationConsumer = new SmallRnaAnnotationConsumer();
        tom.registerCleanupable(annotationConsumer);
        // One flag per small RNA, sized from the list written to the reads file.
        IoArray.Session.Boolean alreadyMapped = IoArrayFactory.createBooleanArray(uniqueSmallRnas.size()).createSession();
        IoArray.Boolean alreadyMappedArray = alreadyMapped.getIoArray();
        tom.registerCleanupable(alreadyMappedArray);
        // The mismatch limit sets the number of rounds, e.g. a limit of 2 gives rounds 0, 1 and 2.
        int limit = ((Integer) params.maxMismatchKey.get()).intValue();
        Activity mappingActivity = activity.getChildActivity(0.6d);
        int mapped = 0;
        // Map in rounds, allowing one more mismatch per round, while unmapped small RNAs remain
        for (int round = 0; round <= limit; round++) {
            // A round is skipped once the running mapped total reaches the number of small RNAs.
            // For example, with 1000 small RNAs and 1000 mapped by the end of round 1, round 2
            // does not start.
            long counts = uniqueSmallRnas.size() - mapped;
            if (0 < counts) {
                String roundMsg = "Round " + (round + 1) + ": allowing " + StringTools.getCountString(round, "mismatch", this.numberFormat) + ", mapping " + StringTools.getCountString(counts, "small RNA", this.numberFormat);
                // Each round claims an equal share of the mapping activity, e.g. 1/3 each when the
                // limit is 2.
                Activity roundActivity = startChildActivity(mappingActivity, roundMsg, 1.0d / (limit + 1));
                SmallRnaAnnotateCasBuilder casBuilder = getCasBuilder(uniqueSmallRnas, alreadyMapped, referenceManager, annotationConsumer, round, tom);
                PowerAssemblyParameters powerAssemblyParms = getPowerAssemblyParameters(round);
                setSuspendable(false);
                runShortMapper(readsFileManager, referencesFileManager, powerAssemblyParms, casBuilder, roundActivity, this.applicationContext);
                setSuspendable(true);
                // The builder reports how many small RNAs it mapped in this round, and that number
                // is added to the running total checked at the top of the loop.
                mapped += casBuilder.getMappedCount();
                endChildActivity(roundActivity);
            }
        }
        // The flag array and both FASTA files are released once all rounds are done. The consumer
        // is then deregistered rather than disposed, because finish has produced the match list
        // that is returned to the caller.
        tom.disposeCleanupable(alreadyMappedArray);
        tom.disposeCleanupable(readsFileManager);
        tom.disposeCleanupable(referencesFileManager);
        IoList<SmallRnaMatch> matches = annotationConsumer.finish();
        tom.deregisterCleanupable(annotationConsumer);
        return matches;
    }

    /**
     * Half the activity goes to loading miRBase into the builder and half to creating the manager.
     * Extension and truncation limits are set only when length-based isomiRs are allowed, and
     * custom databases are added only when there are any.
     */
    ReferenceManager prepareReferenceManager(Activity activity, QuantifySmallRnaParameters params, SequenceList miRBaseReferences, List<ClcObject> customDatabases) throws InterruptedException {
        ReferenceManagerBuilder builder = new ReferenceManagerBuilder();
        builder.setMirBase(miRBaseReferences, activity.getChildActivity(0.5d));
        builder.setSpecies(params.selectedSpeciesKey.getAll());
        if (((Boolean) params.allowLengthBasedIsomir.get()).booleanValue()) {
            builder.setSuperSequence(((Integer) params.leftExtensionKey.get()).intValue(), ((Integer) params.rightExtensionKey.get()).intValue());
            builder.setSubSequence(((Integer) params.leftTruncationKey.get()).intValue(), ((Integer) params.rightTruncationKey.get()).intValue());
        }
        if (!customDatabases.isEmpty()) {
            builder.setOtherSource(customDatabases);
        }
        ReferenceManager referenceManager = builder.create(activity.getChildActivity(0.5d));
        return referenceManager;
    }

    /**
     * Runs one mapper round against a temporary CAS file and reads the CAS output into the
     * builder. A round succeeds only when runCommand returns no last line and the CAS file is
     * non-empty; anything else becomes an AlgoException. IOException and PersistenceException are
     * rethrown as AlgoException with their messages, and the CAS file is deleted in every case.
     */
    private void runShortMapper(FileUtil.TemporaryFileManager reads, FileUtil.TemporaryFileManager reference, PowerAssemblyParameters parameters, CasBuilder builder, Activity activity, ApplicationContext context) throws AlgoException, InterruptedException {
        PowerAssemblyCommandLine translater = new ShortReadMapperCommandLine(context, parameters);
        PowerAssemblyAlgorithm.RunDescription run = createRunDescription(reads, translater);
        try {
            FileUtil.TemporaryFileManager casFile = new FileUtil.TemporaryFileManager("clc", ".cas");
            run.addCasFileManager(casFile);
            run.addReferenceFile(reference.file);
            // The round's activity is split 0.6 for the external command and 0.4 for reading the
            // CAS file.
            Activity runActivity = activity.getChildActivity(0.6d);
            runActivity.checkStop();
            String[] cmd = run.getCmdLine();
            String lastLine = PowerAssemblyTools.runCommand(cmd, runActivity, null);
            if (lastLine == null && casFile.file.length() != 0) {
                runActivity.checkStop();
                Activity readingCas = activity.getChildActivity(0.4d);
                CasReader.readCas(builder, casFile.file, readingCas);
                return;
            }
            // The mapper's last output line, when there is one, is appended to the error message.
            throw new AlgoException("Error during read mapping." + Platform.getLineSeparator() + "Please check all data and retry." + (lastLine != null ? lastLine : ""));
        } catch (IOException ioe) {
            throw new AlgoException(ioe.getMessage());
        } catch (PersistenceException e) {
            throw new AlgoException(e.getMessage());
        } finally {
            run.deleteCasFile();
        }
    }

    /**
     * Describes one reference mapping run over the reads FASTA file, with the command line built
     * from the given mapper parameters.
     */
    private static PowerAssemblyAlgorithm.RunDescription createRunDescription(FileUtil.TemporaryFileManager reads, PowerAssemblyCommandLine translater) {
        PowerAssemblyAlgorithm.ReadFileDescription rfd = new PowerAssemblyAlgorithm.ReadFileDescription(true, reads, translater);
        return new ShortReadMapperRunDescription(rfd, PowerAssemblyAlgorithm.RunType.REFERENCE);
    }

    /**
     * Adds no behaviour; it passes its arguments to the RunDescription constructor.
     */
    private static class ShortReadMapperRunDescription extends PowerAssemblyAlgorithm.RunDescription {
        protected ShortReadMapperRunDescription(PowerAssemblyAlgorithm.ReadFileDescription rfd, PowerAssemblyAlgorithm.RunType type) {
            super(rfd, type);
        }
    }

    /**
     * Resolves the miRBase object from the parameters and keeps only the entries for the selected
     * species.
     */
    private SequenceList prepareMirBase(QuantifySmallRnaParameters params) {
        SequenceList miRBaseFull = (SequenceList) params.mirBaseKey.getClcObject(this.applicationContext);
        return MirBaseTools.getSubSelection(miRBaseFull, params.selectedSpeciesKey.getAll());
    }

    /**
     * Builds mapper parameters for one round: mismatch cost 1, ungapped global alignment,
     * strand-specific, at most 100 alignments, with double matches ignored. The score offset of 5
     * is set from round 1 onward, and the short limit is twice the round's mismatch count. For
     * example, round 0 gives limit 0 and no offset, and round 2 gives limit 4 and offset 5.
     */
    private PowerReferenceAssemblyParameters getPowerAssemblyParameters(int mismatch) {
        PowerReferenceAssemblyParameters assemblyParm = PowerReferenceAssemblyParameters.createDefault();
        assemblyParm.setShortMismatchCost(1);
        assemblyParm.setShortUngappedAlignment(true);
        assemblyParm.setMaxAlignment(100);
        assemblyParm.setShortAlignmentMode(PowerAssemblyParameters.AlignmentMode.ALIGNMENT_GLOBAL);
        assemblyParm.setStrandSpecific(true);
        if (1 <= mismatch) {
            assemblyParm.setShortScoreOffset(5);
        }
        int limit = mismatch * 2;
        assemblyParm.setShortLimit(limit);
        assemblyParm.setDoubleMatch(PowerAssemblyParameters.DoubleMatches.DOUBLE_MATCH_IGNORE);
        return assemblyParm;
    }

    /**
     * Every file info gets a new iterator over the same reads list, so each CAS read is paired
     * with the small RNAs in list order. The ReferenceManager passed in by the caller acts as the
     * match scorer for the builder.
     */
    private SmallRnaAnnotateCasBuilder getCasBuilder(SequenceList reads, IoArray.Session.Boolean alreadyMapped, SmallRnaMatchScorer scorer, SmallRnaAnnotationConsumer consumer, int mismatches, TemporaryObjectManager tom) {
        CasIteratorProvider<BasicSequence> readIteratorProvider = new CasIteratorProvider<BasicSequence>() {
            @Override
            public Iterator<BasicSequence> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
                return new PowerAssemblyTools.ReadIterator(CreateList.of(reads));
            }
        };
        return new SmallRnaAnnotateCasBuilderImpl(readIteratorProvider, alreadyMapped, scorer, consumer, mismatches, tom);
    }

    /**
     * Runs the three annotators over the sample in three passes: setup, a row scan, then finish.
     * The fractions sum to 1.0: setInput and startAnnotatingSample take 0.1/3 each per annotator
     * (0.2 in total), the scan 0.4, and finishing 0.4/3 per annotator.
     */
    private void annotateSample(SmallRnaSample sample, Annotators annotators, Activity activity) throws InterruptedException {
        for (SmallRnaSampleAnnotator annotator : annotators) {
            annotator.setInput(sample, activity.getChildActivity(0.1d / annotators.size()));
            annotator.startAnnotatingSample(sample, activity.getChildActivity(0.1d / annotators.size()));
        }
        Activity scanningInputSample = activity.getChildActivity(0.4d);
        // The probe ID and count iterators advance in lockstep, one element per row, so each row's
        // feature ID is paired with its own read count.
        MovableObjectIterator<String> featureIdIterator = sample.getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
        MovableIntegerIterator countIterator = ((IntegerColumn) sample.getSampleColumn(SampleColumnEnum.SMALL_RNA_COUNT)).getMovableIntegerIterator();
        int rowCount = sample.getRowCount();
        int sampleRow = 0;
        while (featureIdIterator.hasNext()) {
            String featureId = (String) featureIdIterator.next();
            int readCount = countIterator.next();
            // Every row goes to all three annotators in iteration order: general, mature,
            // reference.
            for (SmallRnaSampleAnnotator annotator : annotators) {
                annotator.annotateSampleRow(sample, featureId, readCount);
            }
            sampleRow++;
            // Cancellation and progress are checked every 200 rows, e.g. after row 400 of 1000
            // progress is set to 0.4.
            if (sampleRow % 200 == 0) {
                scanningInputSample.checkStop();
                scanningInputSample.setProgress((double) sampleRow / rowCount);
            }
        }
        for (SmallRnaSampleAnnotator annotator : annotators) {
            // All three annotators finish with the SMALL_RNA_MATURE view.
            annotator.finishAnnotatingSample(sample, activity.getChildActivity(0.4d / annotators.size()), ExpressionView.View.SMALL_RNA_MATURE);
        }
    }

    /**
     * When the annotator has no unannotated sample, an empty nucleotide list is returned without
     * touching the activity. Otherwise the unannotated sample is disposed right after its reads
     * have been copied out.
     */
    private NucleotideSequenceList getUnmappedReadsFromSmallRnaAnnotator(SmallRnaAnnotator smallRnaAnnotator, TemporaryObjectManager tom, Activity activity) throws InterruptedException {
        SmallRnaSample unmappedSmallRnas = smallRnaAnnotator.getUnannotatedSample();
        if (unmappedSmallRnas == null) {
            return FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
        }
        tom.registerClcObject(unmappedSmallRnas);
        NucleotideSequenceList unmappedReads = extractReads(unmappedSmallRnas, activity);
        tom.disposeClcObject(unmappedSmallRnas);
        return unmappedReads;
    }

    /**
     * Feeds every read of the sample into a new sequence list. Cancellation and progress are
     * checked each time done is a multiple of 1024, e.g. at 2048 reads out of 4096 progress is set
     * to 0.5. The division is in double because totalReads is a double.
     */
    private NucleotideSequenceList extractReads(SmallRnaSample sample, Activity activity) throws InterruptedException {
        int done = 0;
        SequenceListSequenceConsumer consumer = SEQUENCE_LIST_FACTORY.createSequenceConsumer();
        double totalReads = sample.getReadCount();
        Iterator<BasicSequence> it = sample.getReads();
        while (it.hasNext()) {
            BasicSequence bs = it.next();
            consumer.consume(bs);
            done++;
            if ((done & 1023) == 0) {
                activity.checkStop();
                activity.setProgress(done / totalReads);
            }
        }
        return (NucleotideSequenceList) consumer.getSequenceList();
    }

    /**
     * Adds the mature arm type to the common group builder. finish combines it with the name,
     * resource and accession that the base class derives from the species and names added so far.
     */
    private static class MatureGroupBuilder extends QuantifyGroupBuilder {
        private final String type;

        public MatureGroupBuilder(List<String> speciesList, String type, List<String> accessionNumbers) {
            super(speciesList, accessionNumbers);
            this.type = type;
        }

        public SmallRnaMatureSampleBuilder.MatureGroup finish() {
            String name = createName();
            String resource = createResource();
            Optional<String> accessionNumber = createAccessionNumber();
            return new SmallRnaMatureSampleBuilder.MatureGroup(name, resource, this.type, accessionNumber);
        }
    }

    /**
     * Holds the fixed trio of general, mature and reference annotators. Iteration visits them in
     * that order, and cleanup is delegated to each.
     */
    private static class Annotators implements Iterable<SmallRnaSampleAnnotator>, Cleanupable {
        private final SmallRnaAnnotator smallRnaAnnotator;
        private final SmallRnaGrouper matureSmallRnaAnnotator;
        private final SmallRnaGrouper referenceSmallRnaAnnotator;

        public Annotators(SmallRnaAnnotator smallRnaAnnotator, SmallRnaGrouper matureSmallRnaAnnotator, SmallRnaGrouper referenceSmallRnaAnnotator) {
            this.smallRnaAnnotator = smallRnaAnnotator;
            this.matureSmallRnaAnnotator = matureSmallRnaAnnotator;
            this.referenceSmallRnaAnnotator = referenceSmallRnaAnnotator;
        }

        @Override
        public Iterator<SmallRnaSampleAnnotator> iterator() {
            // List.of throws NullPointerException on null elements, so all three annotators must
            // be non-null before the collection is iterated or cleaned up.
            return List.of(this.smallRnaAnnotator, this.matureSmallRnaAnnotator, this.referenceSmallRnaAnnotator).iterator();
        }

        public SmallRnaAnnotator getSmallRnaAnnotator() {
            return this.smallRnaAnnotator;
        }

        public SmallRnaGrouper getMatureSmallRnaAnnotator() {
            return this.matureSmallRnaAnnotator;
        }

        public SmallRnaGrouper getReferenceSmallRnaAnnotator() {
            return this.referenceSmallRnaAnnotator;
        }

        /**
         * Must match the number of annotators returned by iterator, since annotateSample divides
         * its setup and finish fractions by this value.
         */
        public int size() {
            return 3;
        }

        @Override
        public void cleanup() {
            Iterator<SmallRnaSampleAnnotator> it = iterator();
            while (it.hasNext()) {
                SmallRnaSampleAnnotator o = it.next();
                o.cleanup();
            }
        }
    }
}
