/*
 * Annotates each variant of an input variant track with amino acid changes, using a required CDS
 * track, an optional transcript track and a reference sequence track, and can also build an amino
 * acid track. calculate copies the parameters into fields, then runs the inherited streaming
 * calculation; the fields must be set first because createTrack and processVariant read them.
 * createTrack builds the annotated track, also derives a shifted copy and collects it in
 * shiftedVariantTracks. The amino acid track is built from the first shifted copy, and calculate's
 * finally block releases the collected copies when the shifted track is not the output. The class
 * also acts as a permission controller that denies every permission while it runs.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChangeTools;
import com.zalvevio.api.clc.algorithms.variation.GeneFlankingSettings;
import com.zalvevio.api.clc.algorithms.variation.PrioritizedTranscriptTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.AminoAcidChangeAnnotateParameters;
import com.zalvevio.genomics.base.algo.aminoacid.CreateAminoAcidTrackTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The algorithm for creating a VariantTrack annotated with amino acid changes.
 *
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = -1)
public class AminoAcidChangeAnnotateAlgo extends AbstractVariantOverlapAlgo implements PermissionController {

    // Meta data
    public static final String NAME = "Amino Acid Changes";
    /**
     * Localization key that getName looks up, with NAME as the fallback text.
     */
    public static final String NAME_KEY = "amino_acid_change_name";
    public static final String ID = "amino_acid_changes";
    private static final double VERSION = 3.4;

    // version uid used for serialization
    static public long algoVersionUID = 7309916685211988340L;

    /**
     * Both error texts are reported by checkParametersAndInput, but only when transcript
     * prioritization is switched on.
     */
    public static final String ERROR_PRIORITIZATION_NO_MRNA_TRACK
            = "A transcript track must be given when transcript prioritization is enabled";
    public static final String ERROR_NO_PRIORITIES_IN_MRNA_TRACK
            = "Transcript prioritization was enabled, but the given transcript track had no priorities";

    // Channels
    public static final ChannelDescription<VariantTrack> INPUT_TRACK = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "input-track-aminoacidchange-annotate");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription<VariantTrack>("Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "annotated-track-aminoacidchange-annotate");
    /**
     * Only produced when createAminoAcidTrack is true, which alignParametersToChannelUse ties to
     * whether this channel is connected.
     */
    public static final ChannelDescription<AminoAcidTrack> OUTPUT_AMINO_ACID_TRACK = new ChannelDescription<AminoAcidTrack>("Amino Acid Track", "Amino Acid Track", AminoAcidTrack.class, "amino-acid-track");

    /**
     * Relative progress weights. With the amino acid track requested, timeSum is 3.5, so
     * annotation gets 0.5/3.5 ≈ 0.14 of the activity and the amino acid track 3/3.5 ≈ 0.86;
     * otherwise annotation gets the whole 1.0.
     */
    private final static double TIME_ANNOTATE = 0.5;
    private final static double TIME_AMINO_ACIDS_TRACK = 3;

    /**
     * Assigned at the start of calculate and read by createTrack, so it is null until a
     * calculation starts.
     */
    private AminoAcidChangeAnnotateParameters p;
    private Translator translator;
    /**
     * These per-run settings are filled in by calculate and read for every variant in
     * processVariant.
     */
    private boolean filterSynonymous;
    private boolean filterEmptyCdsRegions;
    private boolean prioritizedTranscript;
    private SymbolTrack symbolTrack;
    private GeneFlankingSettings geneFlankingSettings;
    /**
     * A new list is made in each calculate run, createTrack appends to it, and the finally block
     * in calculate sets it back to null.
     */
    private Collection<VariantTrack> shiftedVariantTracks;
    private boolean useOneLetterCodon;

    public AminoAcidChangeAnnotateAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_AMINO_ACID_TRACK.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public AminoAcidChangeAnnotateAlgo(ApplicationContext context) {
        this(context, null);
    }

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    @Override
    public AminoAcidChangeAnnotateParameters getInterpreter(AlgoParameters ap) {
        return new AminoAcidChangeAnnotateParameters(ap);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        AminoAcidChangeAnnotateParameters p = getInterpreter(getParameters());
        // The amino acid track is requested exactly when its output channel is in use.
        p.createAminoAcidTrack.put(usedChannels.contains(OUTPUT_AMINO_ACID_TRACK));
    }

    @Override
    protected Iterator<TrackOverlapElement<Variant>> createTrackOverlapIterator(int windowFlankSize, VariantTracklet mainTracklet, List<Tracklet<?>> paramTracklets) {
        @SuppressWarnings("unchecked") // safe cast
        Tracklet<Feature> cdsTracklet = (Tracklet<Feature>)paramTracklets.get(0);
        @SuppressWarnings("unchecked")
        Tracklet<Feature> mRnaTracklet = (paramTracklets.size() >= 3) ? (Tracklet<Feature>)paramTracklets.get(2) : null;
        return AminoAcidChangeTools.createAminoAcidChangeTrackOverlapIterator(mainTracklet, cdsTracklet, mRnaTracklet, windowFlankSize);
    }

    @Override
    protected VariantTrack createTrack(VariantTrack inputTrack, Activity activity) throws InterruptedException, AlgoException {
        activity.setCurrentActivity("Retrieving parameters");

        // The CDS track is required, but the transcript track may resolve to null and is then
        // simply left out.
        FeatureTrack cdsTrack = p.cdsTrack.getClcObject(getApplicationContext());
        if (cdsTrack == null) { throw new AlgoException("Could not resolve cds track: " + p.cdsTrack); }
        FeatureTrack transcriptTrack = p.transcriptTrack.getClcObject(getApplicationContext());

        // The insertion order here fixes the indices that createTrackOverlapIterator reads back.
        ArrayList<Track<?>> parameterTracks = new ArrayList<Track<?>>();
        parameterTracks.add(cdsTrack);
        parameterTracks.add(inputTrack);
        if (transcriptTrack != null) {
            parameterTracks.add(transcriptTrack);
        }


        int windowFlankSize = getWindowFlankSize();

        VariantTrack variantTrack = createTrack(inputTrack, parameterTracks, windowFlankSize, this, activity);
        // The annotated track is registered with tom while the shifted copy is derived from it. It
        // is then either disposed when the shifted track replaces it, or deregistered and
        // returned.
        tom.registerClcObject(variantTrack);

        ShiftedVariantTrackGenerator generator = new ShiftedVariantTrackGenerator();
        // The shifted track is made against the reference symbolTrack. It is collected even when
        // it is not returned, because the amino acid track step in calculate builds from it.
        VariantTrack shiftedTrack = generator.createShiftedVariantTrack(variantTrack, symbolTrack);
        shiftedVariantTracks.add(shiftedTrack);

        // Boolean.TRUE.equals treats a null parameter value as false, so the unshifted track is
        // the default output.
        if (Boolean.TRUE.equals(p.outputHgvsCompliantVariantTrack.get())) {
            tom.disposeClcObject(variantTrack);
            return shiftedTrack;
        }

        tom.deregisterClcObject(variantTrack);
        return variantTrack;
    }

    /**
     * The overlap window is the larger of the two flanks, and never less than 2. For example,
     * upstream 5000 and downstream 1000 give 5000, and both at 0 give 2.
     */
    private int getWindowFlankSize() {
        int downstream = geneFlankingSettings.getDownstreamFlankingBases();
        int upstream = geneFlankingSettings.getUpstreamFlankingBases();

        return Math.max(2, Math.max(downstream, upstream));
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
        p = getInterpreter(getParameters());
        // Find out how much time has to be alloted to each step
        // Even if no calculations are done, the activity must have a non-zero total time
        double timeSum = TIME_ANNOTATE + (p.createAminoAcidTrack.get() ? TIME_AMINO_ACIDS_TRACK : 0);
        Activity activity = getActivity();
        activity.setCurrentActivity("Annotating with amino acid changes");
        // The annotation step gets only its share of the activity, from the weights described
        // above.
        setActivity(activity.getChildActivity(TIME_ANNOTATE / timeSum));

        // Retrieve reference track and other settings
        symbolTrack = p.sequenceTrack.getClcObject(getApplicationContext());
        FeatureTrack transcriptTrack = p.transcriptTrack.getClcObject(getApplicationContext());
        // The sequence track is required. The check comes after the transcript lookup, which may
        // return null.
        if (symbolTrack == null) { throw new AlgoException("Could not resolve sequence track: " + p.sequenceTrack); }

        translator = p.geneticCode.getCodeNotNull().translator;
        filterSynonymous = p.filterSynonymous.get();
        filterEmptyCdsRegions = p.filterEmptyCdsRegions.get();
        // Fresh per run, because the finally block of a previous run set it to null.
        shiftedVariantTracks = new ArrayList<VariantTrack>();

        // Null parameter values count as false here, and toInt turns null flank sizes into 0.
        prioritizedTranscript = Boolean.TRUE.equals(p.prioritizedTranscript.get());
        useOneLetterCodon = Boolean.TRUE.equals(p.useOneLetterCodon.get());
        int upstreamFlankingBases = toInt(p.upstreamFlankingBases.get());
        int downstreamFlankingBases = toInt(p.downstreamFlankingBases.get());

        // These settings feed getWindowFlankSize and the prioritized annotator in processVariant.
        geneFlankingSettings = new GeneFlankingSettings(upstreamFlankingBases, downstreamFlankingBases);

        // Create VariantTrack and Amino Acids Track if wanted
        try {
            // VariantTrack
            super.calculate(handler, executor);

            // Amino Acids Track
            if (p.createAminoAcidTrack.get()) {
                String msg = "Building amino acids track";
                activity.setCurrentActivity(msg);
                handler.postStatus(msg, this);

                // The amino acid track step gets the remaining share of the activity.
                setActivity(activity.getChildActivity(TIME_AMINO_ACIDS_TRACK / timeSum));
                FeatureTrack cdsTrack = p.cdsTrack.getClcObject(getApplicationContext());

                // The list is empty only if createTrack never ran during the inherited
                // calculation.
                if (shiftedVariantTracks.isEmpty()) {
                    throw new AlgoException("Expected at least one variant track");
                }
                // Build the amino acid track from the shifted variant track
                VariantTrack shiftedVariantTrack = shiftedVariantTracks.iterator().next();
                // Built from the first collected shifted track, with the same filters,
                // prioritization and thread count as the annotation step.
                AminoAcidTrack aminoAcidTrack = CreateAminoAcidTrackTool.createAminoAcidTrack(handler, this, translator,
                symbolTrack, cdsTrack, shiftedVariantTrack, transcriptTrack, getActivity(),
                        filterEmptyCdsRegions, filterSynonymous, prioritizedTranscript, p.threadCount.get());
                // The history records the source track name and every parameter.
                HistoryEntry hist = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(aminoAcidTrack, this);
                StringBuilder commentBuilder = new StringBuilder();
                commentBuilder.append("Created amino acid track from \"" + shiftedVariantTrack.getName() + "\"");
                p.enrichHistoryEntryWithAllParameters(hist, getApplicationContext());
                hist.setComment(commentBuilder.toString());
                aminoAcidTrack.addHistory(hist);
                // Post output
                post(OUTPUT_AMINO_ACID_TRACK, handler, aminoAcidTrack);
            }

            // Finish the activity
            activity.setProgress(1.0);
        } finally {
            // Only an explicit false releases the shifted tracks. When the parameter is true, the
            // shifted track was returned from createTrack as the output.
            if (Boolean.FALSE.equals(p.outputHgvsCompliantVariantTrack.get())) {
                for (VariantTrack shiftedVariantTrack : shiftedVariantTracks) {
                    // Release the unused shifted variant track through its usage count
                    shiftedVariantTrack.increaseUsage();
                    shiftedVariantTrack.decreaseUsage();
                }
            }
            shiftedVariantTracks = null; // it has served its purpose ..
        }
    }

    /**
     * Called for each variant. It picks an annotator, fills a new variant holder through
     * AminoAcidChangeTools.processVariant, and returns that holder or null when filtering drops
     * the variant.
     */
    @Override
    public Variant processVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlapping) {
        Tracklet<Variant> variantTracklet = mainItem.getTracklet();
        Chromosome chr = variantTracklet.getChromosome();
        // The reference sequence is looked up on the same chromosome as the variant's tracklet.
        SymbolTracklet symbolTracklet = symbolTrack.getTracklet(chr);
        SymbolSource symbolSource = symbolTracklet.asSymbolSource();

        @SuppressWarnings("unchecked") // safe cast
        AminoAcidChangeTools.TrackletAnnotator<Variant, VariantTracklet> variantTrackletAnnotator;

        // Only the prioritized annotator receives the flanking settings. The plain annotator takes
        // just the codon letter style.
        if (prioritizedTranscript) {
            variantTrackletAnnotator = (AminoAcidChangeTools.TrackletAnnotator<Variant, VariantTracklet>)
                new AminoAcidChangeTools.PrioritizedTranscriptVariantTrackletAnnotator(geneFlankingSettings, useOneLetterCodon);
        } else {
            variantTrackletAnnotator = new AminoAcidChangeTools.VariantTrackletAnnotator(useOneLetterCodon);
        }

        Variant inputVariant = mainItem.get();
        // Annotations are written into this holder, not into the input variant.
        Variant variantToAnnotate = variantTrackletAnnotator.createVariantHolder(inputVariant);

        Boolean isSynonymous = AminoAcidChangeTools.processVariant(mainItem, symbolSource,
                new AminoAcidChangeTools.TrackParameters(overlapping),
                translator, variantTrackletAnnotator, variantToAnnotate, geneFlankingSettings);

        // isSynonymous may be true, false or null. With filtering on, the variant is kept only
        // when the result is exactly false, so both true and null (undetermined) drop it.
        if (filterSynonymous && isSynonymous != Boolean.FALSE) {
            return null;
        }

        return variantToAnnotate;
    }

    /**
     * Checks parameters for correctness.
     *
     * @param problems A target storing the problems.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // Inherited checks run first, and the transcript check adds to the same problem target.
        super.checkParametersAndInput(problems);

        AminoAcidChangeAnnotateParameters params = getInterpreter(getParameters());
        if (Boolean.TRUE.equals(params.prioritizedTranscript.get())) {
            checkTranscriptHasPriorities(params, problems);
        }
    }

    /**
     * Prioritization without a transcript track is reported as an error. Otherwise the track is
     * scanned for at least one priority.
     */
    private void checkTranscriptHasPriorities(AminoAcidChangeAnnotateParameters params, Target<String> problems) {
        FeatureTrack mrnaTrack = params.transcriptTrack.getClcObject(getApplicationContext());
        if (mrnaTrack != null) {
            checkTranscriptTrack(mrnaTrack, problems);
        } else {
            problems.put(ERROR_PRIORITIZATION_NO_MRNA_TRACK);
        }
    }

    /**
     * Walks every feature of every chromosome and returns at the first feature that has a
     * priority. The error is added only after a full scan finds none, so a track without
     * priorities is read completely.
     */
    private void checkTranscriptTrack(FeatureTrack track, Target<String> problems) {
        Genome genome = track.getGenome();

        for (Chromosome chr : genome) {
            FeatureTracklet tracklet = track.getTracklet(chr);

            TrackCursor<Feature> cursor = tracklet.getCursor();
            while (cursor.hasNext()) {
                TrackItem<Feature> item = cursor.next();
                Feature feature = item.get();

                Number priority = PrioritizedTranscriptTools.getPriority(feature);
                if (priority != null) {
                    return;
                }
            }
        }

        problems.put(ERROR_NO_PRIORITIES_IN_MRNA_TRACK);
    }

    @Override
    protected boolean pruneHomozygousReferenceVariants() {
        // Homozygous reference variants are kept and passed to processVariant.
        return false;
    }

    @Override
    protected String getOutputTag() {
        // Tag that is returned as this algorithm's output tag.
        return "AAC";
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    private static int toInt(Integer i) {
        // Null counts as 0, so a missing flank size means no flank on that side.
        return (i == null) ? 0 : i;
    }

    /**
     * Prohibit acquisition of ANY permissions
     */
    @Override
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Every permission on a ClcObject is denied while this algorithm is the controller.
        return Permissions.ALL_PERMISSIONS;
    }

    /**
     * No permissions should be notified.
     */
    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * No permissions should give warnings.
     */
    @Override
    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * No permissions are reserved.
     */
    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        // Reason text that is returned while the algorithm runs.
        return "Amino Acid Changes is running";
    }
}
