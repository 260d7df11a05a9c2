/*
 * Loads an ordered list of transcript names from the configured priority file and copies each
 * input mRNA feature track into a new track with a "Priority" annotation on the transcripts it can
 * match. `calculate` parses the file once into a name-to-priority map before any track is
 * processed, and every track shares that map. `annotateTrack` rebuilds its track one chromosome at
 * a time. Unmatched transcripts are either dropped or kept with any Priority removed, depending on
 * a parameter. Progress is split into 10% for parsing and 90% shared equally among the input
 * tracks, and each finished track is posted with a count message.
 */
package com.zalvevio.genomics.base.algo.transcript;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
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

public class PrioritizedTranscriptAlgo extends Algo {
    public static long algoVersionUID = 2376979359L;

    public static final String ID = "prioritized_transcript";
    public static final double VERSION = 1.0;
    public static final String NAME = "Add Priorities to Transcripts";

    /**
     * Priority given to the first non-blank line of the file; each later line gets the next
     * number, so a smaller number ranks higher.
     */
    static final int HIGHEST_PRIORITY = 1;
    /**
     * Annotation checked as a second candidate name after the feature's own name.
     */
    static final String ENSEMBL_TRANSCRIPT_NAME_ANNOTATION = "transcript_name";

    /**
     * Parsing the file fills the first 0.1 of overall progress; annotation gets the remaining 0.9.
     */
    private static final double READ_FILE_PROGRESS = 0.1;
    private static final double ANNOTATE_PROGRESS = 1.0 - READ_FILE_PROGRESS;

    public static final ChannelDescription<FeatureTrack> INPUT_CHANNEL = new ChannelDescription<FeatureTrack>(
            "mRNA track", "Unprioritized mRNA track", FeatureTrack.class, "mrna-track"
    );

    public static final ChannelDescription<FeatureTrack> OUTPUT_CHANNEL = new ChannelDescription<FeatureTrack>(
            "mRNA track", "Prioritized mRNA track", FeatureTrack.class, "output-mrna-track"
    );

    /**
     * Constructs a new Algorithm ready for running.
     *
     * @param context Application context to use
     */
    public PrioritizedTranscriptAlgo(ApplicationContext context) {
        super(context);
        this.addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        this.addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PrioritizedTranscriptParameters getInterpreter(AlgoParameters parameters) {
        return new PrioritizedTranscriptParameters(parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
            InterruptedException {

        // Parsing happens before the loop, so an unreadable file raises AlgoException before any
        // track is posted.
        Map<String, Integer> transcriptNameToPriority = getTranscriptNameToPriority();

        Activity activity = getActivity();
        Activity annotateAllActivity = activity.getChildActivity(ANNOTATE_PROGRESS);

        int inputObjectsCount = getInputObjectsCount();
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        int curInputObjectIndex = 0;
        while (inputObjectsIterator.hasNext()) {
            FeatureTrack inputTrack = (FeatureTrack) inputObjectsIterator.next();
            // Each track gets an equal 1/inputObjectsCount slice of the annotation share, e.g. 3
            // tracks get one third of it each.
            Activity annotateActivity = annotateAllActivity.getChildActivity(1.0/inputObjectsCount);
            FeatureTrack annotatedTrack = annotateTrack(inputTrack, handler, annotateActivity, transcriptNameToPriority);
            post(OUTPUT_CHANNEL, handler, annotatedTrack);
            curInputObjectIndex++;
            // Marks completed tracks, e.g. 2 of 4 tracks done sets the annotation share to 0.5.
            annotateAllActivity.setProgress(1.0 * curInputObjectIndex /  inputObjectsCount);
        }
    }

    private FeatureTrack annotateTrack(
            FeatureTrack inputTrack,
            OutputHandler handler,
            Activity annotateActivity,
            Map<String, Integer> transcriptNameToPriority
    ) {
        // Read once per track and applied to every unmatched transcript in it.
        boolean ignoreWithoutPriority = isIgnoreWithoutPriority();
        Genome genome = inputTrack.getGenome();
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        String trackName = inputTrack.getName();
        String outputName = AlgoOutputNamingTools.createExtraTaggedName(trackName, "PT");
        FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder(outputName, genome);
        int chromosomeCount = genome.size();
        int curChromosome = 0;
        int annotatedCount = 0;
        int notAnnotatedCount = 0;
        // Every chromosome of the genome gets a tracklet in the output, even when none of its
        // features are kept.
        for (Chromosome chr : genome) {
            annotateActivity.setCurrentActivity("Annotating chromosome " + chr.getName() + " in " + trackName);
            FeatureTracklet feaTracklet = inputTrack.getTracklet(chr);
            FeatureTrackletBuilder ftlb = trackFactory.createFeatureTrackletBuilder(chr);
            TrackCursor<Feature> cursor = feaTracklet.getCursor();
            while (cursor.hasNext()) {
                TrackItem<Feature> item = cursor.next();
                Feature mrnaFeature = item.get();
                Integer priority = getPriority(transcriptNameToPriority, mrnaFeature);
                // A transcript without a priority is counted as not annotated whether it is
                // dropped or kept.
                if(priority == null) {
                    notAnnotatedCount++;
                    if(ignoreWithoutPriority) {
                        continue; // Omit this transcript
                    }
                } else {
                    annotatedCount++;
                }
                // The Priority change is made on the object from createObject, and that object is
                // what goes into the output tracklet.
                Feature annotated = mrnaFeature.createObject();
                if(priority != null) {
                    annotated.setAnnotation("Priority", priority);
                } else {
                    // Removes a Priority already present on the feature so a transcript not listed
                    // in the file does not carry an old value into the output.
                    Object existing = annotated.getFirstAnnotation("Priority");
                    if(existing !=null) {
                        annotated.removeAnnotation("Priority");
                    }
                }
                ftlb.add(annotated);
            }
            FeatureTracklet annotatedTracklet = ftlb.finish();
            ftb.add(annotatedTracklet);
            curChromosome++;
            // Per-chromosome progress within this track, e.g. 5 of 25 chromosomes gives 0.2.
            annotateActivity.setProgress(1.0 * curChromosome /  chromosomeCount);

        }
        // The output declares the same feature types as the input track.
        FeatureTrack annotatedTrack = ftb.finish(inputTrack.getFeatureTypes());
        String message =
                "Annotated " + annotatedCount + " transcripts with priorities; " +
                        notAnnotatedCount + " were not annotated";
        handler.postMessage(message, this);
        return annotatedTrack;
    }

    /**
     * Tries the feature's name first and then its transcript_name annotation, returning the first
     * one found in the map; e.g. a name absent from the file plus a transcript_name on the third
     * listed line gives 3. Returns null when neither matches.
     */
    private Integer getPriority(Map<String, Integer> transcriptNameToPriority, Feature mrnaFeature) {
        Collection<String> transcriptNames = getTranscriptNames(mrnaFeature);
        for(String each : transcriptNames) {
            Integer priority = transcriptNameToPriority.get(each);
            if (priority != null) {
                return priority;
            }

        }
        return null;
    }

    private Collection<String> getTranscriptNames(Feature mrnaFeature) {
        Collection<String> result = new ArrayList<String>();
        result.add(mrnaFeature.getName());
        String byAnnotation = (String) mrnaFeature.getFirstAnnotation(ENSEMBL_TRANSCRIPT_NAME_ANNOTATION);
        if(byAnnotation != null) {
            result.add(byAnnotation);
        }
        return result;
    }

    /**
     * Non-blank lines are trimmed and numbered from 1 in file order, and names are matched exactly
     * after trimming. A name listed twice keeps its last number, e.g. lines "A", "", "B", "A" give
     * A=3 and B=2. An empty file yields an empty map, so nothing is annotated.
     */
    private Map<String, Integer> getTranscriptNameToPriority() throws AlgoException {
        Activity activity = getActivity();
        activity.setCurrentActivity("Parsing priorities file");

        PrioritizedTranscriptParameters p = getInterpreter(getParameters());
        File file = p.priorityFile.getFile();

        Map<String, Integer> result = new HashMap<String, Integer>();
        int curPriority = HIGHEST_PRIORITY;
        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufferedReader = new BufferedReader(fileReader))
        {
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    String trimmed = line.trim();
                    // Blank or whitespace-only lines are skipped and do not use up a priority
                    // number.
                    if(!trimmed.isEmpty()){
                        result.put(trimmed, curPriority);
                        curPriority++;
                    }
                }
        } catch (IOException e) {
            throw new AlgoException("Error reading file " + file, e);
        }
        activity.setProgress(READ_FILE_PROGRESS);
        return result;
    }

    private boolean isIgnoreWithoutPriority() {
        PrioritizedTranscriptParameters p = getInterpreter(getParameters());
        // A null parameter value is treated as false, so unmatched transcripts are kept.
        return Boolean.TRUE.equals(p.ignoreWithoutPriority.get());
    }
}
