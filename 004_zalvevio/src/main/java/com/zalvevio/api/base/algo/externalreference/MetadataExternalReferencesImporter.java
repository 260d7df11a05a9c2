/*
 * Imports a list of .clc files with the "clc" import plugin, associates each resulting object with
 * a metadata row and role in one table, and reports it through a Callback. Parameters supplies
 * four lists matched by index, plus the table reference. For each file, importExternalReferences
 * imports the object, associates it, calls back, and then signals that the object is released.
 * Each file gets an equal share of the activity's progress.
 */
package com.zalvevio.api.base.algo.externalreference;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

public class MetadataExternalReferencesImporter {
    private final ApplicationContext applicationContext;

    public MetadataExternalReferencesImporter(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Per file, the order is: import, raise usage, associate, call back, lower usage, then
     * doneImportingObjectDisposed. An exception stops the loop, and earlier files stay reported.
     */
    public void importExternalReferences(final Parameters params, final Callback callback, final Activity activity)
            throws ImporterException, InterruptedException
    {
        ImportPlugin importPlugin = applicationContext.getImportPluginManager().getImportPlugin(applicationContext, "clc");
        // The plugin is checked before any parameter is read, so a missing plugin fails even for
        // an empty file list.
        if (importPlugin == null) {
            throw new ImporterException("CLC object import plugin was not found");
        }

        List<File> files = params.getFiles();
        List<Long> rowIds = params.getRowIds();
        List<String> roles = params.getRoles();
        List<String> paths = params.getPaths();
        // Entries are paired by index, so files.get(2) goes with rowIds.get(2), roles.get(2) and
        // paths.get(2). With 3 files and 2 roles, this throws before anything is imported.
        if (files.size() != rowIds.size() || files.size() != roles.size() || files.size() != paths.size()) {
            throw new IllegalStateException(
                    "Expected an equal number of elements." +
                            " Received " + files.size() + " files," +
                            " " + rowIds.size() + " rowIDs," +
                            " " + roles.size() + " roles and" +
                            " " + paths.size() + " paths."
            );
        }

        MetadataBridge bridge = MetadataBridge.instance();
        MetadataTableReference ref = params.getMetadataTableReference();
        for (int i = 0 ; i < files.size() ; i++) {
            File file = files.get(i);
            String relativeDestination = paths.get(i);
            // Each child activity gets 1/n of the progress, for example 0.25 with 4 files. The
            // division happens only inside the loop, so an empty list never divides by zero.
            ClcObject object = doImport(importPlugin, file, activity.getChildActivity(1.0 / files.size()));
            Path relativePath = FileSystems.getDefault().getPath(relativeDestination);

            // Usage stays raised while the object is associated and passed to the callback. The
            // finally block lowers it even if either step throws.
            object.increaseUsage();
            ImportedObject importedObject;
            try {
                bridge.associate(
                        object,
                        MetadataAssociation.newInstance(
                                MetadataRowReference.newInstance(ref, rowIds.get(i)),
                                MetadataRole.valueOf(roles.get(i))
                        )
                );

                importedObject = new ImportedObject(object, relativePath);

                try {
                    // Any exception from the callback, including InterruptedException, is wrapped
                    // in ImporterException, and the message uses the object's name.
                    callback.importedObject(file, importedObject);
                } catch (Exception e) {
                    throw new ImporterException("Failed to invoke callback for importing " + importedObject, e);
                }
            } finally {
                object.decreaseUsage();
            }

            // Signal that object is now not in-use. USE THIS with care as object could be disposed...
            callback.doneImportingObjectDisposed(file, importedObject);
        }

        // Runs after the loop, so progress reaches 1.0 even for an empty file list.
        activity.setProgress(1.0);
    }

    private ClcObject doImport(final ImportPlugin importPlugin, final File file, final Activity activity) throws ImporterException, InterruptedException {
        // The plugin receives the file and a flag to ignore the usage cache, next to the file
        // name. The first doImport argument is null.
        Map parameters = new HashedMap();
        parameters.put("file", file);
        parameters.put("ignoreUsageCache", true);

        ClcObject[] objects;
        try {
            objects = importPlugin.doImport(null, file.getName(), parameters, activity);

            // Zero or several objects throw IllegalStateException, which the catch below does not
            // convert to ImporterException.
            if (objects.length != 1) {
                throw new IllegalStateException("Expected one object to be imported");
            }
        } catch (IOException | ParseException | PersistenceException exception) {
            // IO, parse and persistence failures become ImporterException with the file name in
            // the message.
            throw new ImporterException("File could not be imported (" + file.getName() + ")", exception);
        }

        return objects[0];
    }

    public interface Callback {
        void importedObject(ImportedObject importedObject) throws Exception;

        /**
         * The importer calls this two-argument form. By default it forwards to the one-argument
         * method, so implementers only need to provide that one.
         */
        default void importedObject(File localFile, ImportedObject importedObject) throws Exception {
            importedObject(importedObject);
        }

        /**
         * Does nothing by default. It is called after usage has been lowered, so an implementation
         * cannot assume the object is still usable.
         */
        default void doneImportingObjectDisposed(File localFile, ImportedObject importedObject) {

        }
    }

    public interface Parameters {
        List<File> getFiles();

        List<Long> getRowIds();

        List<String> getRoles();

        List<String> getPaths();

        MetadataTableReference getMetadataTableReference();
    }

    public static class ImporterException extends Exception {
        private static final long serialVersionUID = 1L;

        public ImporterException(String message, Throwable e) {
            super(message, e);
        }

        public ImporterException(String message) {
            super(message);
        }

        public ImporterException(Throwable e) {
            super(e);
        }
    }

    /**
     * A non-static inner class, so instances belong to an importer instance. toString gives the
     * object's name, which the callback error message uses.
     */
    public class ImportedObject {
        private final ClcObject object;
        private final Path relativePath;

        public ImportedObject(ClcObject object, Path relativePath) {
            this.object = object;
            this.relativePath = relativePath;
        }

        public ClcObject getObject() {
            return object;
        }

        public Path getRelativePath() {
            return relativePath;
        }

        @Override
        public String toString() {
            return object.getName();
        }
    }
}
