/*
 * Runs an export plugin over a set of input objects and writes what it produces to files under an
 * output directory, either plain, gzipped per file, packed into one zip archive, or merged into a
 * single file. calculate collects the inputs and creates the validated output directory, then
 * mainExportLoop builds an ExportAlgoState and a chain of export destinations and hands the plugin
 * a ClcExportContextImpl. The plugin pulls receivers from the destination with beginItem, names
 * them, writes to their streams and ends them. On success the destination is finished; otherwise
 * it is aborted and partial files are deleted. The files recorded as exported then go to the
 * destination handler, and the plugin is disposed however the run ends.
 */
package com.zalvevio.base.algo.export;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters.Compression;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.io.ExportContext;
import com.zalvevio.api.base.io.ExportDestination;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algovalidation.NoAlgoValidation;
import com.zalvevio.api.clc.algovalidation.SkippedAlgoValidation;
import com.zalvevio.api.clc.base.algo.export.destination.DefaultExportDestinationHandler;
import com.zalvevio.api.clc.base.algo.export.destination.ExportDestinationHandler;
import com.zalvevio.api.clc.base.algo.export.destination.ExportDirectoryException;
import com.zalvevio.api.clc.base.algo.export.destination.ExportDirectoryTools;
import com.zalvevio.api.clc.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupAsMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSettableAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.CompositeMetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.ObjectAssociationsAsMetadataLookup;
import com.zalvevio.api.clc.workflow.outputdirectory.AlgoWithOutputDirectoryRegistry;
import com.zalvevio.api.clc.workflow.outputname.OutputNameContext;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributorsHolder;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributorsSettableAlgo;
import com.zalvevio.api.clc.workflow.outputname.PredefinedOutputNameFormatContributorsContext;
import com.zalvevio.api.clc.workflow.outputname.export.ExportOutputNameFormatter;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool.WorkflowOutputPath;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * The thread bounds pin this algo to exactly one thread, and the validation annotation skips only
 * the UID check.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
@NoAlgoValidation(
        skippedCheck = SkippedAlgoValidation.UID,
        reason = "algoVersionUID is different for the different Export Algos")
public class ExportAlgo extends Algo implements CurrentMetadataLookupSettableAlgo, OutputNameFormatContributorsSettableAlgo, DefaultPermissionController {

    /**
     * Prepended to the plugin name to form the algo name, so a plugin named "FASTA" gives "Export
     * FASTA".
     */
    public static final String EXPORT_ALGO_NAME_PREFIX = "Export ";
    /**
     * Posted to the output handler when the run is interrupted, which ends the run without an
     * exception.
     */
    public static final String STATUS_CANCELLED = "Export was cancelled";
    /**
     * Used as the exception message when doExport fails without warnings, and as the prefix of the
     * failure message built in reportExportStatus.
     */
    public static final String ERROR_GENERAL = "An error occurred during export";

    /**
     * Combined with the plugin's own version in getCombinedVersion, so each plugin yields a
     * distinct algo version.
     */
    private static final double VERSION = 1.3;

    /**
     * Only used to log files that could not be deleted while aborting.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExportAlgo.class);

    /**
     * Does the format-specific work; it is disposed at the end of every calculate call, including
     * calls that throw.
     */
    private final ExportPlugin exportPlugin;
    /**
     * Set from outside; while null, the metadata lookup handed to the plugin uses only the inputs'
     * direct associations.
     */
    private CurrentMetadataLookupSource currentMetadataLookupSource;
    /**
     * Holds the extra contributors passed to the name formatter whenever a receiver is named after
     * an object or a zip file is named.
     */
    private final OutputNameFormatContributorsHolder outputNameFormatContributorsHolder = new OutputNameFormatContributorsHolder();
    /**
     * Validates the output directory before the export and receives the list of exported files
     * afterwards; callers may swap it through the setter.
     */
    private ExportDestinationHandler exportDestinationHandler = DefaultExportDestinationHandler.DEFAULT_INSTANCE;

    static {
        // Runs once when the class loads, so migrations and the output directory registrant are
        // registered before any instance exists.
        ExportAlgoMigrations.registerMigrations();
        AlgoWithOutputDirectoryRegistry.register(ExportAlgoOutputDirectoryRegistrant.INSTANCE);
    }

    /**
     * Calling this forces the class to load and so runs the static block, for callers that need
     * the registrations without creating an instance.
     */
    public static void triggerStaticInit() {
        // Loading the class runs the static initializer
    }

    public ExportAlgo(ApplicationContext applicationContext, ExportPlugin exporter) {
        super(applicationContext);
        // Stored before the input channel is built, because the channel is derived from the
        // plugin.
        exportPlugin = exporter;

        // The plugin's default channel is used only as a template for its name, description, type,
        // class key and multiplicity.
        final InputChannel<?> channel = exportPlugin.canExport().createDefaultInputChannel();
        // The raw Class cast is needed because the template channel's type is a wildcard.
        addInputChannel(ExportRestrictiveInputChannel.createExportRestrictiveInputChannel(exporter, channel.getName(), channel.getDescription(), (Class) channel.getType(), channel.getClassKey(), channel.getMultiplicity()));
    }

    @Override
    public String getName() {
        return EXPORT_ALGO_NAME_PREFIX + exportPlugin.getName();
    }

    @Override
    public String getClassKey() {
        // Each plugin gets its own class key, e.g. a plugin key "fasta" gives "export_algo_fasta".
        return "export_algo_" + exportPlugin.getClassKey();
    }

    @Override
    public double getVersion() {
        return getCombinedVersion(VERSION, exportPlugin.getVersion());
    }

    static double getCombinedVersion(double thisVersion, double exportPluginVersion) {
        // The plugin version counts from 1.0, so only its excess is added: 1.3 with plugin 1.0
        // gives 1.3, with plugin 1.25 gives 1.55.
        double combinedVersion = thisVersion + (exportPluginVersion - 1.0);
        // Round the sum to four decimals
        combinedVersion = Math.round(10000.0 * combinedVersion) / 10000.0;
        return combinedVersion;
    }

    public Class<? extends ExportPlugin> getExportPluginClass() {
        // Returns the runtime class of the wrapped plugin, letting callers tell export algos apart
        // by plugin type.
        return exportPlugin.getClass();
    }

    @Override
    public void setCurrentMetadataLookupSource(CurrentMetadataLookupSource currentMetadataLookupSource) {
        // Read lazily by ClcExportContextImpl the first time the plugin asks for a metadata
        // lookup.
        this.currentMetadataLookupSource = currentMetadataLookupSource;
    }

    @Override
    public void setOutputNameFormatContributors(Collection<? extends OutputNameFormatContributor> contributors) {
        // Contributors set here take effect on names formatted later, since the holder is read at
        // naming time.
        outputNameFormatContributorsHolder.setContributors(contributors);
    }

    public void setExportDestinationHandler(ExportDestinationHandler exportDestinationHandler) {
        this.exportDestinationHandler = exportDestinationHandler;
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException {
        // Wrapping the real work ensures the plugin is disposed after every run, whether it
        // returns, returns early or throws.
        try {
            calculateInner(handler, objectModificationExecutor);
        } finally {
            exportPlugin.dispose();
        }
    }

    /**
     * Order matters: parameters, then inputs, then a validated directory that is created if
     * missing, then the export; the destination handler is told about the files only once the
     * directory check has passed.
     */
    private final void calculateInner(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException {
        final ExportAlgoParameters exportParameters = getExportParameters();
        // Read before the directory is validated, so an input problem surfaces before anything
        // touches the file system.
        final List<ClcObject> inputObjects = getInputObjects(exportParameters);

        // Validation may throw AlgoException, which ends the run before any directory is created.
        File directory = getValidatedOutputDirectory();

        if (!directory.exists()) {
            // The result of mkdirs is not checked here; the existence check below decides whether
            // the export can go ahead.
            directory.mkdirs();
        }
        if (directory.exists()) {
            // An existing path that is a plain file is reported and the run returns without
            // exporting or notifying the destination handler.
            if (!directory.isDirectory()) {
                handler.postMessage(directory.getAbsolutePath() + " is not a directory", this);
                return;
            }

            // Stays empty when the plugin declares no extensions or its index is out of range;
            // e.g. extensions {"fa", "fasta"} with index 1 give "fasta", with index 2 give "".
            String fileExtension = "";

            int fileExtensionsCount = exportPlugin.getExportFormat().getFileExtension().length;
            if (fileExtensionsCount > 0 && exportPlugin.getExportFileExtensionIndex() < fileExtensionsCount) {
                fileExtension = exportPlugin.getExportFormat().getFileExtension()[exportPlugin.getExportFileExtensionIndex()];
            }

            final String filenamePattern = exportParameters.fileNamePattern.get();

            //Export plugins with output folders may export more than one file.
            List<File> exportedFiles = new ArrayList<>(inputObjects.size());

            try {
                // A false result is turned into an exception: the plugin's warnings, if any,
                // become an AlgoWarningException, otherwise the general error.
                boolean result = mainExportLoop(handler, inputObjects, exportParameters, directory, fileExtension, filenamePattern, exportedFiles);
                if (!result) {
                    List<String> warnings = exportPlugin.getWarnings();
                    if (!warnings.isEmpty()) {
                        throw new AlgoWarningException(warnings);
                    } else {
                        throw new AlgoException(ERROR_GENERAL);
                    }
                }
            } catch (PersistenceException e) {
                // Persistence and I/O failures are reported to the handler and rethrown wrapped in
                // AlgoException.
                handler.postMessage("A persistence error occurred: " + e.getMessage(), this);
                throw new AlgoException(e);
            } catch (IOException e) {
                handler.postMessage("Export warning: " + e.getMessage(), this);
                throw new AlgoException(e);
            } catch (InterruptedException e) {
                // An interrupt is treated as cancellation: the status is posted and the run
                // returns normally instead of throwing.
                handler.postMessage(STATUS_CANCELLED, this);
            } catch (final IllegalStateException ise) {
                // Runtime state errors and out-of-memory errors are reported and then rethrown
                // unchanged.
                handler.postMessage(ERROR_GENERAL + ": " + ise.getMessage(), this);
                throw ise;
            } catch (OutOfMemoryError e) {
                handler.postMessage("Out of memory", this);
                throw e;
            } catch (ExportException e) {
                // Plugin export failures are downgraded to warnings rather than hard errors.
                handler.postMessage(e.getMessage(), this);
                throw new AlgoWarningException(e);
            } finally {
                // Runs on success and failure alike; the list holds whatever files the destination
                // recorded, which may be none.
                MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
                exportDestinationHandler.doneExportingFiles(messageHandler, exportedFiles);
            }
        } else {
            // Reached only when the directory still does not exist after mkdirs.
            handler.postMessage(directory.getAbsolutePath() + " could not be created", this);
        }
    }

    private List<ClcObject> getInputObjects(ExportAlgoParameters exportParameters) {
        // A non-empty alternative list from the plugin replaces the standard input channel
        // entirely.
        final List<ClcObject> altInputs = exportPlugin.getAlternativeInputObjects(exportParameters);
        return altInputs.isEmpty() ? getInputObjectsFromStandardInput() : altInputs;
    }

    private List<ClcObject> getInputObjectsFromStandardInput() {
        // The known input count only sizes the list; the iterator decides what is added.
        List<ClcObject> inputObjects = new ArrayList<>(getInputObjectsCount());
        KnownEndIterator<? extends ClcObject> iter = getInputObjectsIterator();
        while (iter.hasNext()) {
            ClcObject inputObject = iter.next();
            inputObjects.add(inputObject);
        }
        return inputObjects;
    }

    private ExportAlgoParameters getExportParameters() {
        // Re-interprets the current parameters on each call, so every caller sees the latest
        // values.
        return exportPlugin.getParameters(getParameters());
    }

    private File getValidatedOutputDirectory() throws AlgoException {
        ExportAlgoParameters exportParameters = getExportParameters();
        // The configured destination is passed through the overridable getActualOutputDirectory
        // hook before validation.
        File directory = exportParameters.outputDestination.getFile();
        directory = getActualOutputDirectory(directory);
        try {
            exportDestinationHandler.validateOutputDirectory(directory);
        } catch (ExportDirectoryException e) {
            // Directory problems are rethrown as AlgoException with the same message, so they
            // reach the caller as algo errors.
            throw new AlgoException(e.getMessage(), e);
        }
        return directory;
    }

    private boolean mainExportLoop(OutputHandler handler, List<ClcObject> inputObjects, ExportAlgoParameters exportParameters, File directory, String fileExtension, String filenamePattern, List<File> exportedFiles) throws InterruptedException, IOException, PersistenceException, ExportException {
        final Compression compression = exportParameters.compression.get();
        // The state carries the directory, compression, pattern and user name that every
        // destination and name formatting step reads.
        final ExportAlgoState state = new ExportAlgoState(this, handler, directory, compression, filenamePattern, getApplicationContext().getUserContext().getUsername());

        // The per-entry destination is always built, and in one-file mode it becomes the delegate
        // of the one-file wrapper.
        final AbstractExportDestination filePerEntryExportDestination = getExportDestination(state, inputObjects, fileExtension);
        final AbstractExportDestination exportDestination;
        // A null oneFile key means per-entry output.
        if (exportParameters.oneFile != null && exportParameters.oneFile.get()) {
            exportDestination = new OneFileExportDestination(filePerEntryExportDestination);
        } else {
            exportDestination = filePerEntryExportDestination;
        }
        // The stream generator always works on the per-entry destination, not on the one-file
        // wrapper, so each stream it hands out gets its own item.
        state.setOutputStreamGenerator(new ExportDestinationAsExportOutputStreamGenerator(filePerEntryExportDestination, inputObjects, fileExtension));

        final Activity activity = getActivity();
        // A single input is named in the activity text; any other count is shown as a count of
        // objects.
        if (inputObjects.size() == 1) {
            activity.setCurrentActivity("Exporting " + inputObjects.get(0).getName());
        } else {
            activity.setCurrentActivity("Exporting " + StringTools.getCountString(inputObjects.size(), "object"));
        }

        // Stays false if doExport throws, so the finally block aborts and deletes partial output.
        boolean success = false;
        try {
            final ExportContext ctx = new ClcExportContextImpl(inputObjects, state, exportDestination, handler);
            success = exportPlugin.doExport(inputObjects, ctx);

            // Progress is set to complete and status is reported only when doExport returns
            // normally.
            activity.setProgress(1.0);
            reportExportStatus(state, success);

        } finally {
            // The nested finally collects the exported files even if finish or abort throws.
            try {
                if (success) {
                    exportDestination.finish();
                } else {
                    exportDestination.abort();
                }
            } finally {
                exportedFiles.addAll(exportDestination.getExportedFiles());
            }
        }
        return success;
    }

    /**
     * NONE and GZIP share the directory destination, which applies compression per file when
     * streams are opened; ZIP writes all items into one archive named after the first input.
     */
    private AbstractExportDestination getExportDestination(ExportAlgoState state, List<ClcObject> inputObjects, String fileExtension) {
        final Compression compression = state.getCompression();
        switch (compression) {
            case NONE:
            case GZIP:
                return new DirectoryExportDestination(state, fileExtension);
            case ZIP:
                final String firstInputName = inputObjects.get(0).getName();
                return new ZipExportDestination(state, fileExtension, firstInputName);
        }
        // Reached only for a compression value the switch does not list.
        throw new IllegalArgumentException("Unrecognized compression " + compression);
    }

    @Override
    public void checkParametersAndInput(final Target<String> problems) {
        super.checkParametersAndInput(problems);

        final ExportAlgoParameters interpreter = getExportParameters();
        // A missing key or a null value both count as per-entry mode.
        boolean oneFile = false;
        if (interpreter.oneFile != null && interpreter.oneFile.get() != null) {
            oneFile = interpreter.oneFile.get();
        }

        if (oneFile) {
            // The size 5 is only an initial capacity; every input's class is added, duplicates
            // included.
            final List<Class<?>> inputObjectList = new ArrayList<>(5);
            final List<ClcObject> inputObjects = new ArrayList<>();
            final KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
            while (inputObjectsIterator.hasNext()) {
                ClcObject inputObject = inputObjectsIterator.next();
                inputObjectList.add(inputObject.getClass());
                inputObjects.add(inputObject);
            }
            if (!exportPlugin.canExport(inputObjectList.toArray(new Class<?>[inputObjectList.size()]))) {
                // When the combination is rejected, the plugin's own parameter checks are skipped.
                problems.put("Exporter cannot handle the combination of input objects");
            } else {
                exportPlugin.checkParametersAndInput(inputObjects.toArray(new ClcObject[inputObjects.size()]), interpreter, problems);
            }
        } else {
            final KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
            while (inputObjectsIterator.hasNext()) {
                ClcObject inputObject = inputObjectsIterator.next();
                // Each rejected object adds its own problem naming the object and its type, and
                // the remaining objects are still checked.
                if (!exportPlugin.canExport(new Class<?>[]{inputObject.getClass()})) {
                    problems.put(
                            "Exporter cannot handle the object " + inputObject.getName() + " because it is of type " + inputObject.getTypeName()
                    );
                } else {
                    exportPlugin.checkParametersAndInput(new ClcObject[]{inputObject}, interpreter, problems);
                }
            }
        }
    }

    @Override
    protected ExportAlgoParameters getInterpreter(AlgoParameters parameters) {
        // The plugin decides how raw parameters are interpreted, so the base class sees the
        // plugin's parameter view.
        return exportPlugin.getParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // The plugin's interpreter writes its defaults into the parameter object created by the
        // base class, and that object is what is returned.
        final AlgoParameters result = super.createNewDefaultParameterObject();
        final ExportAlgoParameters params = exportPlugin.getParameters(result);
        params.setToDefault();
        return result;
    }

    /**
     * Formats the name pattern into a file name plus optional folders, then resolves them under
     * the output root with the compression's extension.
     */
    static File getDestinationFile(final ExportAlgoState state, String inputName, String fileExtension, int counter, Collection<? extends OutputNameFormatContributor> outputNameFormatContributors) throws IOException {
        final String filenamePattern = state.getFilenamePattern();
        final String userName = state.getUserName();
        final WorkflowOutputPath path = getPathForExport(filenamePattern, userName, inputName, fileExtension, counter, outputNameFormatContributors);
        final String baseFileName = path.getName();
        final Optional<Path> optionalFolders = path.getPath();
        return getDestinationFile(state, baseFileName, optionalFolders);
    }

    private static File getDestinationFile(final ExportAlgoState state, String fileName, final Optional<Path> optionalFolders) throws IOException {
        final Compression compression = state.getCompression();
        // Uses the run's compression; per-file receivers call the four-argument overload directly
        // to pass their own compression.
        return getDestinationFile(state, compression, fileName, optionalFolders);
    }

    private static File getDestinationFile(final ExportAlgoState state, final Compression compression, String fileName, final Optional<Path> optionalFolders) throws IOException {
        // The root comes from the state's absolute output path, so relative folders from the
        // pattern land under it.
        final File rootOutputDirectory = new File(state.getAbsolutePathOfOutputDir());
        // The compression's extension is handed on so the final name reflects whether the file is
        // gzipped.
        final String compressionExtension = compression.getExtension();
        return ExportDirectoryTools.getDestinationFile(rootOutputDirectory, fileName, optionalFolders, compressionExtension);
    }

    /**
     * Replace the filename pattern to produce the filename for this object.
     *
     * @param filenamePattern  The pattern.
     * @param userName         The name of the user.
     * @param inputName        The name of the object.
     * @param fileExtension    The extension.
     * @param counter          The number of this object (running order)
     * @return The pattern with replaced values
     */
    public static String replaceFileNameForExport(String filenamePattern, final String userName, final String inputName, final String fileExtension, int counter) {
        // Formats with no extra contributors, so only the default contributors and the given
        // values shape the name.
        return replaceFileNameForExport(filenamePattern, userName, inputName, fileExtension, counter, Collections.<OutputNameFormatContributor>emptySet());
    }

    /**
     * Formats the output path of an exported file from the pattern, the default contributors
     * and the given contributors.
     */
    private static WorkflowOutputPath getPathForExport(String filenamePattern, String userName, String inputName, String fileExtension, int counter, Collection<? extends OutputNameFormatContributor> outputNameFormatContributors) {
        // Default contributors get the user name; the input name, extension and running count are
        // the values the pattern is filled from.
        final OutputNameContext.Builder ctxBuilder = OutputNameContext.begin()
                .addDefaultContributors(new ExportPredefinedOutputNameFormatContributorsContext(userName))
                .inputName(inputName)
                .fileExtension(fileExtension)
                .count(counter);
        // Extra contributors are added after the defaults.
        for (OutputNameFormatContributor each : outputNameFormatContributors) {
            ctxBuilder.addContributor(each);
        }
        final OutputNameContext ctx = ctxBuilder.finish();
        // The result carries both the file name and an optional folder path taken from the
        // pattern.
        final WorkflowOutputPath outputPath = ExportOutputNameFormatter.formatReturnOutputPath(filenamePattern, ctx);
        return outputPath;
    }

    private static String replaceFileNameForExport(String filenamePattern, final String userName, final String inputName, final String fileExtension, int counter, Collection<? extends OutputNameFormatContributor> outputNameFormatContributors) {
        final WorkflowOutputPath path = getPathForExport(filenamePattern, userName, inputName, fileExtension, counter, outputNameFormatContributors);
        // Only the file name is kept; any folder part produced by the pattern is dropped.
        return path.getName();
    }

    private void reportExportStatus(ExportAlgoState state, boolean succes) {
        // Warnings, joined with line separators, replace the generic prefix; failure without
        // warnings gives "Export error: An error occurred during export: ".
        boolean hasWarning = false;
        String msg = ERROR_GENERAL + ": ";
        List<String> warnings = exportPlugin.getWarnings();
        if (!warnings.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String warning : warnings) {
                hasWarning = true;
                sb.append(warning);
                sb.append(Platform.getLineSeparator());
            }
            if (sb.length() > 0) {
                msg = sb.toString();
            }
        }

        // Plugin log lines are always posted as status, whatever the outcome.
        for (String logMessage : exportPlugin.getLogs()) {
            state.getHandler().postStatus(logMessage, this);
        }

        if (!succes) {
            // Failure is reported as an error; success with warnings as a warning; success without
            // warnings posts no message.
            state.getHandler().postMessage("Export error: " + msg, this);
        } else if (hasWarning) {
            state.getHandler().postMessage("Export warning: " + msg, this);
        }
    }

    private static BufferedOutputStream getOutputStream(File file, Compression compression) throws FileNotFoundException, IOException {
        // ZIP output is written through the zip destination's own stream, so this method rejects
        // it.
        switch (compression) {
            case NONE:
                return new BufferedOutputStream(new FileOutputStream(file));
            case GZIP:
                // Gzip uses a 64 KiB buffer, and the anonymous subclass reaches the protected
                // deflater to set compression level 3.
                final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(file), 65536) {{
                    def.setLevel(3);
                }};
                return new BufferedOutputStream(gzipOutputStream);
            case ZIP:
                throw new IllegalArgumentException("Did not expect this to be called for zips");
            default:
                throw new IllegalArgumentException("Unexpected compression " + compression);
        }
    }

    /**
     * Hook for subclasses to redirect the output directory; the base version returns it unchanged.
     */
    protected File getActualOutputDirectory(File directory) throws AlgoException {
        return directory;
    }

    /**
     * Shared bookkeeping for destinations: the file being written is reported to the state,
     * finished files are collected, receivers opened by the stream generator are tracked, and a
     * running counter feeds file naming.
     */
    private abstract class AbstractExportDestination implements ExportDestination {

        protected final ExportAlgoState state;
        protected final String fileExtension;

        /**
         * Gets only files whose receiver or archive was closed without error.
         */
        protected final List<File> exportedFiles = new ArrayList<>();
        /**
         * Receivers opened through the stream generator; the plugin never ends these itself, so
         * the destination ends them at the next zip item or at finish or abort.
         */
        private final Collection<ExportReceiver> managedExportReceivers = new ArrayList<>();
        /**
         * Starts at 1 and is raised by each ended receiver, so the Nth item is named with count N.
         */
        protected int outputCounter = 1;

        /**
         * The most recent object a receiver was named after; the stream generator uses it to name
         * extra streams.
         */
        private ClcObject lastObject = null;

        public AbstractExportDestination(ExportAlgoState state, String fileExtension) {
            this.state = state;
            this.fileExtension = fileExtension;
        }

        protected void exportingToFile(File file) {
            // Reported to the state before the stream is opened, so the state knows the current
            // target file.
            state.setFile(file);
        }

        protected void exportedToFile(File file) {
            exportedFiles.add(file);
        }

        protected void basedOnObject(ClcObject object) {
            lastObject = object;
        }

        public abstract void finish() throws IOException;

        public abstract void abort() throws IOException;

        public ClcObject getLastObject() {
            return lastObject;
        }

        public void manageExportReceiver(ExportReceiver exportReceiver) {
            managedExportReceivers.add(exportReceiver);
        }

        public List<File> getExportedFiles() {
            return exportedFiles;
        }

        protected void endManagedExportReceivers() throws IOException {
            // Each managed receiver is ended once, then the list is cleared so a later call does
            // not end them again.
            if (managedExportReceivers.size() > 0) {
                for (ExportReceiver managedExportReceiver : managedExportReceivers) {
                    managedExportReceiver.endItem();
                }
                managedExportReceivers.clear();
            }
        }

        /**
         * Receivers start with the destination's extension; once nameByObject has been called the
         * extension is locked, because the name already includes it.
         */
        protected abstract class AbstractExportReceiver implements ExportReceiver {
            private String extension = fileExtension;
            private boolean nameByObjectCalled = false;

            public ExportReceiver extension(String extension) throws IllegalStateException {
                if (nameByObjectCalled) {
                    throw new IllegalStateException("Cannot set extension after call to nameByObject");
                }
                this.extension = extension;
                return this;
            }

            protected WorkflowOutputPath getPathForNameByObject(final ClcObject object) {
                // The name uses the current counter, so it reflects how many items have been ended
                // so far.
                final Collection<? extends OutputNameFormatContributor> contributors = outputNameFormatContributorsHolder.getContributors();
                final WorkflowOutputPath outputPath = getPathForExport(state.getFilenamePattern(), state.getUserName(), object.getName(),
                        extension, outputCounter, contributors);
                nameByObjectCalled = true;
                return outputPath;
            }

            @Override
            public ExportDestination endItem() throws IOException {
                // Every ended item advances the shared counter used for later names.
                outputCounter++;
                return AbstractExportDestination.this;
            }
        }
    }

    /**
     * All items go into one zip archive that is created lazily on the first beginItem; each item
     * becomes one entry.
     */
    private class ZipExportDestination extends AbstractExportDestination {

        private final String firstInputName;

        private File zipFile;
        private ZipOutputStream zipOutputStream = null;
        /**
         * Every receiver returns this one shared buffered stream; its close does nothing, so a
         * plugin closing it cannot close the archive.
         */
        private MuteCloseBufferedOutputStream bufferedOutputStream = null;

        public ZipExportDestination(ExportAlgoState state, String fileExtension, String firstInputName) {
            super(state, fileExtension);
            this.firstInputName = firstInputName;
        }

        @Override
        public ExportReceiver beginItem() throws IOException {
            // Only the first call creates the archive; it is named after the first input with the
            // counter at that moment, which is 1.
            if (zipOutputStream == null) {
                zipFile = getDestinationFileByInputName(firstInputName);
                exportingToFile(zipFile);

                zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
                bufferedOutputStream = new MuteCloseBufferedOutputStream(zipOutputStream);
            }
            // Open managed receivers are ended first, because the archive can hold only one open
            // entry at a time.
            endManagedExportReceivers();
            return new ZipExportReceiver();
        }

        @Override
        public void finish() throws IOException {
            // Managed entries are closed before the archive itself; the archive is recorded as
            // exported only when closing succeeds.
            endManagedExportReceivers();
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                    exportedToFile(zipFile);
                } catch (IOException e) {
                    // A failed close leaves a broken archive, so it is deleted before the error is
                    // rethrown.
                    zipFile.delete();
                    throw e;
                }
            }
        }

        @Override
        public void abort() throws IOException {
            // Closes the archive if it was opened and always deletes it, so an aborted run leaves
            // no zip behind.
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (zipFile != null) {
                    zipFile.delete();
                }
            } catch (IOException e) {
                zipFile.delete();
                throw e;
            }
        }

        private File getDestinationFileByInputName(String inputName) throws IOException {
            final Collection<? extends OutputNameFormatContributor> contributors = outputNameFormatContributorsHolder.getContributors();
            return getDestinationFile(state, inputName, fileExtension, outputCounter, contributors);
        }

        private class ZipExportReceiver extends AbstractExportReceiver {

            /**
             * Empty unless set, so entries are placed at the archive root by default.
             */
            private List<String> subDirs = Collections.emptyList();
            private String filename;
            /**
             * Set once the entry has been opened; later naming calls no longer affect the entry.
             */
            private boolean startedNewEntry = false;

            @Override
            public ExportReceiver filename(String filename) {
                this.filename = filename;
                return this;
            }

            @Override
            public ExportReceiver nameByObject(ClcObject object) {
                basedOnObject(object);
                final WorkflowOutputPath path = getPathForNameByObject(object);
                final String filename = path.getName();
                return filename(filename);
            }

            @Override
            public BufferedOutputStream getOutputStream() throws IOException {
                ensureStartedNewEntry();
                return bufferedOutputStream;
            }

            @Override
            public ExportReceiver forceNotCompressed() {
                return this;
            }

            /**
             * Opens the entry lazily on first access and needs a file name; sub-directories are
             * joined with "/", e.g. ["a", "b"] with "x.txt" gives "a/b/x.txt".
             */
            private void ensureStartedNewEntry() throws IOException {
                if (startedNewEntry) {
                    return;
                }
                if (filename == null) {
                    throw new IOException("The name of the file has not been set yet");
                }

                final String fullFilename;
                if (subDirs.size() > 0) {
                    String separator = "/";
                    fullFilename = StringUtils.join(subDirs, separator) + separator + filename;
                } else {
                    fullFilename = filename;
                }
                zipOutputStream.putNextEntry(new ZipEntry(fullFilename));
                startedNewEntry = true;
            }

            @Override
            public String getFilename() {
                return filename;
            }

            @Override
            public ExportReceiver subDirectories(List<String> subDirs) {
                this.subDirs = subDirs;
                return this;
            }

            @Override
            public ExportDestination endItem() throws IOException {
                // The flush pushes buffered bytes into this entry before it is closed; without it
                // they would spill into the next entry.
                ensureStartedNewEntry(); // Ensure empty zip entries
                bufferedOutputStream.flush();
                zipOutputStream.closeEntry();
                return super.endItem();
            }
        }
    }

    /**
     * A buffered stream whose close() does nothing, so the underlying stream can be written to
     * several times. The underlying stream must be closed by other means.
     */
    private static class MuteCloseBufferedOutputStream extends BufferedOutputStream {

        public MuteCloseBufferedOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() {
            // muted on purpose
        }
    }

    /**
     * Writes each item to its own file under the output directory, compressed per the run's
     * setting unless a receiver opts out.
     */
    private class DirectoryExportDestination extends AbstractExportDestination {

        private final Compression compression;
        /**
         * Receivers begun but not yet ended; abort closes them and deletes their partial files.
         */
        private final Collection<FileExportReceiver> unfinishedReceivers = new ArrayList<>();

        public DirectoryExportDestination(ExportAlgoState state, String fileExtension) {
            super(state, fileExtension);
            compression = state.getCompression();
        }

        @Override
        public ExportReceiver beginItem() throws IOException {
            // No file is touched until the receiver's stream is first requested.
            final FileExportReceiver newReceiver = new FileExportReceiver();
            unfinishedReceivers.add(newReceiver);
            return newReceiver;
        }

        @Override
        public void finish() throws IOException {
            endManagedExportReceivers();
        }

        @Override
        public void abort() throws IOException {
            // Managed receivers are ended first, which records them and removes them from the
            // unfinished list; every remaining receiver is aborted even if one fails, and the
            // first failure is rethrown.
            endManagedExportReceivers();
            IOException firstException = null;
            for (final FileExportReceiver receiver : unfinishedReceivers) {
                try {
                    receiver.abort();
                } catch (IOException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }
            if (firstException != null) {
                throw firstException;
            }
        }

        private class FileExportReceiver extends AbstractExportReceiver {

            /**
             * Starts from the destination's compression and can be turned off for this file only.
             */
            private Compression thisFileCompression = compression;

            private String filename;
            /**
             * Folders can come from the name pattern and from explicit sub-directories; both are
             * combined when the file is placed.
             */
            private Path pathByOutputPattern = null;
            private Path pathBySubDirectories = null;

            private File destinationFile;

            private BufferedOutputStream outputStream;

            private FileExportReceiver() {
            }

            @Override
            public ExportReceiver filename(String filename) {
                // Naming is locked once the destination file is fixed by opening the stream.
                if (destinationFile != null) {
                    throw new IllegalStateException("Cannot set filename after the stream is first accessed");
                }
                this.filename = filename;
                return this;
            }

            public ExportReceiver subDirectories(List<String> subDirs) {
                if (destinationFile != null) {
                    throw new IllegalStateException("Cannot set subDirectories after the stream is first accessed");
                }
                // An empty list keeps any earlier sub-directory setting; e.g. ["a", "b", "c"]
                // becomes the relative path a/b/c.
                if (subDirs.isEmpty()) {
                    return this;
                } else {
                    final String first = subDirs.get(0);
                    // The first element is passed separately because Path construction needs one
                    // first segment and a possibly empty tail.
                    final String[] tail = subDirs.subList(1, subDirs.size()).toArray(new String[subDirs.size() - 1]);
                    pathBySubDirectories = FileSystems.getDefault().getPath(first, tail);
                    return this;
                }
            }

            @Override
            public ExportReceiver nameByObject(ClcObject object) {
                if (destinationFile != null) {
                    throw new IllegalStateException("Cannot set name after the stream is first accessed");
                }
                // Records the object for the stream generator, then takes both the name and any
                // folder path from the formatted pattern.
                basedOnObject(object);
                final WorkflowOutputPath outputPath = getPathForNameByObject(object);
                final String filename = outputPath.getName();
                filename(filename);
                final Optional<Path> path = outputPath.getPath();
                if (path.isPresent()) {
                    pathByOutputPattern = path.get();
                }
                return this;
            }

            public ExportReceiver forceNotCompressed() throws IllegalStateException {
                if (destinationFile != null) {
                    throw new IllegalStateException("Cannot set to not compress after the stream is first accessed");
                }
                thisFileCompression = Compression.NONE;
                return this;
            }

            /**
             * Opens the stream on first use only; the file is fixed, reported to the state and
             * opened with this file's compression.
             */
            private void ensureOutputStream() throws IOException {
                if (outputStream != null) {
                    return;
                }
                if (filename == null) {
                    throw new IOException("The name of the output file has not been set yet");
                }
                destinationFile = determineDestinationFile();

                exportingToFile(destinationFile);
                outputStream = ExportAlgo.getOutputStream(destinationFile, thisFileCompression);
            }

            @Override
            public BufferedOutputStream getOutputStream() throws IOException {
                ensureOutputStream();
                return outputStream;
            }

            @Override
            public String getFilename() throws IOException {
                if (destinationFile != null) {
                    return destinationFile.getName();
                }
                final File dest = determineDestinationFile();
                return dest.getName();
            }

            private File determineDestinationFile() throws IOException {
                if (filename == null) {
                    throw new IllegalStateException("The name of the output file has not been set yet");
                }
                final Optional<Path> optionalPath;
                // Pattern folders come first and sub-directories are resolved beneath them, e.g.
                // "run1" and "x/y" give "run1/x/y"; with neither set, no folder is used.
                if (pathByOutputPattern == null && pathBySubDirectories == null) {
                    optionalPath = Optional.empty();
                } else {
                    final Path path;
                    if (pathByOutputPattern != null && pathBySubDirectories != null) {
                        path = pathByOutputPattern.resolve(pathBySubDirectories);
                    } else if (pathByOutputPattern != null) {
                        path = pathByOutputPattern;
                    } else {
                        path = pathBySubDirectories;
                    }
                    optionalPath = Optional.of(path);
                }
                return getDestinationFile(state, thisFileCompression, filename, optionalPath);
            }

            @Override
            public ExportDestination endItem() throws IOException {
                ensureOutputStream();
                outputStream.close();
                // Recorded only after a successful close, and removed from the unfinished list so
                // abort does not delete it.
                exportedToFile(destinationFile);
                unfinishedReceivers.remove(this);
                return super.endItem();
            }

            public void abort() throws IOException {
                // Closes and deletes the partial file; a failed delete is only logged.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (destinationFile != null) {
                    boolean deleted = destinationFile.delete();
                    if (!deleted) {
                        LOGGER.info("Failed to delete " + destinationFile);
                    }
                }
            }
        }
    }

    /**
     * Forces all content into one file
     */
    private class OneFileExportDestination extends AbstractExportDestination {

        /**
         * Performs the actual writing; this wrapper only funnels every item into one delegate
         * item.
         */
        private final AbstractExportDestination delegate;
        /**
         * The single delegate item that holds all output; created on the first beginItem and ended
         * only in finish.
         */
        private ExportReceiver delegateExportReceiver;

        public OneFileExportDestination(AbstractExportDestination delegate) {
            super(delegate.state, delegate.fileExtension);
            this.delegate = delegate;
        }

        @Override
        public ExportReceiver beginItem() throws IOException {
            if (delegateExportReceiver != null) {
                return new OneFileSubsequentExportReceiver();
            } else {
                delegateExportReceiver = delegate.beginItem();
                return new OneFileFirstExportReceiver();
            }
        }

        @Override
        public void finish() throws IOException {
            // Managed receivers are ended first, then the single delegate item, which closes the
            // file, and finally the delegate itself.
            endManagedExportReceivers();
            if (delegateExportReceiver != null) {
                delegateExportReceiver.endItem();
            }
            delegate.finish();
        }

        @Override
        public void abort() throws IOException {
            // Aborting is left entirely to the delegate, which also handles the delegate item it
            // began.
            delegate.abort();
        }

        @Override
        public List<File> getExportedFiles() {
            return delegate.getExportedFiles();
        }

        private abstract class OneFileExportReceiver implements ExportReceiver {

            /**
             * A non-closing wrapper lets a plugin close each item's stream without closing the
             * shared file.
             */
            private MuteCloseBufferedOutputStream outputStream;

            public OneFileExportReceiver() {
            }

            @Override
            public String getFilename() throws IOException {
                return delegateExportReceiver.getFilename();
            }

            @Override
            public BufferedOutputStream getOutputStream() throws IOException {
                // Each receiver wraps the delegate's stream once, so every item writes into the
                // same underlying file.
                if (outputStream == null) {
                    outputStream = new MuteCloseBufferedOutputStream(delegateExportReceiver.getOutputStream());
                }
                return outputStream;
            }

            @Override
            public ExportDestination endItem() throws IOException {
                if (outputStream != null) {
                    outputStream.flush();
                }
                return OneFileExportDestination.this;
            }
        }

        private class OneFileFirstExportReceiver extends OneFileExportReceiver {

            public OneFileFirstExportReceiver() {
                super();
            }

            /**
             * Naming calls on the first receiver decide the one file's name, folders, extension
             * and compression.
             */
            @Override
            public ExportReceiver filename(String filename) {
                delegateExportReceiver.filename(filename);
                return this;
            }

            @Override
            public ExportReceiver subDirectories(List<String> subDirs) {
                delegateExportReceiver.subDirectories(subDirs);
                return this;
            }

            @Override
            public ExportReceiver extension(String extension) {
                delegateExportReceiver.extension(extension);
                return this;
            }

            @Override
            public ExportReceiver nameByObject(ClcObject object) {
                delegateExportReceiver.nameByObject(object);
                return this;
            }

            @Override
            public ExportReceiver forceNotCompressed() throws IllegalStateException {
                delegateExportReceiver.forceNotCompressed();
                return this;
            }
        }

        private class OneFileSubsequentExportReceiver extends OneFileExportReceiver {

            public OneFileSubsequentExportReceiver() {
                super();
            }

            /**
             * Later receivers cannot rename or relocate the file, so their naming calls do
             * nothing.
             */
            @Override
            public ExportReceiver filename(String filename) {
                return this;
            }

            @Override
            public ExportReceiver subDirectories(List<String> subDirs) {
                return this;
            }

            @Override
            public ExportReceiver nameByObject(ClcObject object) {
                return this;
            }

            @Override
            public ExportReceiver extension(String extension) {
                return this;
            }

            @Override
            public ExportReceiver forceNotCompressed() throws IllegalStateException {
                return this;
            }
        }

    }

    /**
     * The plugin's view of the run: inputs, state properties, destination, activity, messages and
     * metadata.
     */
    private class ClcExportContextImpl implements ClcExportContext {

        private final Collection<ClcObject> inputs;
        private final ExportAlgoState state;
        private final ExportDestination destination;
        private final MessageHandler messageHandler;

        private MetadataLookup metadataLookup;

        public ClcExportContextImpl(Collection<ClcObject> inputs, ExportAlgoState state, ExportDestination destination, OutputHandler outputHandler) {
            this.inputs = inputs;
            this.state = state;
            this.destination = destination;
            // Messages from the plugin are posted to the run's output handler under this algo.
            this.messageHandler = new OutputHandlerAsMessageHandler(outputHandler, ExportAlgo.this);
        }

        public Map<String, Object> getProperties() {
            return state.getProperties();
        }

        @Override
        public ExportDestination getDestination() {
            return destination;
        }

        public boolean isOneFile() {
            // Re-reads the parameters, treating a missing key as per-entry mode.
            final BooleanKey oneFile = getExportParameters().oneFile;
            if (oneFile == null) {
                return false;
            }
            return oneFile.get();
        }

        @Override
        public Activity getActivity() {
            return ExportAlgo.this.getActivity();
        }

        public MessageHandler getMessageHandler() {
            return messageHandler;
        }

        @Override
        public MetadataLookup getMetadataLookup() {
            // Built on first request and cached; with a source set, the current iteration's
            // metadata is combined with the inputs' direct associations, iteration first.
            if (metadataLookup == null) {
                final MetadataLookup byDirectAssociations = new ObjectAssociationsAsMetadataLookup(getApplicationContext(), inputs);
                if (currentMetadataLookupSource != null) {
                    CurrentMetadataLookup currentMetadataLookup = currentMetadataLookupSource.getCurrentMetadataLookup();
                    final MetadataLookup byIterations = new CurrentMetadataLookupAsMetadataLookup(currentMetadataLookup);
                    metadataLookup = new CompositeMetadataLookup(byIterations, byDirectAssociations);
                } else {
                    metadataLookup = byDirectAssociations;
                }
            }
            return metadataLookup;
        }
    }

    /**
     * Supplies the run's user name to the default name contributors.
     */
    private static class ExportPredefinedOutputNameFormatContributorsContext implements PredefinedOutputNameFormatContributorsContext {

        private final String username;

        public ExportPredefinedOutputNameFormatContributorsContext(final String username) {
            this.username = username;
        }

        @Override
        public String getUsername() {
            return username;
        }
    }

    /**
     * Gives the plugin extra streams on demand; each opens a new item on the per-entry
     * destination, named after the last named object or else the first input.
     */
    private static class ExportDestinationAsExportOutputStreamGenerator implements ExportOutputStreamGenerator {

        private final AbstractExportDestination exportDestination;
        private final List<? extends ClcObject> inputObjects;
        private final String baseExtension;

        public ExportDestinationAsExportOutputStreamGenerator(AbstractExportDestination exportDestination, List<? extends ClcObject> inputObjects, String baseExtension) {
            this.exportDestination = exportDestination;
            this.inputObjects = inputObjects;
            this.baseExtension = baseExtension;
        }

        @Override
        public BufferedOutputStream newStream(String extension) throws IllegalStateException, IOException {
            ClcObject baseOnObject = exportDestination.getLastObject();
            // Before any receiver has been named after an object, the first input is used for
            // naming.
            if (baseOnObject == null) {
                baseOnObject = inputObjects.iterator().next();
            }

            final ExportDestination.ExportReceiver receiver = exportDestination.beginItem().extension(extension).nameByObject(baseOnObject);
            // Registered as managed so the destination ends it at the next zip item or at finish,
            // since the plugin only receives the stream.
            exportDestination.manageExportReceiver(receiver);
            final BufferedOutputStream outputStream = receiver.getOutputStream();
            return outputStream;
        }

        @Override
        public BufferedOutputStream newStream() throws IllegalStateException, IOException {
            // Without an explicit extension, the run's base extension is used.
            return newStream(baseExtension);
        }

    }
}
