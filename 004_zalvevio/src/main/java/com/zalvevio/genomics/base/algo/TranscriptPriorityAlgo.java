/*
 * Adds a "Priority" annotation to transcript features in feature tracks, using a text file in
 * which each non-blank line's position is its priority. calculate reads the file once into a
 * name-to-number map, then rebuilds each input track chromosome by chromosome. Each feature is
 * copied with the Priority set from the map or cleared, and features with no match can be dropped.
 * Each rebuilt track is posted to the output channel along with a message giving the matched and
 * unmatched counts.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.algo.transcript.PrioritizedTranscriptParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TranscriptPriorityAlgo extends Algo {

    public static long serialVersion = 2376979359L;
    public static final String classKey = "prioritized_transcript";
    public static final double version = 1.0;
    public static final String algoName = "Add Priorities to Transcripts";

    /**
     * The input and output channels share the display name "mRNA track" and differ in their
     * descriptions and keys.
     */
    public static final ChannelDescription<FeatureTrack> unprioritizedTrackChannel = new ChannelDescription<>(
            "mRNA track", "Unprioritized mRNA track", FeatureTrack.class, "mrna-track");
    public static final ChannelDescription<FeatureTrack> prioritizedTrackChannel = new ChannelDescription<>(
            "mRNA track", "Prioritized mRNA track", FeatureTrack.class, "output-mrna-track");

    public TranscriptPriorityAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(unprioritizedTrackChannel.createDefaultInputChannel());
        addOutputChannel(prioritizedTrackChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return algoName;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    @Override
    public double getVersion() {
        return version;
    }

    /**
     * Builds a new parameter object on every call; getInterpreter, readPriorities and
     * isIgnoreWithoutPriority each use it.
     */
    protected PrioritizedTranscriptParameters parseParameters(AlgoParameters params) {
        return new PrioritizedTranscriptParameters(params);
    }

    @Override
    public void calculate(OutputHandler oh, CallableExecutor executor) throws AlgoException, InterruptedException {

        // The file is read before any track is touched, so a read error raises AlgoException
        // before anything is posted.
        Map<String, Integer> priorities = readPriorities();
        // Tracks share 0.9 of the progress, and readPriorities sets the parent's progress to 0.1.
        Activity topActivity = getActivity().getChildActivity(0.9);

        int total = getInputObjectsCount();
        int done = 0;

        KnownEndIterator<FeatureTrack> input = (KnownEndIterator<FeatureTrack>) getInputObjectsIterator();
        while (input.hasNext()) {

            FeatureTrack track = input.next();
            // Each track gets 1/total of the top activity; with no inputs the loop never runs, so
            // the division is never reached.
            FeatureTrack output = annotateTrack(track, oh, topActivity.getChildActivity(1.0 / total), priorities);
            post(prioritizedTrackChannel, oh, output);
            done++;

            topActivity.setProgress(1.0 * done / total);

        }

    }

    private FeatureTrack annotateTrack(FeatureTrack track, OutputHandler oh, Activity activity, final Map<String, Integer> priorities) {

        boolean skipUnprioritized = isIgnoreWithoutPriority();

        Genome genome = track.getGenome();
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

        String trackname = track.getName();

        // The output track takes the input's name tagged with "PT" and the same genome.
        FeatureTrackBuilder builder = trackFactory.createFeatureTrackBuilder(
                AlgoOutputNamingTools.createExtraTaggedName(trackname, "PT"),
                genome);
        int totalChromosomes = genome.size();
        int doneChromosomes = 0;

        int foundTranscripts = 0;
        int missingTranscripts = 0;

        for (Chromosome chromosome : genome) {

            activity.setCurrentActivity("Annotating chromosome " + chromosome.getName() + " in " + trackname);
            FeatureTracklet tracklet = track.getTracklet(chromosome);
            FeatureTrackletBuilder trackletBuilder = trackFactory.createFeatureTrackletBuilder(chromosome);
            TrackCursor cursor = tracklet.getCursor();
            while (cursor.hasNext()) {
                Feature feature = (Feature) cursor.next().get();

                Integer priority = findPriority(priorities, feature);
                // Skipped features still count as missing, so the posted message counts every
                // unmatched feature, whether or not it was kept.
                if (priority == null) {
                    missingTranscripts++;
                    if (skipUnprioritized) {
                        continue;
                    }
                } else {
                    foundTranscripts++;
                }

                // Works on a copy; a Priority already present on the input is removed when there
                // is no match, so old values never carry over.
                Feature newFeature = feature.createObject();
                if (priority != null) {
                    newFeature.setAnnotation("Priority", priority);
                } else if (newFeature.getFirstAnnotation("Priority") != null) {
                    newFeature.removeAnnotation("Priority");

                }

                trackletBuilder.add(newFeature);

            }

            FeatureTracklet newTracklet = trackletBuilder.finish();
            builder.add(newTracklet);

            doneChromosomes++;
            activity.setProgress(1.0 * doneChromosomes / totalChromosomes);
        }

        // The output keeps the input track's feature types.
        FeatureTrack output = builder.finish(track.getFeatureTypes());
        oh.postMessage("Annotated " + foundTranscripts + " transcripts with priorities; "
                + missingTranscripts + " were not annotated", this);
        return output;
    }

    /**
     * Tries the feature name first and then its transcript_name annotation, and the first hit
     * wins. A feature named X1 with transcript_name T1 gets T1's priority only if X1 is not in the
     * file.
     */
    private Integer findPriority(Map<String, Integer> priorities, Feature feature) {
        for (String name : getCandidateNames(feature)) {
            Integer priority = priorities.get(name);
            if (priority != null) {
                return priority;
            }
        }
        return null;
    }

    private Collection<String> getCandidateNames(Feature feature) {
        Collection<String> names = new ArrayList<>();
        names.add(feature.getName());
        String geneName = (String) feature.getFirstAnnotation("transcript_name");
        if (geneName != null) {
            names.add(geneName);
        }
        return names;
    }


    /**
     * Lines are trimmed and numbered from 1, counting only non-blank lines. A repeated line
     * overwrites the earlier number: "T1", "", "T2", "T1" gives T2=2 and T1=3.
     */
    private Map<String, Integer> readPriorities() throws AlgoException {
        Activity activity = getActivity();
        activity.setCurrentActivity("Parsing priorities file");
        File input = parseParameters(getParameters()).priorityFile.getFile();

        Map<String, Integer> result = new HashMap<>();

        int index = 1;
        try (FileReader fileReader = new FileReader(input);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String transcript = line.trim();

                if (!transcript.isEmpty()) {
                    result.put(transcript, index);
                    index++;
                }

            }
        } catch (IOException ioe) {
            throw new AlgoException("Error reading file " + input, ioe);
        }
        activity.setProgress(0.1);

        return result;
    }

    /**
     * A missing or false parameter value means features without a priority are kept.
     */
    private boolean isIgnoreWithoutPriority() {
        PrioritizedTranscriptParameters params = parseParameters(getParameters());
        return Boolean.TRUE.equals(params.ignoreWithoutPriority.get());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return parseParameters(params);
    }

}
