/*
 * Exports a set of objects as one zip archive, written to the caller's stream. Each object is
 * first exported into a fresh temporary directory with ContainerUtils, and its files are converted
 * where ClcObjectExportPlugin asks for it. The directory tree is then walked recursively, and
 * every regular file is stored as an entry whose name is its path relative to that directory.
 * Progress is split evenly: the first half covers the export of the objects and the second half
 * covers the zipping. The temporary directory is emptied and removed afterwards, whether the
 * export succeeds or fails.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ClcExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileActivityManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * Exports folders and files inside a zip file
 */
public class ZipExportPlugin extends ExportPlugin {


    /**
     * core file filter properties.
     */
    public static final ClcFileFilter ZIP_FILE_FILTER = new ClcFileFilter(new String[]{"zip"}, "Zip file (.zip)");
    /**
     * Key of the file in the properties map.
     */
    public static final String FILE_PROPERTY = "file";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ZipExportPlugin");

    /**
     * Set by getParameters and read by addEntry, so getParameters must run before doExport for
     * conversion to use the caller's settings; until then null is passed on.
     */
    private ClcExportAlgoParameters clcParameters = null;

    /**
     * Accepts any combination of object types; objects are refused only later, in doExport, for
     * the recycle-bin case.
     */
    public boolean canExport(Class[] objectTypes) {
        return true;
    }


    protected ClcFileFilter createFileFilter() {
        return ZIP_FILE_FILTER;
    }

    /**
     * Get the clc export parameters.
     */
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        ClcExportAlgoParameters ret = new ClcExportAlgoParameters(parameters, true);
        clcParameters = ret;
        return ret;
    }

    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream,
                            Map<String, Object> properties, Activity act) throws IOException,
            InterruptedException {


        // The properties must hold a File under FILE_PROPERTY even though the archive bytes go to
        // the stream; a missing entry stops the export before any temporary data is created.
        File exportFile = (File) properties.get(FILE_PROPERTY);
        if (exportFile == null) {
            throw new IOException("File must be specified for ZipExport");
        }
        // The recycle-bin check only runs when exactly one object is selected and it is a folder
        // whose container is a RecycleBin.
        if (objects.length == 1) {
            ClcObject obj = objects[0];
            if (obj instanceof FolderObject) {
                PersistenceContainer pc = ((FolderObject) obj).getPersistenceContainer();
                if (pc instanceof RecycleBin) {
                    throw new IOException("A recycle bin cannot be exported");
                }
            }

        }

        // Every object is exported into this directory, so all of them end up as entries of one
        // archive.
        final File file = FileUtil.getTempDir();

        try {
            // Each object gets an equal share of the export half, so with 4 objects each addEntry
            // reports on 0.25 of it.
            Activity export = act.getChildActivity(0.5);
            for (int i = 0; i < objects.length; i++) {
                export.checkStop();
                export.setCurrentActivity("Exporting " + objects[i].getName());
                ClcObject object = objects[i];
                try {
                    addEntry(object, file, export.getChildActivity(1.0 / objects.length));
                } catch (Exception e) {

                    // Any failure is rethrown as an IOException that keeps the cause, so the
                    // method's declared exceptions still hold.
                    throw new IOException(e.getMessage(), e);
                }
            }
            export.setProgress(1.0);
            Activity zip = act.getChildActivity(0.5);
            zip.setCurrentActivity("Zipping exported data");

            // Closing the ZipOutputStream also closes the caller's stream, so the stream cannot be
            // used after doExport.
            try (
                    ZipOutputStream zout = new ZipOutputStream(stream)) {
                // The extra 1 removes the separator after the temporary path, so "/tmp/x" (length
                // 6) turns "/tmp/x/a/b.clc" into "a/b.clc".
                addZipEntries(file, zout, file.getAbsolutePath().length() + 1,
                        FileActivityManager.newInstance(file, zip));
                zout.flush();
                zout.finish();
            }
            zip.setProgress(1.0);
            return true;
        } finally {
            try {
                // A failure during cleanup is only logged at debug level, so it never hides the
                // result or the exception of the export.
                FileUtil.deleteContents(file);
                file.delete();
            } catch (Exception e) {
                LOGGER.debug("", e);
            }
        }

    }

    private void addEntry(ClcObject object, File tmpDirPath, Activity activity) throws
            PersistenceException, InterruptedException, IOException {
        // Half of this object's progress goes to the export itself and half to converting the
        // files it produced.
        File file = ContainerUtils.export(object, tmpDirPath, activity.getChildActivity(0.5));
        List<File> filesToConvert = ClcObjectExportPlugin.checkForConversion(file, clcParameters);
        if (filesToConvert.size() > 0) {
            ClcObjectExportPlugin.convert(filesToConvert, activity.getChildActivity(0.5));
        }

        if (file != null) {
            // A second attempt at removal at JVM exit, in case the cleanup in doExport fails.
            file.deleteOnExit();
        }
    }

    private void addZipEntries(File file, ZipOutputStream zout,
                               int tmpDirPathLength,
                               FileActivityManager activityManager)
            throws IOException, InterruptedException {
        // Names that start with a dot are skipped; for a directory this drops its whole subtree.
        if (file.getName().startsWith(".")) {
            return;
        }
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                activityManager.checkStop();
                addZipEntries(child, zout, tmpDirPathLength, activityManager);
            }
        } else {
            String path = file.getAbsolutePath();
            // back slash in windows
            path = path.replaceAll("\\\\", "/");
            path = path.substring(tmpDirPathLength);
            zout.putNextEntry(new ZipEntry(path));
            // Now write the data
            try (FileInputStream fileInputStream = new FileInputStream(file);) {
                // Progress for this file comes from the FileActivityManager built over the whole
                // temporary directory.
                copy(fileInputStream, zout, file.length(), activityManager.getActivityFor(file));
            }

            zout.closeEntry();
        }
    }

    /**
     * copies streams.
     */
    private static void copy(InputStream src, OutputStream out,
                             long byteCount, Activity activity)
            throws IOException, InterruptedException {

        // Data is copied in 128 KiB chunks, with a stop check and a progress update after each
        // chunk.
        byte[] buffer = new byte [128 * 1024];
        long bytesDone = 0;
        int bytesRead;
        while ((bytesRead = src.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead);
            bytesDone += bytesRead;
            activity.checkStop();
            // Progress is the fraction of byteCount copied so far, for example 256 KiB of a 1024
            // KiB file gives 0.25.
            activity.setProgress(((double) bytesDone) / (byteCount));

        }
        // Only flushes and leaves both streams open; the caller closes the zip entry and the input
        // stream.
        out.flush();
    }

    /**
     * Get the name of this plugin.
     *
     */
    public String getName() {
        return "Zip";
    }

    /**
     * Get a description of this plugin.
     *
     */
    public String getDescription() {
        return "Export files and folder structure in CLC format to a zip file";
    }

    /**
     * Retrieve the version of the plugin.
     *
     * @return version
     */
    public double getVersion() {
        return 1.1;
    }

    /**
     * Get the unique ID/keyword.
     */
    public String getClassKey() {
        return "zip";
    }
}
