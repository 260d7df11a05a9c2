/*
 * Exports the algorithm's input objects to files through a pluggable exporter, using one of three
 * layouts chosen by the parameters: all objects in one file, one ZIP archive with an entry per
 * object, or one file per object. calculate gathers the inputs, prepares the destination directory
 * and hands off to exportObjects. exportObjects builds an ExportContext, registers an OutputTarget
 * on it, and then drives either exportToTarget or the ZIP loop. Output paths come from
 * nextOutputFile, which expands the user's file-name pattern and adds a numeric suffix until the
 * path is free. Each target's finish keeps or deletes its files depending on the export result,
 * and calculate reports the kept files at the end.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * The annotations declare streaming input and a thread range of exactly one, since minThreads and
 * maxThreads are both 1.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExportAlgo extends Algo {

    /**
     * Prefix name of export.
     */
    public static final String EXPORT_PREFIX = "Export ";
    /**
     * Plug-in that performs the actual format conversion; this algorithm's name, class key,
     * version, parameters and input checks are all derived from it.
     */
    private final ExportPlugin exporter;

    public ExportAlgo(ApplicationContext aContext, ExportPlugin exporter) {
        super(aContext);
        this.exporter = exporter;
        // Create the input channel from the exporter's default input channel
        InputChannel ic = exporter.canExport().createDefaultInputChannel();
        // Only one input channel is registered. It copies the name, description, type, class key
        // and multiplicity of the exporter's default channel, but is built through
        // ExportInputChannel together with the exporter itself.
        addInputChannel(ExportInputChannel.create(exporter, ic.getName(), ic.getDescription(), ic.getType(), ic.getClassKey(), ic.getMultiplicity()));
    }

    @Override
    public String getName() {
        // An exporter named "CSV" gives the algorithm name "Export CSV".
        return (EXPORT_PREFIX + exporter.getName());
    }

    @Override
    public String getClassKey() {
        // An exporter class key "csv" gives "export_algo_csv", so each exporter yields a distinct
        // algorithm key.
        return ("export_algo_" + exporter.getClassKey());
    }

    public long generateAlgoVersionUID() {
        return (0);
    }

    public double getVersion() {
        // Offsets the exporter's version, so exporter version 1.0 maps to 1.1 and 2.0 maps to 2.1;
        // the algorithm version changes whenever the exporter's version does.
        return 1.1 + (exporter.getVersion() - 1);
    }

    @Override
    public void calculate(OutputHandler aHandler,
            CallableExecutor aCallableExecutor) throws AlgoException {

        // Collect the input objects
        List<ClcObject> objects = new ArrayList<ClcObject>(getInputObjectsCount());
        // All inputs are materialized up front because the export modes need the object count for
        // progress shares and the first object's name for output naming.
        KnownEndIterator objectIterator = getInputObjectsIterator();
        while (objectIterator.hasNext()) {
            ClcObject clcObject = (ClcObject) objectIterator.next();
            objects.add(clcObject);
        }

        // First, determine destination directory
        ExportAlgoParameters param = exporter.getParameters(getParameters());
        // resolveDestination is an overridable hook; the base class returns the configured file
        // unchanged.
        File dir = resolveDestination(param.outputDestination.getFile());
        if (!dir.exists()) {
            // The result of mkdirs is not inspected; the exists() test that follows decides
            // whether the directory is usable.
            dir.mkdirs();
        }
        if (!dir.exists()) {
            // A directory problem ends the run with only a posted message; no exception reaches
            // the caller and no files are reported.
            aHandler.postMessage(dir.getAbsolutePath() + " could not be created", this);
            return;
        }
        if (!dir.isDirectory()) {
            aHandler.postMessage(dir.getAbsolutePath() + " is not a directory", this);
            return;
        }

        // Get a file extension
        String fileExtension = "";
        // Only the first extension the export format declares is used as the default; if it
        // declares none, the extension stays empty.
        if (exporter.getExportFormat().getFileExtension().length > 0) {
            fileExtension = exporter.getExportFormat().getFileExtension()[0];
        }

        // Get the pattern for the filenames we should generate
        String pattern = param.fileNamePattern.get();

        List<File> exportedFiles = new ArrayList<File>(objects.size());

        // Failures are turned into posted messages rather than propagated, so control still
        // reaches reportExportedFiles, which lists any files kept before the failure. An
        // OutOfMemoryError is caught the same way.
        try {
            exportObjects(aHandler, objects, param, dir, fileExtension, pattern, exportedFiles);
        } catch (IOException e) {
            aHandler.postMessage("Export warning: " + e.getMessage(), this);
        } catch (InterruptedException e) {
            aHandler.postMessage("Export was cancelled", this);
        } catch (IllegalStateException e) {
            aHandler.postMessage("An error occurred during export: " + e.getMessage(), this);
        } catch (OutOfMemoryError e) {
            aHandler.postMessage("Out of memory", this);
        }

        reportExportedFiles(aHandler, exportedFiles);
    }

    private void exportObjects(OutputHandler aHandler, List<ClcObject> objects, ExportAlgoParameters param, File dir,
            String fileExtension, String pattern, List<File> exportedFiles)
            throws InterruptedException, IOException {
        // The compression choice drives both the file layout below and the stream wrapping in
        // openOutputStream.
        ExportAlgoParameters.Compression compression = param.compression.get();
        // The context bundles the handler, directory, compression, name pattern and user name, and
        // all output targets read them from it.
        ExportContext context = new ExportContext(aHandler, dir, compression, pattern, getApplicationContext().getUserContext().getUsername());

        try {
            // What to do with objects depends on the export settings and on the compression option
            if (param.oneFile != null && param.oneFile.get()) {
                // One large export

                // Output single file (possibly compressed)
                String objectName = objects.get(0).getName();
                // In single-file mode the one output is named after the first input object and
                // always uses counter 1.
                OutputTarget target = new FileOutputTarget(context, objectName, fileExtension, 1);
                context.registerTarget(target);
                // exportToTarget takes no target argument and obtains its target from the context,
                // so the target must be registered before this call. All objects are passed in one
                // array, so the exporter writes them into one stream.
                exportToTarget(objects.toArray(new ClcObject[objects.size()]), context, exportedFiles, getActivity());

            } else if (compression == ExportAlgoParameters.Compression.ZIP) {
                // Many small exports in a single ZIP file

                // How to handle the create files depends on the compression mode
                ZipOutputTarget zipTarget = new ZipOutputTarget(context, objects.get(0).getName(), fileExtension);
                // A single ZipOutputTarget serves every object, so all entries go into one archive
                // whose file name is based on the first object.
                context.registerTarget(zipTarget);
                // Holds the result of the most recent object and is passed to finish. A failed
                // object stops the loop with false, which deletes the whole archive. A stop
                // request after a success keeps the archive.
                boolean exported = false;
                try {
                    for (ClcObject object : objects) {
                        // Each object gets an equal share of the overall progress; with four
                        // objects, each child activity is weighted 0.25.
                        Activity zipActivity = getActivity().getChildActivity(1d / objects.size());

                        // Sets the name used for this object's entry; the archive's file name is
                        // unaffected.
                        zipTarget.setCurrentName(object.getName());
                        // The first call creates the archive. Later calls flush the previous entry
                        // and start a new one, and every call returns the same stream.
                        BufferedOutputStream out = zipTarget.openStream();
                        exported = exportObjectsTo(new ClcObject[] {object}, out, context, zipActivity);
                        if (!exported) {
                            // Error message have been written already. Exit.
                            break;
                        }
                        zipActivity.setProgress(1);

                        // Cancellation is checked only between objects, so the object in progress
                        // finishes first.
                        if (getActivity().shouldStop()) {
                            break;
                        }
                    }
                } finally {
                    try {
                        // The nested finally records created files even when finish throws.
                        zipTarget.finish(exported);
                    } finally {
                        exportedFiles.addAll(zipTarget.getCreatedFiles());
                    }
                }

            } else {
                // Several small single exports

                // Output one file for each object
                int counter = 1;
                for (ClcObject object : objects) {
                    Activity singleActivity = getActivity().getChildActivity(1d / objects.size());

                    // The counter rises per object, so {counter} expands to 1 for the first
                    // object, 2 for the second, and so on.
                    OutputTarget target = new FileOutputTarget(context, object.getName(), fileExtension, counter++);
                    context.registerTarget(target);
                    // Each object gets its own target and file; a failure in one object's export
                    // is posted, and the loop still goes on to the next object.
                    exportToTarget(new ClcObject[] { object }, context, exportedFiles, singleActivity);
                    singleActivity.setProgress(1);

                    if (getActivity().shouldStop()) {
                        break;
                    }
                }
            }
        } catch (PersistenceException e) {
            // Persistence errors, such as running out of free file names, are posted here and the
            // method returns normally. IO errors and interruption propagate to calculate.
            aHandler.postMessage("A persistence error occurred: " + e.getMessage(), this);
        }
    }

    @Override
    public void checkParametersAndInput(Target<String> aMessageTarget) {
        // The base checks run first, and the exporter-specific checks add to the same message
        // target.
        super.checkParametersAndInput(aMessageTarget);

        ExportAlgoParameters params = exporter.getParameters(getParameters());
        boolean oneFile = false;
        // A missing parameter or a null value counts as "not one file".
        if (params.oneFile != null && params.oneFile.get() != null) {
            oneFile = params.oneFile.get().booleanValue();
        }

        if (oneFile) {
            // Check if all input objects can be exported together
            List<Class<?>> objectClasses = new ArrayList<Class<?>>(5);
            List<ClcObject> inputObjects = new ArrayList<ClcObject>();
            KnownEndIterator objectIterator = getInputObjectsIterator();
            while (objectIterator.hasNext()) {
                ClcObject clcObject = (ClcObject) objectIterator.next();
                objectClasses.add(clcObject.getClass());
                inputObjects.add(clcObject);
            }
            // The exporter is asked about all input classes at once, duplicates included, because
            // they would share one output stream.
            if (!exporter.canExport(objectClasses.toArray(new Class<?>[objectClasses.size()]))) {
                aMessageTarget.put("Exporter cannot handle the combination of input objects");
                // When the combination is rejected, the exporter's own parameter checks are
                // skipped.
                return;
            }

            exporter.checkParametersAndInput(
                    inputObjects.toArray(new ClcObject[inputObjects.size()]),
                    params,
                    aMessageTarget);

        } else {
            // Check if every input objects can be exported

            KnownEndIterator objectIterator = getInputObjectsIterator();
            while (objectIterator.hasNext()) {
                ClcObject clcObject = (ClcObject) objectIterator.next();

                // An unsupported object gets its own message and skips the exporter's checks. The
                // loop continues so that every problem object is reported.
                if (!exporter.canExport(new Class<?>[] { clcObject.getClass() })) {
                    aMessageTarget.put("Exporter cannot handle the object " + clcObject.getName() + " because it is of type " + clcObject.getTypeName());
                    continue;
                }

                exporter.checkParametersAndInput(new ClcObject[] { clcObject }, params, aMessageTarget);
            }
        }
    }

    protected AlgoParametersInterpreter getInterpreter(AlgoParameters param) {
        // Parameters are interpreted through the exporter, so its parameter set defines what this
        // algorithm accepts.
        return exporter.getParameters(param);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters algoParameters = super.createNewDefaultParameterObject();
        // The exporter's defaults are applied on top of the base default parameter object.
        exporter.getParameters(algoParameters).setToDefault();
        return algoParameters;
    }

    /**
     * Get the next name for an export. The name is constructed from the export pattern in
     * {@link ExportContext}, and must be unique.
     * 
     * @param aContext
     *            context associated with the export output.
     * @throws PersistenceException
     */
    static Pair<File, String> nextOutputFile(ExportContext aContext, String aName, String aDefaultExtension,
            int aCounter) throws PersistenceException {
        // The expanded pattern may contain a directory part and an extension; both are split off
        // below.
        String feature = expandFileNamePattern(aContext.getFileNamePattern(), aContext.getUsername(), aName,
                aDefaultExtension, aCounter);
        String extension = FilenameUtils.getExtension(feature);
        // Only the last path component of the expanded name is kept, and it is passed through
        // ContainerUtils.getLegalName before the output directory is prefixed.
        String filename = ContainerUtils.getLegalName(FilenameUtils.getName(FilenameUtils.removeExtension(feature)),
                false);
        // For a name "report" and extension "txt" in directory dir, this gives dir/report.txt, or
        // dir/report.txt.gz when a compression extension "gz" applies.
        String filePath = aContext.getOutputDirectory() + File.separatorChar + filename + '.' + extension;
        if (aContext.getCompressionExtension().length() > 0) {
            filePath = filePath + '.' + aContext.getCompressionExtension();
        }
        File f = new File(filePath);

        int occurrence = 1;
        File first = f;
        // If dir/report.txt exists, the loop tries dir/report.1.txt, then dir/report.2.txt, and so
        // on until a free path is found. With an empty extension the candidates are dir/report.1,
        // dir/report.2, and so on.
        if (f.exists()) {
            String baseName = FilenameUtils.removeExtension(filePath);
            if (extension.length() > 0) {
                extension = '.' + extension;
            }
            do {
                f = new File(baseName + '.' + occurrence + extension); //$NON-NLS-1$
                occurrence++;
                // Suffixes 1 through 4999 are tried. When all of them exist, the export stops with
                // a PersistenceException instead of looping on.
                if (occurrence > 5000) {
                    throw new PersistenceException("Failed to find a filename for "
                            + FilenameUtils.getBaseName(first.getAbsolutePath())
                            + ". Please remove some files before trying again.");
                }
            } while (f.exists());
        }
        // Returns the free path together with the legal base name without extension;
        // openOutputStream uses that name as the entry name in ZIP mode.
        return Pair.of(f, filename);
    }

    /**
     * Resolve the file name pattern string. All occurrences of template fields are replaced by the actual
     * values.
     * <p>
     * The filename patterns are: {user} - replaced by the user name, {input} - replaced by the name of the object to
     * export, {extension} - replaced by the default extension of the format being exported, {counter} - replaced by a
     * counter
     */
    public static String expandFileNamePattern(String patternString, String username, String objectName, String extension, int counter) {
        // Each placeholder in the pattern is replaced by its value, with the counter passed as
        // decimal text.
        return WorkflowBaseTool.filenamePatternReplace(patternString,
                new WorkflowBaseTool.ParameterReplacement("{user}", username),
                new WorkflowBaseTool.ParameterReplacement("{input}", 1, objectName),
                new WorkflowBaseTool.ParameterReplacement("{extension}", 2, extension),
                new WorkflowBaseTool.ParameterReplacement("{counter}", 3, String.valueOf(counter)));
    }

    private void exportToTarget(ClcObject[] o, ExportContext aContext, List<File> aExportedFiles,
            Activity anActivity) throws PersistenceException, InterruptedException, IOException {

        // Open output stream
        OutputTarget target = aContext.createOutputTarget();
        // Opening the stream creates the file on disk, so the finish call below must run even if
        // the export throws.
        BufferedOutputStream out = target.openStream();

        // Execute the export
        boolean exported = false;
        // exported stays false if doExport throws, so finish then deletes the partial files.
        try {
            exported = exportObjectsTo(o, out, aContext, anActivity);
        } finally {
            // Close file
            try {
                target.finish(exported);
            } finally {
                // Created files are recorded even when finish throws, so calculate can still
                // report them.
                aExportedFiles.addAll(target.getCreatedFiles());
            }
        }
    }

    private boolean exportObjectsTo(ClcObject[] o, BufferedOutputStream anOutputStream,
            ExportContext aContext, Activity anActivity)
            throws PersistenceException, InterruptedException, IOException {
        // Show what is exporting
        if (o.length == 1) {
            // The activity label names the object when there is only one, and otherwise gives the
            // object count.
            anActivity.setCurrentActivity("Exporting " + o[0].getName());
        } else {
            anActivity.setCurrentActivity("Exporting "
                    + StringTools.getCountString(o.length, "object"));
        }

        // Execute the export
        boolean exported = exporter.doExport(o, anOutputStream, aContext.getExportOptions(), anActivity);
        // Progress is forced to complete whether or not the export succeeded.
        anActivity.setProgress(1);

        // Report warnings (if any)
        boolean reported = false;
        String message = "An error occurred during export: ";
        // Warnings from a WarningAble exporter replace the generic message, one per line; with no
        // warnings the generic text stays.
        if (exporter instanceof WarningAble) {
            List<String> warnings = ((WarningAble) exporter).getWarnings();
            StringBuilder builder = new StringBuilder();
            for (String warningMessage : warnings) {
                reported = true;
                builder.append(warningMessage);
                builder.append(Platform.getLineSeparator());
            }
            if (builder.length() > 0) {
                message = builder.toString();
            }
        }

        // A failure without warnings posts "Export error: An error occurred during export: ". A
        // success posts a message only when there were warnings.
        if (!exported) {
            aContext.getOutputHandler().postMessage("Export error: " + message, this);
        } else if (reported) {
            aContext.getOutputHandler().postMessage("Export warning: " + message, this);
        }
        return exported;
    }

    /**
     * Open an output stream with automatic processing of compression, depending on user options.
     */
    static BufferedOutputStream openOutputStream(Pair<File, String> entry, ExportAlgoParameters.Compression format)
            throws FileNotFoundException, IOException {
        BufferedOutputStream target;
        switch (format) {
        case ZIP:
            // Standalone ZIP compression wraps a single file in an archive with one entry, named
            // by the legal base name without extension.
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(entry.left()));
            target = new BufferedOutputStream(zipOutputStream);
            // The entry is opened before the stream is returned, so every byte the exporter writes
            // lands inside it.
            zipOutputStream.putNextEntry(new ZipEntry(entry.right()));
            break;
        case GZIP:
            // GZIP mode uses a 64 KiB deflater buffer and the faster, lower-level compressor.
            target = new BufferedOutputStream(new FastGzipOutputStream(new FileOutputStream(entry.left()), 65536));
            break;
        default:
            target = new BufferedOutputStream(new FileOutputStream(entry.left()));
            break;
        }

        return target;
    }

    /**
     * Writes message to output handler about the generated files
     */
    protected void reportExportedFiles(OutputHandler aHandler, List<File> aExportedFiles) {
        // Posts one status line per kept file; deleted files never reach this list.
        for (File f : aExportedFiles) {
            aHandler.postStatus("Exported " + f.getAbsolutePath(), this);
        }
    }

    /**
     * Returns the directory to export to. By default the given destination is used as it is.
     */
    protected File resolveDestination(File aDestination) throws AlgoException {
        // Subclasses can override this to redirect output, and may signal failure with
        // AlgoException.
        return aDestination;
    }

    /**
     * Output file stream. OutputStream is used for GZip handling
     * 
     */
    private static class FileOutputTarget implements OutputTarget {
        /** Files and streams that have been opened. */
        private final List<Pair<? extends OutputStream, File>> streams = new ArrayList<Pair<? extends OutputStream, File>>(1);

        /** Paths that have been created. */
        private final List<File> files = new ArrayList<File>(1);

        /** Context to use */
        private final ExportContext context;

        /** Default extension */
        private final String extension;

        /** Name of exported object */
        private final String objectName;

        /** Current counter */
        private final int counter;

        /**
         * Holds the naming inputs for nextOutputFile; no file exists until openStream is called.
         */
        FileOutputTarget(ExportContext aContext, String aName, String aExtension, int aCounter) {
            context = aContext;
            objectName = aName;
            extension = aExtension;
            counter = aCounter;
        }

        @Override
        public void finish(boolean exported) throws IOException {
            // Closes every opened stream. A file is kept when the export succeeded and deleted
            // otherwise. Processing continues past close errors, and the last error is rethrown at
            // the end.
            IOException exception = null;
            for (Pair<? extends OutputStream, File> entry : streams) {
                try {
                    entry.left().close();
                    if (exported) {
                        files.add(entry.right());
                    } else {
                        // The exported data is not valid. Delete file.
                        entry.right().delete();
                    }
                } catch (IOException e) {
                    // Try to delete file anyway
                    entry.right().delete();
                    // A file whose close failed is deleted even after a successful export, because
                    // its contents may be incomplete.
                    exception = e;
                }
            }
            if (exception != null) {
                throw exception;
            }
        }

        @Override
        public BufferedOutputStream openStream() throws PersistenceException, FileNotFoundException, IOException {
            return openStream(extension);
        }

        @Override
        public BufferedOutputStream openStream(String anExtension) throws PersistenceException, FileNotFoundException, IOException {
            // Each call opens another file. A second call with the same extension finds the first
            // file already on disk, so it gets a numbered suffix such as report.1.txt.
            Pair<File, String> entry = nextOutputFile(context, objectName, anExtension, counter);
            context.registerFile(entry);
            BufferedOutputStream target = openOutputStream(entry, context.getCompression());
            // The stream is remembered so finish can close it and decide the fate of its file.
            streams.add(Pair.of(target, entry.left()));
            return target;
        }

        @Override
        public List<File> getCreatedFiles() {
            // Returns the live list; it holds only files kept by finish.
            return files;
        }
    }

    /**
     * Keep track of the handling of a ZIP file. This is used to accept name changes from outside.
     * 
     */
    static class ZipOutputTarget implements OutputTarget {
        /** Context to use */
        private final ExportContext context;

        /** Name of exported object */
        private final String objectName;

        /** Default extension */
        private final String extension;

        /** Files that have been created. */
        private final List<File> files = new ArrayList<File>(1);

        /** Current index. */
        private int counter = 1;

        /** Name of currently exported object */
        private String currentName;

        /** The ZIP stream. */
        private ZipOutputStream zipStream = null;

        /** Current output stream */
        private BufferedOutputStream entryStream = null;

        /** The current entry */
        private Pair<File, String> currentEntry = null;

        /** Is the stream closing? */
        final AtomicBoolean closing = new AtomicBoolean(false);

        /**
         * The first object's name fixes the archive's file name, and currentName starts with it
         * until setCurrentName changes it.
         */
        public ZipOutputTarget(ExportContext aContext, String aName, String aExtension) {
            context = aContext;
            objectName = aName;
            extension = aExtension;
            currentName = objectName;
        }

        /**
         * Create a output stream to a ZIP file entry.
         */
        @Override
        public BufferedOutputStream openStream() throws PersistenceException, FileNotFoundException, IOException {
            return openStream(extension);
        }

        /**
         * Create a output stream to a ZIP file entry.
         * 
         * @param anExtension
         *            File extension
         * @throws PersistenceException
         * @throws IOException
         * @throws FileNotFoundException
         */
        @Override
        public BufferedOutputStream openStream(String anExtension) throws PersistenceException, FileNotFoundException, IOException {
            // The archive file is created lazily on the first request, using the initial object
            // name and counter 1.
            if (zipStream == null) {
                // Create the first file
                currentEntry = nextOutputFile(context, objectName, anExtension, counter);
                context.registerFile(currentEntry);
                zipStream = new ZipOutputStream(new FileOutputStream(currentEntry.left()));
                // ZipEntryStream ignores close until closing is set, so an exporter that closes
                // its stream does not end the archive.
                entryStream = new ZipEntryStream(this, zipStream);
            } else {
                // Close current entry
                entryStream.flush();
            }

            // Create new entry
            String fileName = WorkflowBaseTool.filenamePatternReplace(context.getFileNamePattern(),
                    new WorkflowBaseTool.ParameterReplacement("{user}", context.getUsername()),
                    new WorkflowBaseTool.ParameterReplacement("{input}", 1, currentName),
                    new WorkflowBaseTool.ParameterReplacement("{extension}", 2, anExtension),
                    new WorkflowBaseTool.ParameterReplacement("{counter}", 3, "" + counter));
            // ZipOutputStream.putNextEntry closes any open entry before starting this one. Entry
            // names are the pattern expanded with the current object name and counter.
            zipStream.putNextEntry(new ZipEntry(fileName));
            // The counter advances per entry, so the first entry's name uses 1 and the second uses
            // 2.
            counter++;

            return entryStream;
        }

        /**
         * Close the ZIP file.
         * 
         * @param exported
         *            was the data exported without error?
         * @throws IOException
         */
        @Override
        public void finish(boolean exported) throws IOException {
            if (zipStream != null) {
                IOException exception = null;
                // closing must be set before the close call, or ZipEntryStream would ignore it and
                // the archive would stay open.
                closing.set(true);
                try {
                    entryStream.close();
                    if (exported) {
                        // Only the archive file is recorded; its entries are not listed
                        // separately.
                        files.add(currentEntry.left());
                    }
                    else {
                        // The exported data is not valid. Delete file.
                        currentEntry.left().delete();
                    }
                } catch (IOException e) {
                    // Try to delete file anyway
                    currentEntry.left().delete();
                    exception = e;
                }
                if (exception != null) {
                    throw exception;
                }
            }
        }

        @Override
        public List<File> getCreatedFiles() {
            return files;
        }

        /**
         * Must be called before openStream so that the new entry takes this object's name.
         */
        void setCurrentName(String name) {
            currentName = name;
        }
    }

}
