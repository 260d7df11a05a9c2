/*
 * Checks a set of per-region statistics feature tracks and combines them into one target region
 * coverage track. If an annotation track is given, it also annotates that track and writes an
 * annotation coverage track as a second output. checkParametersAndInput requires each input to be
 * a uniquely named feature track that carries the required statistics annotations and has the same
 * regions as the first input. calculate reads the settings through
 * TargetRegionCoverageAnalysisParameters, passes the tracks and thresholds to CoverageAnalysis,
 * renames each result, adds a history entry to it and posts it to its channel. Intermediate tracks
 * are held by a TemporaryObjectManager, which disposes them when calculate ends, on success or
 * failure.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.FeatureTrackTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Analyses target regions across input tracks.
 * Outputs at most two tracks:
 * 1) Target region coverage track, with statistics annotations
 * 2) Annotation coverage track, if an annotation track e.g. gene track is given.
 *
 */
@Exclusive
public class TargetRegionCoverageAnalysisAlgo extends Algo implements PermissionController {

    public static long algoVersionUID = 46991269018903305L;
    public static final String NAME = "Target Region Coverage Analysis";
    public static final String ID = "target_region_coverage_analysis";
    static final double VERSION = 1.0;

    /**
     * Accepts one or more tracks, and each one is treated as one sample.
     */
    public static final ChannelDescription<FeatureTrack> INPUT_TARGET_TRACK = ChannelDescription.create(
            "Per-region Statistics Tracks", FeatureTrack.class, "input-per-region-statistics-tracks", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<FeatureTrack> OUTPUT_TARGET_TRACK = ChannelDescription.create(
            "Target Region Coverage Track", FeatureTrack.class, "output-target-track", Multiplicity.ONE);
    /**
     * Zero-or-one multiplicity, because this output is only posted when an annotation track
     * parameter is set.
     */
    public static final ChannelDescription<FeatureTrack> OUTPUT_ANNOTATION_TRACK = ChannelDescription.create(
            "Annotation Coverage Track", FeatureTrack.class, "output-annotation-track", Multiplicity.ZERO_OR_ONE);

    /**
     * Construct the algorithm using the provided context.
     *
     * @param applicationContext the context
     */
    public TargetRegionCoverageAnalysisAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_TARGET_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TARGET_TRACK.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_ANNOTATION_TRACK.createDefaultOutputChannel());
    }

    /**
     * What is this algorithm called?
     *
     * @return the name
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * For serialization purposes:
     * What is the ID of this algorithm?
     *
     * @return the id
     */
    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected TargetRegionCoverageAnalysisParameters getInterpreter(AlgoParameters algoParameters) {
        return new TargetRegionCoverageAnalysisParameters(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {

        super.checkParametersAndInput(problems);
        // The early return is needed because the code below calls next() without first checking
        // hasNext().
        if (getInputObjectsCount() < 1) {
            problems.put("Target Region Coverage Analysis needs at least one input feature track");
            return;
        }
        final KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        // Keep track of unique track names
        final Set<String> inputNames = new HashSet<>();

        // The first input is the reference for the region comparison, so it is validated but never
        // compared with itself.
        ClcObject firstInput = inputIterator.next();
        validateInputObject(firstInput, inputNames, problems);
        inputNames.add(firstInput.getName());
        while (inputIterator.hasNext()) {
            ClcObject input = inputIterator.next();
            validateInputObject(input, inputNames, problems);
            inputNames.add(input.getName());
            final FeatureTrack inputFeatureTrack = (FeatureTrack) input;
            // Each later track is compared only with the first, so for inputs A, B and C the pairs
            // checked are B–A and C–A.
            validateIdenticalRegions(inputFeatureTrack, (FeatureTrack) firstInput, problems);
        }

    }

    /**
     * Stops at the first problem it reports for a candidate. Adding the name to inputNames is a
     * side effect, which is how a repeated name is caught when it is seen the second time.
     */
    public static void validateInputObject(ClcObject candidateObject, Set<String> inputNames, Target<String> problems) {
        if (!(candidateObject instanceof FeatureTrack)) {
            problems.put(candidateObject.getName() + " must be a feature track");
            return;
        }
        // Set.add returns false when the name is already present, so the duplicate check and the
        // recording of the name happen in one call.
        if (!inputNames.add(candidateObject.getName())) {
            problems.put("All input tracks should have unique names, but two tracks are named " + candidateObject.getName());
            return;
        }
        FeatureTrack candidateTrack = (FeatureTrack) candidateObject;
        // Only the first feature of the first chromosome that has any features is checked, and a
        // track with no features reports no problem here.
        for (Chromosome chromosome : candidateTrack.getGenome()) {
            final Iterator iterator = candidateTrack.getTracklet(chromosome).iterator();
            if (iterator.hasNext()) {
                Feature feature = (Feature) iterator.next();
                final Set<Object> annotationKeys = feature.getAnnotationKeys();
                if (!PerRegionStatisticsValidator.hasAllAnnotations(annotationKeys)) {
                    problems.put(candidateObject.getName() + " does not have required annotations. Per-region statistics tracks should be processed by QC for Targeted Sequencing.");
                }
                return;
            }
        }
    }

    /**
     * Compares total feature counts first. It then walks each chromosome of oneTrack and compares
     * both tracks feature by feature, in iteration order, and stops at the first mismatch.
     */
    public static void validateIdenticalRegions(FeatureTrack oneTrack, FeatureTrack otherTrack, Target<String> problems) {
        // compare feature counts first
        if (FeatureTrackTools.countFeatures(oneTrack) != FeatureTrackTools.countFeatures(otherTrack)) {
            problems.put("Target region tracks must have the same number of features " + oneTrack.getName() + " and " + otherTrack.getName());
            return;
        }
        int featureCount = 0;
        for (Chromosome chromosome : oneTrack.getGenome()) {
            final Iterator<Feature> iteratorOne = oneTrack.getTracklet(chromosome).asFeatureIterable().getFeatureIterator();
            final Iterator<Feature> iteratorTwo = otherTrack.getTracklet(chromosome).asFeatureIterable().getFeatureIterator();
            while (iteratorOne.hasNext()) {
                // Even when the totals match, this catches features that are spread over the
                // chromosomes differently in the two tracks.
                if (!iteratorTwo.hasNext()) {
                    problems.put("Target region tracks must have the same number of features " + oneTrack.getName() + " and " + otherTrack.getName());
                    return;
                }
                featureCount++;
                final Feature fOne = iteratorOne.next();
                final Feature fTwo = iteratorTwo.next();
                // Only the regions are compared, not feature names or annotations.
                if (!fOne.getRegion().equals(fTwo.getRegion())) {
                    problems.put("Target regions differ in " + oneTrack.getName() + " and " + otherTrack.getName());
                    return;
                }
                // The counter is raised before the comparison, so the 1001st pair is still checked
                // before this cut-off fires. At most 1001 pairs are compared, counted across all
                // chromosomes.
                if (featureCount > 1_000) {
                    // Only the first features are compared
                    return;
                }
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor modificationExecutor) throws AlgoException, InterruptedException {
        // Collects intermediate tracks so the finally block can dispose them if a step fails or is
        // stopped.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            List<FeatureTrack> targetTracks = (List) IteratorTools.getList(getInputObjectsIterator());
            TargetRegionCoverageAnalysisParameters params = getInterpreter(getParameters());
            // An unset annotation parameter gives an empty Optional, which selects the
            // single-output branch below.
            Optional<FeatureTrack> annotationTrack = Optional.ofNullable((FeatureTrack) params.annotationTrack.getClcObject(getApplicationContext()));


            handler.postStatus("Comparing tracks", this);
            Activity activity = getActivity();
            activity.checkStop();
            // The fixed 0.05 plus up to three child activities of 0.3 each make up the progress.
            activity.setProgress(0.05);
            CoverageAnalysis analysis = new CoverageAnalysis(targetTracks, params.metric.get(), params.minimumThreshold.get(),
                    params.minimumSamplePercentage.get(), tom);

            final FeatureTrack combinedTargets = analysis.getCombinedTargets(activity.getChildActivity(0.3));
            if (annotationTrack.isPresent()) {
                // Here combinedTargets is only an intermediate, so it is registered for disposal.
                // In the else branch it becomes the output and is not registered.
                tom.registerClcObject(combinedTargets);
                FeatureTrack targetResult = analysis.annotateTargetTrack(combinedTargets, annotationTrack.get(), activity.getChildActivity(0.3));
                // Registered so it is disposed if the next step fails. It is deregistered just
                // before it is handed out as an output.
                tom.registerClcObject(targetResult);
                final FeatureTrack annotationResult = analysis.filterAndAnnotateWithTargets(annotationTrack.get(), combinedTargets, activity.getChildActivity(0.3));
                // Disposed only after both annotation steps, because both of them read
                // combinedTargets.
                tom.disposeClcObject(combinedTargets);
                tom.deregisterClcObject(targetResult);
                // Both output names are derived from the first input track's name.
                finish(targetResult, AlgoOutputNamingTools.createRetaggedName(targetTracks.get(0).getName(), "Target region coverage analysis"));
                post(OUTPUT_TARGET_TRACK, handler, targetResult);
                finish(annotationResult, AlgoOutputNamingTools.createRetaggedName(targetTracks.get(0).getName(), "Annotation coverage analysis"));
                post(OUTPUT_ANNOTATION_TRACK, handler, annotationResult);
            } else {
                finish(combinedTargets, AlgoOutputNamingTools.createRetaggedName(targetTracks.get(0).getName(), "Target region coverage analysis"));
                post(OUTPUT_TARGET_TRACK, handler, combinedTargets);
            }
        } finally {
            // Runs on success and on failure, and disposes whatever tom still holds at that point.
            tom.disposeAll();
        }
    }

    /**
     * The rename and the history entry are wrapped in a no-undo block so they do not become undo
     * steps. The name is set first so the history entry is created for the renamed object.
     */
    private void finish(ClcObject object, String name) {
        object.startNoUndoBlock();
        object.setName(name);
        HistoryEntry history = AlgoHistoryTools.createEnrichedEntry(object, this);
        object.addHistory(history);
        object.endNoUndoBlock();
    }

    /**
     * Every permission on objects is reported as denied, and getReason gives the text that
     * explains this.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Target Region Coverage Analysis is running";
    }
}
