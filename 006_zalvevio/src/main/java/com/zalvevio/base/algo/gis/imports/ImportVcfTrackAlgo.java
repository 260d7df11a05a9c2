/*
 * Imports one VCF file as a variant track, taking the genome from a chosen reference track.
 * calculate reads both parameters through the nested interpreter. It then hands the file to a
 * TracksImporter with a messenger that forwards status and messages to the output handler but
 * ignores any objects posted to it. The single track that comes back gets an algorithm history
 * entry and an origin entry, and is then posted on the variant-track channel. Cloud downloads
 * given through setCloudDownloads supply the path function used for that origin entry.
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
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportVcfTrackAlgo extends Algo implements NoInputAlgo, ImportAlgo, CloudDownloadAwareAlgo, HideAlgoFromCommandLineTools {

    private static final String ID = "import_vcf_track";

    public static final double VERSION = 1.0;

    /**
     * Shared by the output channel and getImportTypes, so both report the same class.
     */
    private static final Class<VariantTrack> IMPORT_TYPE = VariantTrack.class;

    public static final ChannelDescription<VariantTrack> OUTPUT_VARIANT_TRACKS = new ChannelDescription<>("Variant Tracks", "Variant Tracks", IMPORT_TYPE, "variant-tracks");

    public static long algoVersionUID = 14844726L;

    /**
     * Filled only by setCloudDownloads; calculate reads its path function when it records where
     * the imported file came from.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();
    
    public ImportVcfTrackAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // Registers the one channel that calculate posts its result to.
        addOutputChannel(OUTPUT_VARIANT_TRACKS.createDefaultOutputChannel());
    }

    @Override
    protected ImportVcfTrackParameters getInterpreter(AlgoParameters parameters) {
        return new ImportVcfTrackParameters(parameters);
    }

    @Override
    public String getName() {
        return "Import VCF from File";
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final ImportVcfTrackParameters p = getInterpreter(getParameters());
        // The cast relies on the key, which allows only SymbolTrack and requires exactly one
        // value.
        final SymbolTrack referenceTrack = (SymbolTrack) p.keyTrack.getClcObject(getApplicationContext());
        final Genome genome = referenceTrack.getGenome();
        final TracksImporter tracksImporter = new TracksImporter();
        final Activity act = getActivity();

        // The file key also takes exactly one value, so a single File is read and wrapped in a
        // one-element list for the importer.
        final File file = p.keyFilePaths.getFile();

        // The cast only gives the null argument a static type. The messenger drops anything the
        // importer posts, so the track leaves the algorithm only through the post at the end of
        // this method.
        final List<Track<?>> resultTracks = tracksImporter.createTracks(act, ImportTrackParameters.FileImportType.VCF, genome, List.of(file), (Map<Track<?>, File>) null, new OutputHandlerPoster(this, handler), referenceTrack, false);

        // Success needs exactly one returned track that is a VariantTrack. An empty result, two or
        // more tracks, or a track of another type all end in the AlgoException below.
        if (!Null.isEmpty(resultTracks) && resultTracks.size() == 1 && resultTracks.get(0) instanceof VariantTrack) {
            act.setProgress(1.0);
            act.setCurrentActivity("Creating output");

            final VariantTrack track = (VariantTrack) resultTracks.get(0);
            // The history and origin edits sit between a start and end of a no-undo block, so the
            // two calls must stay paired around these edits.
            track.startNoUndoBlock();
            // The predicate accepts every object, so no referred object is filtered out of the
            // history entry.
            HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(this, (Predicate<ClcObject>) clcObject -> true);
            // Adds every interpreter parameter, that is the reference track and the file, to the
            // same entry.
            p.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
            track.addHistory(entry);
            ImportUtils.addOriginHistoryEntry(file, track, cloudDownloadsHolder.getPathFunction(), getApplicationContext());
            track.endNoUndoBlock();

            // Posting comes after endNoUndoBlock, so the track leaves with both history entries
            // already attached.
            post(OUTPUT_VARIANT_TRACKS, handler, track);
        } else {
            throw new AlgoException("Import of " + file + " failed");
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

    @Override
    public Collection<? extends Class<? extends ClcObject>> getImportTypes() {
        return List.of(IMPORT_TYPE);
    }

    @Override
    public boolean canImportAllTypes() {
        return false;
    }

    @Override
    public String getFilesKey() {
        // Combines the interpreter's CLASS_KEY with "file", the same name the file key is built
        // with, so this key points at that parameter.
        return AlgoParametersInterpreter.getUniqueKey(ImportVcfTrackParameters.CLASS_KEY, "file");
    }
    
    /**
     * Declares the two inputs, a reference SymbolTrack and one VCF file. Both sit under the
     * general options group and each requires exactly one value.
     */
    public static final class ImportVcfTrackParameters extends AlgoParametersInterpreter {
        public static final String CLASS_KEY = "ImportVcfTrackParameters";

        /**
         * Accepts plain .vcf and gzip-compressed .vcf.gz names.
         */
        public static final ClcFileFilter FILE_FILTER = new ClcFileFilter(new String[]{"vcf", "vcf.gz"}, "VCF file (.vcf/.vcf.gz)");

        protected final ParameterGroup topGroup = ParameterGroup.topLevel("tracks-import-algo-group", "Parameters");
        private final ParameterGroup generalOptionsGroup = ParameterGroup.childOf(topGroup, "General options");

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

        public final FileKey keyFilePaths = Keys.newFileKey(this, "file")
            .withOptionKey("f")
            .labelled("File to import")
            .describedAs("The VCF file to import")
            .filter(FILE_FILTER)
            .inGroup(generalOptionsGroup)
            .withMultiplicity(1, 1)
            .done();
        
        /**
         * This container backs getKeys, setToDefault and getKeyObjects, so a key not listed here
         * is left out of all three.
         */
        private final KeyContainer keys = new KeyContainer(new Key[]{keyFilePaths, keyTrack});

        public ImportVcfTrackParameters(AlgoParameters algoParameters) {
            super(algoParameters);
        }

        public Set<String> getKeys() {
            return keys.getKeySet();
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
     * Adapts the output handler to AlgoMessenger for the importer. Status and message calls are
     * passed on with the algorithm as sender.
     */
    private final static class OutputHandlerPoster implements AlgoMessenger {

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
            // Tracks are posted by calculate instead.
        }
    }

    /**
     * Downloads set after calculate has run do not change an origin entry that was already
     * written.
     */
    public void setCloudDownloads(CloudDownloads cloudDownloads) {
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }
}
