/*
 * Runs an ExportPlugin as a streaming algorithm that writes its input objects to files in an
 * output directory. calculate resolves the plugin's parameters and the objects to export, makes
 * sure the directory exists, then picks a sink. Plain and gzip output use one PerObjectTarget per
 * object, or a single one when oneFile is set. Zip output uses one ZipTarget whose entries hold
 * the objects. Each sink hands a buffered stream to the plugin through exportToStream, and finish
 * keeps or deletes the files by the plugin's result. A shared ExportAlgoContext carries the
 * current writer and naming inputs; the plugin can write extra files through DirectoryDestination,
 * reached from ExportContextImpl.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters.Compression;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.io.ExportDestination;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algo.export.destination.ExportDirectoryTools;
import com.zalvevio.api.clc.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupAsMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSettableAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.CompositeMetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.ObjectAssociationsAsMetadataLookup;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool.ParameterReplacement;
import com.zalvevio.api.free.datatypes.ClcObject;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

import static com.zalvevio.api.clc.workflow.util.WorkflowBaseTool.filenamePatternReplace;

/**
 * Algorithm that exports its input objects to files using an ExportPlugin.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExportPluginAlgo extends Algo implements CurrentMetadataLookupSettableAlgo {

    /**
     * Prefix of the display name built in getName.
     */
    public static final String EXPORT_PREFIX = "Export ";
    /**
     * Supplies the format, the parameter interpreter, the input checks and the actual writing;
     * calculate disposes it in its finally block.
     */
    private final ExportPlugin plugin;
    /**
     * Set from outside through setCurrentMetadataLookupSource and may stay null, in which case
     * getMetadataLookup uses object associations alone.
     */
    private CurrentMetadataLookupSource metadataLookupSource;

    /**
     * The single input channel copies name, description, type, class key and multiplicity from the
     * plugin's default channel into an ExportInputChannel bound to the plugin.
     */
    public ExportPluginAlgo(ApplicationContext context, ExportPlugin plugin) {
        super(context);
        this.plugin = plugin;
        InputChannel canExport = plugin.canExport().createDefaultInputChannel();
        addInputChannel(ExportInputChannel.create(plugin, canExport.getName(),
                canExport.getDescription(), canExport.getType(),
                canExport.getClassKey(), canExport.getMultiplicity()));
    }

    @Override
    public String getName() {
        return EXPORT_PREFIX + plugin.getName();
    }

    @Override
    public String getClassKey() {
        return "export_algo_" + plugin.getClassKey();
    }

    @Override
    public double getVersion() {
        // Moves the plugin version onto a base of 1.2: a plugin at 1.0 gives 1.2, one at 1.5 gives
        // 1.7.
        return 1.2 + (plugin.getVersion() - 1.0);
    }

    

    @Override
    public void setCurrentMetadataLookupSource(CurrentMetadataLookupSource source) {
        this.metadataLookupSource = source;
    }

    /**
     * The plugin is disposed even when exportFiles throws.
     */
    @Override
    public void calculate(OutputHandler out, CallableExecutor ex) throws AlgoException {
        try {
            exportFiles(out, ex);
        } finally {
            plugin.dispose();
        }
    }

    /**
     * Parameters and objects are resolved before the directory is touched. Directory problems only
     * post a message and end the run without an exception. A false export result becomes
     * AlgoWarningException when the plugin has warnings, else AlgoException. Cancellation posts a
     * message and returns normally. IllegalStateException and OutOfMemoryError are rethrown
     * unchanged.
     */
    private void exportFiles(OutputHandler out, CallableExecutor callableExecutor) throws AlgoException {
        final ExportAlgoParameters params = getExportParameters();
        List<ClcObject> objectsToExport = getObjectsToExport(params);
        //directory the exported files are written to.
        final File outputDir = getOutputDirectory();
        // The outcome of mkdirs is judged by the exists test that follows rather than by its
        // return value.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        if (outputDir.exists()) {
            // A plain file already sitting at the path stops the run with a message instead of an
            // exception.
            if (!outputDir.isDirectory()) {
                out.postMessage(outputDir.getAbsolutePath() + " is not a directory", this);
                return;
            }
        } else {
            out.postMessage(outputDir.getAbsolutePath() + " could not be created", this);
            return;
        }
        // Only the first extension the format lists is used; a format with none leaves it as the
        // empty string.
        String extension = "";
        if (plugin.getExportFormat().getFileExtension().length > 0) {
            extension = plugin.getExportFormat().getFileExtension()[0];
        }
        final String fileNamePattern = params.fileNamePattern.get();
        boolean success;
        // The sinks fill this list as they finish, so the finally block can report files kept
        // before an exception.
        List<File> exportedFiles = new ArrayList<>(objectsToExport.size());
        try {
            success = exportWithCompression(out, objectsToExport, params, outputDir, extension, fileNamePattern, exportedFiles);
            if (!success) {
                final List<String> w = plugin.getWarnings();
                if (!w.isEmpty()) {
                    throw new AlgoWarningException(w);
                } else {
                    throw new AlgoException("An error occurred during export");
                }
            }
        } catch (PersistenceException ex) {
            out.postMessage("A persistence error occurred: " + ex.getMessage(), this);
            throw new AlgoException(ex);
        } catch (IOException ex) {
            out.postMessage("Export warning: " + ex.getMessage(), this);
            throw new AlgoException(ex);
        } catch (InterruptedException ex) {
            // A cancelled export is reported as a message instead of an error.
            out.postMessage("Export was cancelled", this);
            return;
        } catch (IllegalStateException ex) {
            out.postMessage("An error occurred during export: " + ex.getMessage(), this);
            throw ex;
        } catch (OutOfMemoryError ex) {
            out.postMessage("Out of memory", this);
            throw ex;
        } catch (ExportException ex) {
            out.postMessage(ex.getMessage(), this);
            throw new AlgoWarningException(ex);
        } finally {
            // Runs on success, failure and cancellation alike.
            doneExportingFiles(out, exportedFiles);
        }
    }

    /**
     * Objects supplied by the plugin take precedence; an empty list falls back to the algorithm's
     * own inputs.
     */
    private List<ClcObject> getObjectsToExport(ExportAlgoParameters params) {
        final List<ClcObject> alternativeObjects = plugin.getAlternativeInputObjects(params);
        List<ClcObject> objectsToExport;
        objectsToExport = alternativeObjects.isEmpty() ? collectInputObjects() : alternativeObjects;
        return objectsToExport;
    }

    /**
     * Each input is cast to ClcObject, so an input of any other type fails here with
     * ClassCastException.
     */
    private List<ClcObject> collectInputObjects() {
        List<ClcObject> list = new ArrayList<>(getInputObjectsCount());
        for (final KnownEndIterator it = getInputObjectsIterator(); it.hasNext();) {
            list.add((ClcObject) it.next());
        }
        return list;
    }

    /**
     * Returns the plugin's interpretation of the current parameters.
     */
    private ExportAlgoParameters getExportParameters() {
        return plugin.getParameters(getParameters());
    }

    /**
     * The destination comes from a fresh parameter interpretation and passes through
     * validateOutputDirectory, which subclasses may override.
     */
    private File getOutputDirectory() throws AlgoException {
        return validateOutputDirectory(getExportParameters().outputDestination.getFile());
    }

    private boolean exportWithCompression(OutputHandler out,
            List<ClcObject> objectsToExport, ExportAlgoParameters params,
            File outputDir, String extension, String fileNamePattern,
            List<File> exportedFiles) throws InterruptedException,
            IOException, PersistenceException, ExportException {
        final Compression compression = params.compression.get();
        // One context is shared by every sink and receiver of this run; the current user name is
        // handed to it with the handler, directory, compression and pattern.
        final ExportAlgoContext ctx = new ExportAlgoContext(out, outputDir, compression, fileNamePattern, getApplicationContext().getUserContext().getUsername());
        boolean result;
        // ZIP collects all objects in one shared archive; every other compression, GZIP included,
        // goes through per-object files.
        if (compression != Compression.ZIP) {
            result = exportPerObject(ctx, objectsToExport, params, extension, exportedFiles);
        } else {
            result = exportAsZip(ctx, objectsToExport, params, extension, exportedFiles);
        }
        return result;
    }

    /**
     * With oneFile, all objects go into one file named after the first object with counter 1.
     * Otherwise each object gets its own PerObjectTarget, numbered from 1, and a child activity.
     * Both branches read the first element or iterate, and the oneFile branch requires a non-empty
     * list.
     */
    private boolean exportPerObject(ExportAlgoContext ctx,
            List<ClcObject> objectsToExport, ExportAlgoParameters params,
            String extension, List<File> exportedFiles) throws PersistenceException, InterruptedException, IOException, ExportException {
        if (params.oneFile != null && params.oneFile.get()) {
            ctx.setWriter(new PerObjectTarget(ctx, objectsToExport.get(0).getName(), extension, 1));
            return exportToTarget(objectsToExport, ctx, exportedFiles, getActivity());
        } else {
            int counter = 1;
            boolean result = true;
            for (ClcObject obj : objectsToExport) {
                // Each child activity covers an equal share of progress: with 4 objects each
                // covers 0.25.
                Activity actSubSet = getActivity().getChildActivity(1.0 / objectsToExport.size());
                ctx.setWriter(new PerObjectTarget(ctx, obj.getName(), extension, counter));
                // Results are ANDed, so one failed object makes the overall result false while
                // later objects still export.
                result &= exportToTarget(Collections.singletonList(obj), ctx, exportedFiles, actSubSet);
                counter++;
                actSubSet.setProgress(1.0);
                // The stop request is checked after each object has finished.
                if (getActivity().shouldStop()) {
                    //stop exporting
                    break;
                }
            }
            return result;
        }
    }

    /**
     * A single ZipTarget named after the first object holds everything. With oneFile the plugin
     * writes once through exportToTarget. Otherwise each object becomes an entry, named through
     * setEntryName before openDefaultStream adds it. The first failed object returns false at
     * once, and finish(false) in the finally block then deletes the archive. A stop request
     * returns the last result, so the archive written so far is kept.
     */
    private boolean exportAsZip(ExportAlgoContext ctx,
            List<ClcObject> objectsToExport, ExportAlgoParameters params,
            String extension, List<File> exportedFiles) throws PersistenceException, InterruptedException, IOException, ExportException {
        final ZipTarget target = new ZipTarget(ctx, objectsToExport.get(0).getName(), extension);
        // Starts false so that an exception before any object completes makes finish delete the
        // archive.
        boolean result = false;
        ctx.setWriter(target);
        if (params.oneFile != null && params.oneFile.get()) {
            return exportToTarget(objectsToExport, ctx, exportedFiles, getActivity());
        } else {
            try {
                for (ClcObject obj : objectsToExport) {
                    Activity actSubSet = getActivity().getChildActivity(1.0 / objectsToExport.size());
                    target.setEntryName(obj.getName());
                    BufferedOutputStream str = target.openDefaultStream();
                    result = exportToStream(Collections.singletonList(obj), str, ctx, actSubSet);
                    if (!result) {
                        return false;
                    }
                    actSubSet.setProgress(1.0);
                    if (getActivity().shouldStop()) {
                        //stop exporting
                        return result;
                    }
                }
            } finally {
                try {
                    target.finish(result);
                } finally {
                    // Runs even when finish throws, so files recorded before the failure still
                    // reach the report.
                    exportedFiles.addAll(target.getWrittenFiles());
                }
            }
        }
        return result;
    }

    @Override
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        final ExportAlgoParameters p = getExportParameters();
        if (p.oneFile != null && p.oneFile.get() != null && p.oneFile.get()) {
            /*
             * Check the canExport method in case a single file can hold multiple items.
             */
            List<Class<?>> classes = new ArrayList<>(5);
            final List<ClcObject> inputs = new ArrayList<>();
            for (final KnownEndIterator it = getInputObjectsIterator(); it.hasNext();) {
                final ClcObject input = (ClcObject) it.next();
                classes.add(input.getClass());
                inputs.add(input);
            }
            if (!plugin.canExport(classes.toArray(new Class[classes.size()]))) {
                target.put("Exporter cannot handle the combination of input objects");
                return;
            } else {
                plugin.checkParametersAndInput(inputs.toArray(new ClcObject[inputs.size()]), p, target);
            }
        } else {
            for (final KnownEndIterator it = getInputObjectsIterator(); it.hasNext();) {
                final ClcObject obj = (ClcObject) it.next();
                if (!plugin.canExport(new Class[]{obj.getClass()})) {
                    target.put("Exporter cannot handle the object " + obj.getName() + " because it is of type " + obj.getTypeName());
                } else {
                    plugin.checkParametersAndInput(new ClcObject[]{obj}, p, target);
                }
            }
        }

    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameterObject) {
        return plugin.getParameters(parameterObject);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // Starts from the base default object and lets the plugin write its own defaults into it.
        AlgoParameters pars = super.createNewDefaultParameterObject();
        plugin.getParameters(pars).setToDefault();
        return pars;
    }

    /**
     * The context's pattern is expanded with the context label, the object name, the extension and
     * the counter. The result is split into base name and extension, and the context's file
     * extension is appended. Directory parts are dropped, the name is made legal, and uniqueFile
     * picks a free path. The pair returns the file and its short name.
     */
    static Pair<File, String> computeOutputFile(ExportAlgoContext ctx, String userFileName, String extension, int counter) throws PersistenceException {
        final String exportFileName = expandFilenamePattern(ctx.getBaseName(), ctx.getLabel(), userFileName, extension, counter);
        String baseName = FilenameUtils.removeExtension(exportFileName);
        extension = FilenameUtils.getExtension(exportFileName);
        // Example: an expansion of sample.fa with context extension gz gives extension fa.gz; an
        // expansion of sample gives just gz. An empty context extension keeps whatever the
        // expansion produced.
        if (!ctx.getFileExtension().isEmpty()) {
            if (extension.isEmpty()) {
                extension = ctx.getFileExtension();
            } else {
                String ext = extension;
                extension = ext + "." + ctx.getFileExtension();
            }
        }
        // FilenameUtils.getName strips any folders the pattern produced, so the name is placed
        // directly under the output path.
        String shortFileName = ContainerUtils.getLegalName(FilenameUtils.getName(baseName), false);
        File file = uniqueFile(ctx.getOutputFilePath(), shortFileName, extension);
        return Pair.of(file, shortFileName);
    }

    /**
     * Tries name.ext, then name.1.ext, name.2.ext and so on until a path does not exist. The
     * counter passing 5000 throws, so name.4999.ext is the last candidate checked.
     */
    private static File uniqueFile(String path, String baseName, String extension) throws PersistenceException {
        String prefix = path + File.separatorChar + baseName;
        String postfix = "." + extension;
        File exportFile = new File(prefix + postfix);
        int i = 1;
        while (exportFile.exists()) {
            exportFile = new File(prefix + "." + i + postfix);
            i++;
            if (i > 5000) {
                throw new PersistenceException("Failed to find a filename for " + baseName + ". Please remove some files before trying again.");
            }
        }
        return exportFile;
    }

    /**
     * Replaces the placeholders {user}, {input}, {extension} and {counter} in the pattern through
     * filenamePatternReplace; the last three replacements also carry the numbers 1 to 3.
     */
    public static String expandFilenamePattern(String pattern, String userName, String filename, String extension, int counter) {
        return filenamePatternReplace(pattern,
                new ParameterReplacement("{user}", userName),
                new ParameterReplacement("{input}", 1, filename),
                new ParameterReplacement("{extension}", 2, extension),
                new ParameterReplacement("{counter}", 3, String.valueOf(counter)));
    }

    /**
     * Opens the writer's default stream, lets the plugin write, then finishes the writer with the
     * plugin's result to keep or delete the file. An exception from the plugin leaves result
     * false, so the partial file is removed. Written files are copied even when finish throws.
     */
    private boolean exportToTarget(List<ClcObject> toExport, ExportAlgoContext ctx, List<File> exportedFiles, Activity act) throws PersistenceException, InterruptedException, IOException, ExportException {
        final ExportFileSink target = ctx.getWriter();
        BufferedOutputStream str = target.openDefaultStream();
        boolean result = false;
        try {
            result = exportToStream(toExport, str, ctx, act);
        } finally {
            try {
                target.finish(result);
            } finally {
                exportedFiles.addAll(target.getWrittenFiles());
            }
        }
        return result;
    }

    /**
     * Labels the activity with the object name or an object count, runs doExport, and forces
     * progress to 1.0. Plugin warnings, joined by line separators, replace the generic error text.
     * Logs go out as status lines. A failed export posts an error message, and a successful one
     * with warnings posts a warning. The boolean is returned untouched, so warnings alone never
     * fail the export.
     */
    private boolean exportToStream(List<ClcObject> toExport, BufferedOutputStream str, ExportAlgoContext ctx, Activity act) throws PersistenceException, InterruptedException, IOException, ExportException {
        if (toExport.size() == 1) {
            act.setCurrentActivity("Exporting " + toExport.get(0).getName());
        } else {
            act.setCurrentActivity("Exporting " + StringTools.getCountString(toExport.size(), "object"));
        }
        ExportContextImpl context = new ExportContextImpl(toExport, ctx);
        final boolean result = plugin.doExport(toExport, str, context, act);
        act.setProgress(1.0);
        boolean hasWarnings = false;
        String errorMsg = "An error occurred during export: ";
        final List<String> workflowWarnings = plugin.getWarnings();
        if (!workflowWarnings.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String w : workflowWarnings) {
                hasWarnings = true;
                sb.append(w).append(Platform.getLineSeparator());
            }
            if (sb.length() > 0) {
                errorMsg = sb.toString();
            }
        }
        for (String log : plugin.getLogs()) {
            ctx.getOutputHandler().postStatus(log, this);
        }
        if (!result) {
            ctx.getOutputHandler().postMessage("Export error: " + errorMsg, this);
        } else if (hasWarnings) {
            ctx.getOutputHandler().postMessage("Export warning: " + errorMsg, this);
        }
        return result;
    }

    /**
     * ZIP wraps the file in an archive with one entry named by the pair's short name. GZIP writes
     * through a 64 KiB (65536 byte) buffer. Every other value writes plain bytes. Closing the
     * returned stream closes the whole chain down to the file.
     */
    static BufferedOutputStream openOutputStream(Pair<File, String> outputFile, Compression compression) throws FileNotFoundException, IOException {
        final BufferedOutputStream str;
        switch (compression) {
            case ZIP:
                ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(outputFile.left()));
                str = new BufferedOutputStream(stream);
                stream.putNextEntry(new ZipEntry(outputFile.right()));
                break;
            case GZIP:
                // The anonymous subclass lets its initializer reach the protected Deflater field
                // def before any data is written.
                GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(outputFile.left()), 1024 * 64) {
                    {
                        // Lower the level to get better compression speed
                        def.setLevel(3);
                    }
                };
                str = new BufferedOutputStream(gzip);
                break;
            default:
                str = new BufferedOutputStream(new FileOutputStream(outputFile.left()));
                break;
        }
        return str;
    }

    /**
     * Use to alter file/folder output before informing the user they have been created. (E.g. Moving them to a different location)
     */
    protected void doneExportingFiles(OutputHandler handler, List<File> exportedFiles) {
        // By default posts one status line per file with its absolute path.
        for (File file : exportedFiles) {
            handler.postStatus("Exported " + file.getAbsolutePath(), this);
        }
    }

    /**
     * Override to take control of the output location.
     */
    protected File validateOutputDirectory(File fileFromParameters) throws AlgoException {
        // By default the directory from the parameters is used unchanged.
        return fileFromParameters;
    }

    /**
     * Sink that writes straight into the output directory. Every openStream call creates another
     * file from the object name, the given extension and the fixed index, with uniqueFile keeping
     * the names apart. Each stream is remembered until finish.
     */
    private static class PerObjectTarget implements ExportFileSink {

        /**
         * Every opened stream paired with its file, so finish can close each one and then keep or
         * delete it.
         */
        private final List<Pair<? extends OutputStream, File>> streams = new ArrayList<>(1);
        /**
         * Filled by finish on success, and by DirectoryDestination through getWrittenFiles when
         * this sink is the context's writer.
         */
        private final List<File> writtenFiles = new ArrayList<>(1);
        private final ExportAlgoContext ctx;
        private final String objectName;
        /**
         * Holds the format extension handed in by exportPerObject, used by openDefaultStream.
         */
        private final String pattern;
        private final int index;

        PerObjectTarget(ExportAlgoContext ctx, String objectName, String pattern, int index) {
            this.ctx = ctx;
            this.objectName = objectName;
            this.pattern = pattern;
            this.index = index;
        }

        @Override
        public void finish(boolean success) throws IOException {
            IOException ex = null;
            for (Pair<? extends OutputStream, File> pair : streams) {
                try {
                    //close the stream before the file is kept or deleted.
                    pair.left().close();
                    if (success) {
                        writtenFiles.add(pair.right());
                    } else {
                        pair.right().delete();
                    }
                } catch (IOException e) {
                    //delete anyway - we write directly to the output destination.
                    pair.right().delete();
                    ex = e;
                }
            }
            if (ex != null) {
                throw ex;
            }
        }

        @Override
        public BufferedOutputStream openDefaultStream() throws PersistenceException, FileNotFoundException, IOException {
            return openStream(pattern);
        }

        @Override
        public BufferedOutputStream openStream(String ext) throws PersistenceException, FileNotFoundException, IOException {
            Pair<File, String> outputFile = computeOutputFile(ctx, objectName, ext, index);
            // Records the file and short name in the context before the stream is opened.
            ctx.setFileEntry(outputFile);
            BufferedOutputStream str = openOutputStream(outputFile, ctx.getCompression());
            streams.add(Pair.of(str, outputFile.left()));
            return str;
        }

        @Override
        public List<File> getWrittenFiles() {
            return writtenFiles;
        }
    }

    /**
     * Sink that puts all output into one archive: the first openStream creates the file and later
     * calls add entries to the same zip stream.
     */
    private static class ZipTarget implements ExportFileSink {

        /**
         * Set by finish; until then, close on the buffered stream is ignored so that plugins can
         * close after each entry.
         */
        final AtomicBoolean closing = new AtomicBoolean(false);
        private final List<File> writtenFiles = new ArrayList<>(1);
        private final ExportAlgoContext ctx;
        private final String groupName;
        private final String pattern;
        /**
         * Starts at 1, numbers the archive file on first open and each entry name, and grows by
         * one per entry.
         */
        private int counter = 1;
        /**
         * Starts as the group name; exportAsZip replaces it per object so each entry is named
         * after its object.
         */
        private String entryName;
        private ZipOutputStream zipStream = null;
        private BufferedOutputStream bufferedStream = null;
        private Pair<File, String> currentOutput = null;

        public ZipTarget(ExportAlgoContext ctx, String groupName, String pattern) {
            this.ctx = ctx;
            this.groupName = groupName;
            this.pattern = pattern;
            this.entryName = groupName;
        }

        @Override
        public BufferedOutputStream openDefaultStream() throws PersistenceException, FileNotFoundException, IOException {
            return openStream(pattern);
        }

        @Override
        public BufferedOutputStream openStream(String extension) throws PersistenceException, FileNotFoundException, IOException {
            if (zipStream == null) {
                //open it on first export - later entries append to the stream.
                currentOutput = computeOutputFile(ctx, groupName, extension, counter);
                ctx.setFileEntry(currentOutput);
                zipStream = new ZipOutputStream(new FileOutputStream(currentOutput.left()));
                bufferedStream = new BufferedOutputStream(zipStream) {
                    @Override
                    public void close() throws IOException {
                        // Exporters may close the stream after each entry; the zip stream is only
                        // really closed once finishing has started.
                        if (closing.get()) {
                            super.close();
                        }
                    }
                };
            } else {
                //flush before starting the next entry.
                bufferedStream.flush();
            }
            // put next entry
            String zipEntry = filenamePatternReplace(ctx.getBaseName(),
                    new ParameterReplacement("{user}", ctx.getLabel()),
                    new ParameterReplacement("{input}", 1, entryName),
                    new ParameterReplacement("{extension}", 2, extension),
                    new ParameterReplacement("{counter}", 3, "" + counter));
            // Entry names reuse the context pattern with entryName and the running counter.
            // ZipOutputStream rejects a duplicate entry name, so two identical expansions make
            // this throw.
            zipStream.putNextEntry(new ZipEntry(zipEntry));
            counter++;
            return bufferedStream;
        }

        @Override
        public void finish(boolean success) throws IOException {
            if (zipStream != null) {
                IOException ex = null;
                closing.set(true);
                try {
                    bufferedStream.close();
                    if (success) {
                        writtenFiles.add(currentOutput.left());
                    } else {
                        currentOutput.left().delete();
                    }
                } catch (IOException e) {
                    //delete anyway - we write directly to the output destination.
                    currentOutput.left().delete();
                    ex = e;
                }
                if (ex != null) {
                    throw ex;
                }
            }
        }

        @Override
        public List<File> getWrittenFiles() {
            return writtenFiles;
        }

        /**
         * Takes effect for the next entry that openStream adds.
         */
        void setEntryName(String entryName) {
            this.entryName = entryName;
        }
    }

    @Override
    public long generateAlgoVersionUID() {
        return 0;
    }

    public boolean postponeAlgoCLTComplianceValidation() {
        return true;
    }

    /**
     * Destination for items a plugin writes besides the stream it is handed: each item becomes a
     * file of its own in the context path (in sub folders if asked), named by the file name
     * pattern or as the plugin says, compressed as the context says (with zip, each item is an
     * archive of its own). Files of ended items are reported with the current writer's files.
     */
    private static class DirectoryDestination implements ExportDestination {

        private final ExportAlgoContext ctx;
        /**
         * Starts at 1 and grows with each ended item; it fills {counter} when a receiver is named
         * by object.
         */
        private int counter = 1;

        DirectoryDestination(ExportAlgoContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public ExportReceiver beginItem() {
            // Each item gets a fresh receiver, and nothing is opened until its stream is asked
            // for.
            return new FileReceiver();
        }

        private class FileReceiver implements ExportReceiver {

            private String filename;
            private String extension = "";
            private Optional<Path> folders = Optional.empty();
            /**
             * Copied from the context when the receiver is created; forceNotCompressed can
             * override it for this item only.
             */
            private Compression compression = ctx.getCompression();
            private File file;
            private BufferedOutputStream stream;

            /**
             * file is set only when the stream opens, so once it exists, changes to name, folders,
             * extension or compression are rejected.
             */
            private void checkNotOpen() {
                if (file != null) {
                    throw new IllegalStateException("Cannot change the item after the stream is first accessed");
                }
            }

            @Override
            public ExportReceiver filename(String filename) {
                checkNotOpen();
                this.filename = filename;
                return this;
            }

            @Override
            public ExportReceiver subDirectories(List<String> subDirectories) {
                checkNotOpen();
                // An empty list leaves folders empty. Otherwise the first element is the root and
                // the rest are joined under it, so a, b, c becomes the relative path a/b/c.
                if (!subDirectories.isEmpty()) {
                    folders = Optional.of(FileSystems.getDefault().getPath(subDirectories.get(0),
                            subDirectories.subList(1, subDirectories.size()).toArray(new String[subDirectories.size() - 1])));
                }
                return this;
            }

            @Override
            public ExportReceiver nameByObject(ClcObject object) {
                // Uses the extension and counter as they stand at this call, so extension must be
                // set first to appear in {extension}.
                return filename(expandFilenamePattern(ctx.getBaseName(), ctx.getLabel(), object.getName(), extension, counter));
            }

            @Override
            public ExportReceiver extension(String extension) {
                checkNotOpen();
                this.extension = extension;
                return this;
            }

            @Override
            public ExportReceiver forceNotCompressed() {
                checkNotOpen();
                compression = Compression.NONE;
                return this;
            }

            /**
             * A filename is required; the folders and the compression's extension go with the
             * context's output file to ExportDirectoryTools.
             */
            private File destinationFile() throws IOException {
                if (filename == null) {
                    throw new IllegalStateException("The name of the output file has not been set yet");
                }
                return ExportDirectoryTools.getDestinationFile(ctx.getOutputFile(), filename, folders, compression.getExtension());
            }

            @Override
            public BufferedOutputStream getOutputStream() throws IOException {
                // The stream is opened once and then reused; the chosen file is fixed from here
                // on.
                if (stream == null) {
                    file = destinationFile();
                    // The short name is the file name minus its last extension, so reads.fa.gz
                    // gives reads.fa, used as the entry name when compressing with ZIP.
                    final Pair<File, String> entry = Pair.of(file, FilenameUtils.removeExtension(file.getName()));
                    ctx.setFileEntry(entry);
                    stream = openOutputStream(entry, compression);
                }
                return stream;
            }

            @Override
            public String getFilename() throws IOException {
                // Before the stream opens, this computes the name without opening anything, which
                // still needs a filename.
                return file != null ? file.getName() : destinationFile().getName();
            }

            @Override
            public ExportDestination endItem() throws IOException {
                // Opens the stream if it never was, so an item without data still leaves an empty
                // file. The file joins the current writer's written files, and the counter moves
                // on.
                getOutputStream().close();
                ctx.getWriter().getWrittenFiles().add(file);
                counter++;
                return DirectoryDestination.this;
            }
        }
    }

    /**
     * Context handed to the plugin for one doExport call. It exposes the shared context
     * attributes, a lazily created DirectoryDestination, the oneFile flag, a message handler on
     * the output handler, the algorithm's activity and a metadata lookup for the input objects.
     */
    private class ExportContextImpl implements ClcExportContext {

        private final Collection<ClcObject> inputObjects;
        private final ExportAlgoContext ctx;
        private MetadataLookup metadataLookup;
        private ExportDestination destination;

        public ExportContextImpl(Collection<ClcObject> inputObjects, ExportAlgoContext ctx) {
            this.inputObjects = inputObjects;
            this.ctx = ctx;
        }

        public Map<String, Object> getProperties() {
            return ctx.getAttributes();
        }

        @Override
        public ExportDestination getDestination() {
            // Created once per context, so all items written during one doExport share a single
            // counter.
            if (destination == null) {
                destination = new DirectoryDestination(ctx);
            }
            return destination;
        }

        @Override
        public boolean isOneFile() {
            // Reads the parameters afresh on each call; a missing flag or a null value counts as
            // false.
            final ExportAlgoParameters p = getExportParameters();
            return p.oneFile != null && p.oneFile.get() != null && p.oneFile.get();
        }

        @Override
        public MessageHandler getMessageHandler() {
            // Wraps the context's output handler in a new adapter on each call, with this
            // algorithm as the source.
            return new OutputHandlerAsMessageHandler(ctx.getOutputHandler(), ExportPluginAlgo.this);
        }

        @Override
        public Activity getActivity() {
            // Returns the algorithm's own activity, not the child activity passed to doExport.
            return ExportPluginAlgo.this.getActivity();
        }

        @Override
        public MetadataLookup getMetadataLookup() {
            // Built on the first request and then cached. With a source set, the source's current
            // lookup is combined with the lookup over the input objects' associations; without
            // one, the associations are used alone.
            if (metadataLookup == null) {
                final ObjectAssociationsAsMetadataLookup objectAssociationsAsMetadataLookup = new ObjectAssociationsAsMetadataLookup(getApplicationContext(), inputObjects);
                if (metadataLookupSource != null) {
                    final CurrentMetadataLookup cur = metadataLookupSource.getCurrentMetadataLookup();
                    final CurrentMetadataLookupAsMetadataLookup currentMetadataLookup = new CurrentMetadataLookupAsMetadataLookup(cur);
                    metadataLookup = new CompositeMetadataLookup(currentMetadataLookup, objectAssociationsAsMetadataLookup);
                } else {
                    metadataLookup = objectAssociationsAsMetadataLookup;
                }
            }
            return metadataLookup;
        }
    }
    
}
