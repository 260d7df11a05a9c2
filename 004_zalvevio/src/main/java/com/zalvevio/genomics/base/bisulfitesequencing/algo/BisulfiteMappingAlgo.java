/*
 * Exposes a generic read-mapping algorithm as a bisulfite mapper with one reads input and track,
 * report and unmapped-reads outputs. The inner algorithm comes from the read-mapping facade, built
 * with a native mapper executable and a bisulfite variant. alignParametersToChannelUse turns the
 * requested output channels into mapping flags. checkParametersAndInput gives the inner algorithm
 * this algorithm's inputs and parameters when it has none. calculate hooks capturing handlers onto
 * the inner algorithm's outputs, runs it, tags the track with a bisulfite annotation and re-posts
 * every captured result on this algorithm's own channels.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algo.readmapping.IndexGenerationVariant;
import com.zalvevio.api.base.algorithm.AbstractOutputDataHandler;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.clc.algovalidation.AlgoCLTComplianceChecker;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Runs the inner mapping algorithm and forwards its results. As a PermissionController it denies
 * all permissions on any object it is asked about, and its reason text names the running
 * algorithm.
 */
@Exclusive
public class BisulfiteMappingAlgo extends Algo implements PermissionController {

    /**
     * Expected value of generateAlgoVersionUID(); the two are compared only when assertions are
     * enabled, through checkAlgoVersion.
     */
    public static long algoVersionUid = 7865474225194862011L;

    /**
     * Annotation key put on the produced track in calculate, with a null value.
     */
    public static final String BISULFITE_ANNOTATION = "BISULFITE";

    /**
     * Requires at least one read source.
     */
    public static final ChannelDescription<NucleotideSequenceSource> READS_CHANNEL =
            ChannelDescription.create("Reads", NucleotideSequenceSource.class, "reads", Multiplicity.AT_LEAST_ONE);

    public static final ChannelDescription<MatchTrack> TRACK_CHANNEL =
            ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");

    public static final ChannelDescription<Report> REPORT_CHANNEL =
            ChannelDescription.create("Mapping Report", Report.class, "mapping-report");

    public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_CHANNEL =
            ChannelDescription.create("Un-mapped Reads", NucleotideSequenceList.class, "un-mapped-reads");

    /**
     * Does the actual mapping; its output channels are read by calculate and re-posted on this
     * algorithm's channels.
     */
    private final Algo mappingAlgo;

    public BisulfiteMappingAlgo( ApplicationContext applicationContext ) {
        super(applicationContext);

        addInputChannel(READS_CHANNEL.createDefaultInputChannel());
        addOutputChannel(TRACK_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(UNMAPPED_CHANNEL.createDefaultOutputChannel());

        // Until this assignment mappingAlgo is null, so postponeAlgoCLTComplianceValidation
        // returns true and generateAlgoVersionUID returns 0 up to this point.
        this.mappingAlgo = ReadMappingAlgoFacade.getInstance().createReadMappingAlgoCustomExecutable(
                applicationContext, new BisulfiteMapperExecutable(), new BisulfiteMappingVariant());

        // Runs only with assertions enabled. checkAlgoVersion always returns true, so any failure
        // comes from its inner assertion or from the compliance checker.
        assert checkAlgoVersion();
    }

    private boolean checkAlgoVersion() {
        long generateAlgoVersionUID;
        // The assignment sits inside the assert, so the UID is computed only when assertions are
        // on.
        assert (generateAlgoVersionUID = generateAlgoVersionUID()) == algoVersionUid
                : "Algo version UID is " + generateAlgoVersionUID + ", expected " + algoVersionUid;
        AlgoCLTComplianceChecker.checkAlgo(this);
        return true;
    }

    /**
     * True while the inner algorithm has not been created yet.
     */
    public boolean postponeAlgoCLTComplianceValidation() {
        return mappingAlgo == null;
    }

    /**
     * Supplies the native mapper binary, the index size estimate and the bisulfite flags for both
     * mapping and index generation.
     */
    private static class BisulfiteMapperExecutable implements ReadMappingAlgoExecutableVariant, IndexGenerationVariant {
        private static final Logger logger = ClcLogger.getLogger(ClcLogger.Algo, BisulfiteMappingAlgo.class);

        public BisulfiteMapperExecutable() {}

        @Override
        public File getExecutable(ApplicationContext applicationContext) {
            // On a server the executable is looked up in a named subdirectory; otherwise the
            // subdirectory is empty.
            String subDirectory = "";
            if (ProgramInfo.isServer()) {
                subDirectory = "clc_genomics_algorithms";
            }
            final File mapperExecutable = NativeExecutables.getInstance().getExecutableFile(subDirectory, "genomics-base", applicationContext, "clc_mapper_ilo");
            logger.info("Read mapper used for Bisulfite Sequencing:" + mapperExecutable);
            return mapperExecutable;
        }

        @Override
        public boolean isAvailable(ApplicationContext applicationContext) {
            // Available exactly when the executable lookup returns a file.
            return getExecutable(applicationContext) != null;
        }

        @Override
        public long estimateReferenceIndexFileSize(long numberOfBasePairs) {
            double factor = 0.96;
            long smallSize = 1000;
            // The cast applies before doubling. Example: 1,000,000 bp gives 1000 + 960000 =
            // 961000, and doubling that gives 1,922,000.
            return (long)(smallSize + factor * numberOfBasePairs) * 2;
        }

        @Override
        public String getReferenceIndexID() {
            return "bisulfite_read_mapper";
        }

        @Override
        public void setCustomCommandLineParameters(ReadMapperCommandLine readMapperCommandLine, final AlgoParameters parameters) {
            final ReadMappingBisulfiteParameters interpreter = new ReadMappingBisulfiteParameters(parameters);
            // Directionality is read once here and captured as a final boolean by the callback
            // below, so later parameter changes do not affect it.
            ReadMappingBisulfiteParameters.Directionality directionality = interpreter.directionality.get();
            final boolean nondirectional = directionality.equals(ReadMappingBisulfiteParameters.Directionality.NON_DIRECTIONAL);
            // The callback appends the bisulfite flags to whatever command list the mapper command
            // line passes it.
            readMapperCommandLine.setCustomCommandLine(new ReadMapperCommandLine.CommandLineCustomization() {
                public void adaptCommands(List<String> commands) {
                    commands.add("--bisulphite");
                    if (nondirectional) {
                        commands.add("--nondirectional");
                    }
                }
            });
        }

        @Override
        public void adaptIndexGenerationCommandline(List<String> commands, AlgoParameters parameters) {
            final ReadMappingBisulfiteParameters interpreter = new ReadMappingBisulfiteParameters(parameters);
            ReadMappingBisulfiteParameters.Directionality directionality = interpreter.directionality.get();
            boolean nondirectional = directionality.equals(ReadMappingBisulfiteParameters.Directionality.NON_DIRECTIONAL);
            // Appends the same flags as setCustomCommandLineParameters, so index generation and
            // mapping get the same bisulfite options.
            commands.add("--bisulphite");
            if (nondirectional) {
                commands.add("--nondirectional");
            }
        }

        @Override
        public ReadMapperCommandLine createReadMapperCommandLine() {
            return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
        }
    }

    /**
     * Non-static because getHistoryEntry needs the enclosing algorithm's application context.
     */
    private class BisulfiteMappingVariant implements ReadMappingAlgoVariant {
        @Override
        public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters, List<ClcObject> sources, String activityLabel) {
            // Every source object is recorded as referred, then the interpreter adds parameter
            // details, and the activity label becomes the comment.
            HistoryEntry historyEntry = new HistoryEntry(getName(), context);
            for (ClcObject clcObject: sources) {
                historyEntry.addReferredObject(clcObject);
            }
            ReadMappingBisulfiteParameters interpreter = new ReadMappingBisulfiteParameters(parameters);
            interpreter.enrichHistoryEntry(historyEntry, sources, BisulfiteMappingAlgo.this.getApplicationContext());
            historyEntry.setComment(activityLabel);

            return historyEntry;
        }

        @Override
        public String getName() {
            return "Map Bisulfite Reads to Reference";
        }

        @Override
        public String getClasskey() {
            return "bisulfite_read_mapping";
        }

        @Override
        public double getVersion() {
            return 1.6;
        }

        @Override
        public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
            return CreateList.of( new ReadMappingBisulfiteParameters(parameters));
        }
    }

    @Override
    public boolean isSuspendable() {
        // Delegates to the inner algorithm, which does the work.
        return mappingAlgo.isSuspendable();
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> above, Target<String> changed) {
        // A view over this algorithm's parameters; the puts below write into them. Example: if
        // only REPORT_CHANNEL is requested, outputMode becomes null, createReport true and
        // collectUnmapped false.
        ReadMappingParameters parameters = new ReadMappingParameters( getParameters() );

        // create track if requested by output-channels
        if( above.contains( TRACK_CHANNEL ) ) {
            parameters.outputMode.put(ReadMappingParameters.OutputMode.TRACK);
        } else {
            parameters.outputMode.put(null);
        }

        // create report if requested by output-channels
        parameters.createReport.put(above.contains(REPORT_CHANNEL));

        // un-mapped reads if requested by output-channels
        parameters.collectUnmapped.put(above.contains(UNMAPPED_CHANNEL));

    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        return mappingAlgo.getInterpreters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> errors) {

        // Order matters: the inner algorithm's input and parameters must be filled in before its
        // own check runs. Existing providers and parameters are left alone.
        ensureInputProvided( mappingAlgo.getInputChannel( READS_CHANNEL ) );
        ensureParameters( mappingAlgo );

        mappingAlgo.checkParametersAndInput( errors );
    }

    private void ensureParameters(Algo algo) {
        // Parameters that are already set are kept; only a null is replaced with this algorithm's
        // parameters.
        if( algo.getParameters()==null ) {
            algo.setParameters(getParameters());
        }
    }

    private <E> void ensureInputProvided(InputChannel<E> inputChannel) {
        // Copies this algorithm's input objects into the inner reads channel only when nothing
        // else provides it.
        if( !inputChannel.hasProvider() ) {
            InputChannels.putCollection(inputChannel, collectInputObjects());
        }
    }

    @Override
    public String getName() {
        return mappingAlgo.getName();
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor backgroundExecutor) throws AlgoException, InterruptedException {

        // Read before the run to decide which outputs to capture.
        final ReadMappingBisulfiteParameters parameters = new ReadMappingBisulfiteParameters( getParameters() );

        // Handlers must be attached before runAndForward, because the inner algorithm posts its
        // outputs while it runs. The track is captured only in TRACK mode, and the report only
        // when createReport is set.
        final PendingResult<MatchTrack> track =
                captureOutput(mappingAlgo.getOutputChannel(TRACK_CHANNEL), parameters.outputMode.get() == ReadMappingParameters.OutputMode.TRACK);
        final PendingResult<Report> report = captureOutput(mappingAlgo.getOutputChannel(REPORT_CHANNEL), parameters.createReport.get());

        // Captured without a flag check; it stays empty when unmapped reads were not requested.
        final PendingResult<NucleotideSequenceList> unmapped = captureAllOutputs(mappingAlgo.getOutputChannel(UNMAPPED_CHANNEL));

        runAndForward(mappingAlgo, getParameters(), getActivity(), handler);

        if( track.hasResult() ) {
            // get() also clears the captured reference.
            MatchTrack firstElement = track.get();

            // tag the track as produced by bisulfite mapping
            firstElement.startNoUndoBlock();
            firstElement.addAnnotation(BISULFITE_ANNOTATION, null );
            firstElement.endNoUndoBlock();

            // Posts the annotated track on this algorithm's own channel.
            post(TRACK_CHANNEL, handler, firstElement );
        }

        postSingleResult(REPORT_CHANNEL, report, handler);

        // if the unmapped-channel wasn't requested unmapped will be empty
        postListResults( UNMAPPED_CHANNEL, unmapped, handler );
    }

    private void postListResults(ChannelDescription<NucleotideSequenceList> channel,
                                 PendingResult<NucleotideSequenceList> unmapped,
                                 OutputHandler handler) throws InterruptedException, AlgoException {
        // Drains every captured list in arrival order and posts the list, even when it is empty.
        List<NucleotideSequenceList> lists = CreateList.of();
        while( unmapped.hasResult() ) {
            lists.add( unmapped.get() );
        }
        post(channel, handler, lists);
    }

    private <E> List<E> collectInputObjects( ) {
        // Unchecked cast; copies all input objects into a new list.
        return CreateList.from( (Iterator<E>) this.getInputObjectsIterator() );
    }

    private <E extends ClcObject> void postSingleResult(ChannelDescription<E> channel, PendingResult<E> track, OutputHandler handler) throws InterruptedException, AlgoException {
        // Posts nothing when no object was captured, for example when the report was not
        // requested.
        if( track.hasResult() ) {
            post(channel, handler, track.get() );
        }
    }

    private static <E> PendingResult<E> captureOutput(OutputChannel<E> outputChannel, boolean expectResult) {
        // Holds at most one object; a null held here means there is no result.
        final SingleReference<E> result = SingleReference.withNull();
        // When no result is expected, no handler is attached, so hasResult stays false.
        if( expectResult ) {
            outputChannel.addHandler(new AbstractOutputDataHandler<E>() {
                public void postOutputObject(E object) {
                    // A second object while the first is still held throws IllegalStateException.
                    if( result.r != null ) {
                        throw new IllegalStateException("Only expected one output object");
                    }
                    result.r = object;
                }
            });
        }
        return new PendingResult<E>() {
            @Override
            public boolean hasResult() {
                return result.r != null;
            }

            @Override
            public E get() {
                E r = result.r;
                // Clearing the reference makes get a one-shot read, so hasResult returns false
                // afterwards.
                result.r = null;
                return r;
            }
        };
    }

    private static <E> PendingResult<E> captureAllOutputs(OutputChannel<E> outputChannel) {
        // Each posted object gets its own wrapper in arrival order. Unlike captureOutput, a posted
        // null still counts as a result.
        final List<SingleReference<E>> results = CreateList.of();
        outputChannel.addHandler(new AbstractOutputDataHandler<E>() {
            public void postOutputObject(E object) {
                final SingleReference<E> result = SingleReference.withNull();
                result.r = object;
                results.add( result );
            }
        });
        return new PendingResult<E>() {
            @Override
            public boolean hasResult() {
                return !results.isEmpty();
            }

            @Override
            public E get() {
                // Removes from the front, so results come out first-in, first-out.
                return results.remove(0).r;
            }
        };
    }

    /**
     * hasResult must be checked before get, because get consumes the result.
     */
    private interface PendingResult<E> extends Source<E> {
        boolean hasResult();
    }

    private static void runAndForward(Algo algo, AlgoParameters parameters, Activity activity, OutputHandler output) throws InterruptedException, AlgoException {
        final SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
        // Messages and statuses are forwarded only after execution returns and before any
        // exception is rethrown.
        executer.executeChannelBased(algo, parameters, activity);
        for( String message : executer.getMessages() ) {
            output.postMessage(message, algo);
        }
        for( String status : executer.getStatus() ) {
            output.postStatus(status, algo);
        }
        // Only the first collected exception is thrown, since every branch throws. Checked
        // exceptions other than AlgoException and InterruptedException are wrapped in a
        // RuntimeException.
        for( Exception e : executer.getExceptions() ) {
            if( e instanceof AlgoException ) {
                throw (AlgoException)e;
            }
            if( e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            if( e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }

            throw new RuntimeException(e);
        }
    }

    // Permission controller

    public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
        // Denies every permission on any object while the algorithm holds it; the second argument
        // is ignored.
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        // Built from the inner algorithm's name.
        return getName() + " is in progress";
    }

    @Override
    public String getClassKey() {
        // Uses the inner algorithm's class key rather than a key of its own.
        return mappingAlgo.getClassKey();
    }

    @Override
    public double getVersion() {
        return 1.6;
    }

    @Override
    public long generateAlgoVersionUID() {
        // Returns 0 while the inner algorithm is not yet assigned; otherwise it uses the
        // superclass computation.
        if( mappingAlgo==null ) {
            return 0L;
        }
        return super.generateAlgoVersionUID();
    }
}
