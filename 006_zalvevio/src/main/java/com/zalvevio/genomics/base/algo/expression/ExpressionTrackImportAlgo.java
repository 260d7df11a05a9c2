/*
 * Imports expression tracks as an algorithm that takes no input objects and produces one
 * expression track per sample. calculate builds importer input from the parameters, application
 * context, message handler, activity and an optional CSV locale, then runs
 * ExpressionTrackImporter. The importer reports each track to a result handler, which registers
 * the track with a TemporaryObjectManager. Afterwards each track is named after its sample, given
 * history entries, deregistered and posted to the output channel. disposeAll in the finally block
 * then runs on whatever is still registered. setCloudDownloads and setCsvLocale only affect a run
 * if they are called before calculate.
 */
package com.zalvevio.genomics.base.algo.expression;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterException;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterInput;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterResultHandler;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterUserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@NonExclusive
public class ExpressionTrackImportAlgo
        extends Algo implements NoInputAlgo, ImportAlgo, CloudDownloadAwareAlgo, DefaultPermissionController {

    public static long algoVersionUID = 3782920957380187855L;
    public static final String ID = "import_expression_data";
    public static final String NAME = "Import Expression Data";
    public static final double VERSION = 1.0;

    private static final Class<ExpressionTrack> OUTPUT_TYPE = ExpressionTrack.class;

    /**
     * This is the only output channel; the constructor adds its default instance and calculate
     * posts every track to it.
     */
    public static final ChannelDescription<ExpressionTrack> EXPRESSION_OUTPUT_CHANNEL =
            ChannelDescription.create("Expression Track", OUTPUT_TYPE, "expressionTrack");

    /**
     * Supplies the path function used for the origin history entry; it holds whatever
     * setCloudDownloads last set.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();

    /**
     * While null, the builder's csvLocale is never called, so the importer keeps its own choice.
     */
    private Locale csvLocale = null;

    public ExpressionTrackImportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);

        addOutputChannel(EXPRESSION_OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected ExpressionTrackImportParameters getInterpreter(AlgoParameters parameters) {
        return new ExpressionTrackImportParameters(parameters);
    }

    @Override
    public String getFilesKey() {
        return AlgoParametersInterpreter.getUniqueKey(ID + "_params", "tableFile");
    }

    @Override
    public boolean canImportAllTypes() {
        return false;
    }

    @Override
    public Collection<? extends Class<? extends ClcObject>> getImportTypes() {
        // Only ExpressionTrack is offered, which matches canImportAllTypes returning false.
        return Collections.singleton(OUTPUT_TYPE);
    }

    public void setCloudDownloads(CloudDownloads cloudDownloads) {
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }

    public void setCsvLocale(Locale csvLocale) {
        this.csvLocale = csvLocale;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        ExpressionTrackImportParameters params = this.getInterpreter(this.getParameters());

        ExpressionTrackImporterInput.Builder inputBuilder = ExpressionTrackImporterInput.begin();
        inputBuilder.parameters(params);
        inputBuilder.applicationContext(getApplicationContext());
        // Importer messages reach the caller's OutputHandler through this adapter.
        inputBuilder.messageHandler(new OutputHandlerAsMessageHandler(handler, this));
        inputBuilder.activity(getActivity());
        if (csvLocale != null) inputBuilder.csvLocale(csvLocale);

        // Tracks are registered as the importer reports them, so if importing or naming fails, the
        // finally block disposes the tracks already made.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            ExpressionTrackImporterResultHandlerImpl resultHandler = new ExpressionTrackImporterResultHandlerImpl(tom);
            inputBuilder.resultHandler(resultHandler);

            ExpressionTrackImporterInput input = inputBuilder.finish();
            try {
                ExpressionTrackImporter.importExpressionTracks(input);
            } catch (ExpressionTrackImporterUserException e) {
                // User errors from the importer surface as warnings, and other importer errors as
                // AlgoExceptions, both keeping the message and cause.
                throw new AlgoWarningException(e.getMessage(), e);
            } catch (ExpressionTrackImporterException e) {
                throw new AlgoException(e.getMessage(), e);
            }

            // Pairs come in the order the importer reported them, which sets the order of the
            // posted tracks.
            List<Pair<String, ExpressionTrack>> sampleNameAndTracks = resultHandler.getSampleNameAndTracks();

            Collection<ExpressionTrack> expressionTracks = new ArrayList<>(sampleNameAndTracks.size());
            for (Pair<String, ExpressionTrack> sampleNameAndTrack : sampleNameAndTracks) {
                String sampleName = sampleNameAndTrack.left();
                ExpressionTrack expressionTrack = sampleNameAndTrack.right();

                setNameAndHistory(expressionTrack, sampleName, params);
                expressionTracks.add(expressionTrack);
            }
            // Removing the finished tracks from tom before posting keeps disposeAll from applying
            // to output that has been handed on.
            tom.deregisterClcObjects(expressionTracks);

            post(EXPRESSION_OUTPUT_CHANNEL, handler, expressionTracks);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Renames the track to its sample name and adds an enriched algorithm history entry. It then
     * adds an origin entry for the parameter file, with the path mapped through the cloud
     * downloads holder, all inside a no-undo block.
     */
    private void setNameAndHistory(ExpressionTrack object, String sampleName, ExpressionTrackImportParameters params) {
        object.startNoUndoBlock();
        object.setName(sampleName);
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(object, this);
        object.addHistory(historyEntry);
        ImportUtils.addOriginHistoryEntry(params.file.getFile(), object, cloudDownloadsHolder.getPathFunction(), getApplicationContext());
        object.endNoUndoBlock();
    }

    /**
     * Collects sample name and track pairs in arrival order. Each track is registered with the
     * shared TemporaryObjectManager before it is stored.
     */
    private static class ExpressionTrackImporterResultHandlerImpl implements ExpressionTrackImporterResultHandler {
        private final List<Pair<String, ExpressionTrack>> sampleNameAndTracks = new ArrayList<>();
        private final TemporaryObjectManager tom;

        public ExpressionTrackImporterResultHandlerImpl(TemporaryObjectManager tom) {
            this.tom = tom;
        }

        @Override
        public void importedExpressionTrack(String sampleName, ExpressionTrack expressionTrack) {
            tom.registerClcObject(expressionTrack);
            sampleNameAndTracks.add(Pair.of(sampleName, expressionTrack));
        }

        public List<Pair<String, ExpressionTrack>> getSampleNameAndTracks() {
            return sampleNameAndTracks;
        }
    }
}
