/*
 * Imports one BED file as a single feature track, taking the genome from a chosen symbol track.
 * calculate builds an ImportBedTrackParameters interpreter, reads the reference track and file
 * from it, and passes both to TracksImporter in BED mode. The run fails unless exactly one feature
 * track comes back. That track gets an algorithm history entry with all parameters, plus an origin
 * entry whose path goes through the cloud download holder. The track is then posted to the only
 * output channel, and cloud downloads set through setCloudDownloads feed the path function used
 * for that origin entry.
 */
package com.zalvevio.base.algo.gis.imports;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The resource annotation sets both the minimum and the maximum thread count to one.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportBedTrackAlgo extends Algo implements NoInputAlgo, ImportAlgo, CloudDownloadAwareAlgo, HideAlgoFromCommandLineTools {

    /**
     * Returned by getClassKey as this algorithm's class key.
     */
    private static final String ID = "import_bed_track";
    public static final double VERSION = 1.0;

    /**
     * Used by both the output channel and getImportTypes, so the two always advertise the same
     * type.
     */
    private static final Class<FeatureTrack> IMPORT_TYPE = FeatureTrack.class;

    public static final ChannelDescription<FeatureTrack> OUTPUT_FEATURE_TRACKS = new ChannelDescription<>("Feature Tracks", "Feature Tracks", IMPORT_TYPE, "feature-tracks");

    public static long algoVersionUID = 678870L;

    /**
     * Filled by setCloudDownloads and read in calculate, where its path function is handed to the
     * origin history entry.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();

    public ImportBedTrackAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // The only output channel; calculate posts its single track here.
        addOutputChannel(OUTPUT_FEATURE_TRACKS.createDefaultOutputChannel());
    }

    @Override
    protected ImportBedTrackParameters getInterpreter(AlgoParameters parameters) {
        // Each call wraps the given parameters in a new interpreter, so calculate reads current
        // key values rather than cached ones.
        return new ImportBedTrackParameters(parameters);
    }
    @Override
    public String getName() {
        return "Import BED from File";
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final ImportBedTrackParameters p = getInterpreter(getParameters());

        // The reference key admits only SymbolTrack with multiplicity exactly one, and this cast
        // relies on that restriction.
        final SymbolTrack referenceTrack = (SymbolTrack) p.keyTrack.getClcObject(getApplicationContext());
        final Genome genome = referenceTrack.getGenome();

        final TracksImporter tracksImporter = new TracksImporter();

        final Activity act = getActivity();
        final File file = p.keyFilePaths.getFile();
        // The file is wrapped in a one-element list, the fifth argument is null and batch mode is
        // off. Importer status and messages are relayed through OutputHandlerPoster, so the track
        // reaches the output only through the post at the end of this method.
        final List<Track<?>> resultTracks = tracksImporter.createTracks(
                act, ImportTrackParameters.FileImportType.BED, genome, List.of(file), null, new OutputHandlerPoster(this, handler), referenceTrack, false);

        // Rejects a null or empty result, more than one track, or a track of another kind. For
        // example, two tracks produced from one file also end in this exception.
        if (Null.isEmpty(resultTracks) || resultTracks.size() != 1 || !(resultTracks.get(0) instanceof FeatureTrack)) {
            throw new AlgoException("Import of " + file + " failed");
        }

        act.setProgress(1.0);
        act.setCurrentActivity("Creating output");

        final FeatureTrack track = (FeatureTrack) resultTracks.get(0);
        // The history additions sit between a paired start and end of a no-undo block.
        track.startNoUndoBlock();
        // The predicate accepts every object, so all referred objects are included in the history
        // entry.
        final HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(this, (Predicate<ClcObject>) clcObject -> true);
        p.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
        track.addHistory(entry);
        // Records the source file as the track's origin, with its path mapped through the holder's
        // path function.
        ImportUtils.addOriginHistoryEntry(file, track, cloudDownloadsHolder.getPathFunction(), getApplicationContext());
        track.endNoUndoBlock();

        post(OUTPUT_FEATURE_TRACKS, handler, track);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public Collection<? extends Class<? extends ClcObject>> getImportTypes() {
        return List.of(IMPORT_TYPE);
    }

    @Override
    public boolean canImportAllTypes() {
        // False because getImportTypes declares FeatureTrack only.
        return false;
    }

    @Override
    public String getFilesKey() {
        // Joins the interpreter's class key with the file key id. This value must stay in step
        // with FILE_KEY_ID, which keyFilePaths is registered under.
        return AlgoParametersInterpreter.getUniqueKey(ImportBedTrackParameters.CLASS_KEY, ImportBedTrackParameters.FILE_KEY_ID);
    }

    public static final class ImportBedTrackParameters extends AlgoParametersInterpreter {

        static final String FILE_KEY_ID = "file";

        public static final String CLASS_KEY = "ImportBedTrackParameters";

        /**
         * Accepts names ending in .bed or .bed.gz.
         */
        public static final ClcFileFilter FILE_FILTER = new ClcFileFilter(new String[]{"bed", "bed.gz"}, "BED file (.bed/.bed.gz)");

        protected final ParameterGroup topGroup = ParameterGroup.topLevel("tracks-import-algo-group", "Parameters");

        private final ParameterGroup generalOptionsGroup = ParameterGroup.childOf(topGroup, "General options");

        /**
         * Exactly one reference track, restricted to SymbolTrack; calculate takes the genome from
         * it.
         */
        public final ClcObjectKey keyTrack = Keys.newClcObjectKey(this, "reference-track")
                .withOptionKey("reference-track")
                .labelled("Reference Track")
                .describedAs("Select reference track for genome definition")
                .withMultiplicity(1, 1)
                .allowedTypesDescription("reference track")
                .allowedType(SymbolTrack.class)
                .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT)
                .inGroup(generalOptionsGroup)
                .done();

        /**
         * Exactly one file, under option key f and filtered by FILE_FILTER; its id is the one
         * getFilesKey builds on.
         */
        public final FileKey keyFilePaths = Keys.newFileKey(this, FILE_KEY_ID)
                .withOptionKey("f")
                .labelled("File to import")
                .describedAs("The BED file to import")
                .filter(FILE_FILTER)
                .inGroup(generalOptionsGroup)
                .withMultiplicity(1, 1)
                .done();

        /**
         * getKeys, setToDefault and getKeyObjects all delegate to this container, so a key left
         * out here is invisible to all three.
         */
        private final KeyContainer keys = new KeyContainer(keyFilePaths, keyTrack);

        public Set<String> getKeys() {
            return keys.getKeySet();
        }

        public ImportBedTrackParameters(AlgoParameters algoParameters) {
            super(algoParameters);
        }

        @Override
        public void setToDefault() {
            keys.setToDefault();
        }

        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public Collection<Key<?>> getKeyObjects() {
            return keys.getKeys();
        }
    }

    /**
     * Adapts the OutputHandler to AlgoMessenger, tagging every status and message with the owning
     * algorithm. postObjects does nothing, so any objects the importer posts are not forwarded.
     */
    private static final class OutputHandlerPoster implements AlgoMessenger {
        private final Algo algo;
        private final OutputHandler outputHandler;

        public OutputHandlerPoster(Algo algo, OutputHandler outputHandler) {
            this.algo = algo;
            this.outputHandler = outputHandler;
        }

        @Override
        public void postStatus(String status) {
            outputHandler.postStatus(status, algo);
        }

        @Override
        public void postMessage(String message) {
            outputHandler.postMessage(message, algo);
        }

        @Override
        public void postObjects(List<? extends ClcObject> clcObjects, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
        }
    }

    /**
     * Stores the downloads in the holder that calculate consults when writing the origin entry.
     */
    public void setCloudDownloads(CloudDownloads cloudDownloads) {
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }
}
