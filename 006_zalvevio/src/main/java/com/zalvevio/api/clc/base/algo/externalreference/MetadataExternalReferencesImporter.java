/*
 * Imports CLC files one by one through the import plugin registered for "clc", attaches each
 * resulting object to a row of a metadata table under a role, and reports it to a caller-supplied
 * callback. The files, row ids, roles and relative paths arrive as four parallel lists read
 * together by index, so they must be the same length. While the association and callback run, the
 * object's usage count is raised, and it is lowered again before the callback's completion hook is
 * called. Progress is split evenly across files.
 */
package com.zalvevio.api.clc.base.algo.externalreference;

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
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Help class for importing {@linkplain ClcObject}s to a metadata table.
 */
public class MetadataExternalReferencesImporter {

    private final ApplicationContext applicationContext;

    public MetadataExternalReferencesImporter(ApplicationContext applicationContext) {
        super();
        this.applicationContext = applicationContext;
    }
    
    /**
     * The two-argument importedObject is the one the importer calls; by default it ignores the
     * file and forwards to the one-argument form.
     */
    public interface Callback {
        
        default void importedObject(File file, ImportedObject importedObject)
                throws Exception {
            this.importedObject(importedObject);
        }
        
        void importedObject(ImportedObject importedObject)
                throws Exception;
        
        /**
         * Called after the object's usage count has been lowered again, and only when the
         * association and callback succeeded.
         */
        default void doneImportingObjectDisposed(File file, ImportedObject importedObject) {
            // NO-OP By default
        }
    }
    
    public class ImportedObject {
        
        private final ClcObject object;
        private final Path relativePath;

        public ImportedObject(ClcObject object, Path relativePath) {
            super();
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
            return this.object.getName();
        }
    }

    public interface Parameters {
        
        List<File> getFiles();

        List<Long> getRowIds();

        List<String> getRoles();

        List<String> getPaths();

        MetadataTableReference getMetadataTableReference();
    }

    public void importExternalReferences(Parameters parameters, Callback callback, 
                    Activity activity) throws ImporterException, InterruptedException {
        
        ImportPlugin importPlugin = this.applicationContext
                .getImportPluginManager()
                .getImportPlugin(applicationContext, "clc");
        // A missing plugin fails the whole import before any file is touched.
        if(importPlugin == null) {
            throw new ImporterException("CLC object import plugin was not found");
        }
        
        List<File> files = parameters.getFiles();

        List<Long> rowIds = parameters.getRowIds();
        
        List<String> roles = parameters.getRoles();

        List<String> paths = parameters.getPaths();

        // Lists are matched by index, so for example 3 files, 3 row ids, 2 roles and 3 paths fail
        // here with all four counts in the message.
        if(!(files.size() == paths.size() && files.size() == rowIds.size() && files.size() == roles.size())) {
            throw new IllegalStateException("Expected an equal number of elements. Received "
                    + files.size() + " files, "
                    + rowIds.size() + " rowIDs, "
                    + roles.size() + " roles and "
                    + paths.size() + " paths.");
        }
        
        MetadataBridge bridge = MetadataBridge.instance();
        MetadataTableReference tableRef = parameters.getMetadataTableReference();
        
        for(int i = 0; i < files.size(); i++) {
            
            File file = files.get(i);
            String pathString = paths.get(i);
            // Each file gets an equal share of progress, 0.25 with four files; with no files the
            // loop never runs and nothing is divided.
            Activity childActivity = activity.getChildActivity(1.0 / files.size());
            ClcObject object = doImport(importPlugin, file, childActivity);
            // The path string is parsed only after the import, so a malformed path fails once the
            // object already exists.
            Path path = Path.of(pathString);
            // Balanced by decreaseUsage in the finally block, so the count returns to its earlier
            // value even when association or the callback throws.
            object.increaseUsage();
            ImportedObject importedObject = null;
            try {
                MetadataRowReference row = MetadataRowReference
                        .newInstance(tableRef, rowIds.get(i));
                MetadataAssociation assoc = MetadataAssociation
                        .newInstance(row, MetadataRole.valueOf(roles.get(i)));
                bridge.associate(object, assoc);
                importedObject = new ImportedObject(object, path);
                try {
                    // Any exception from the callback is wrapped with the object's name; the
                    // finally block still runs before it propagates.
                    callback.importedObject(file, importedObject);
                } catch(Exception e) {
                    throw new ImporterException("Failed to invoke callback for importing "
                            + importedObject, e);
                }
            } finally {
                object.decreaseUsage();
            }
            callback.doneImportingObjectDisposed(file, importedObject);
        }
        // Progress is set to complete once all files are done, whatever the child activities
        // reported.
        activity.setProgress(1);
    }

    private ClcObject doImport(ImportPlugin plugin, File file,
            Activity activity) throws ImporterException, InterruptedException {
        
        // The file and an ignoreUsageCache flag are the only properties handed to the plugin.
        Map<String, Object> properties = new HashedMap<String, Object>();
        properties.put("file", file);
        properties.put("ignoreUsageCache", true);
        try {
            ClcObject[] objects = plugin.doImport(null, file.getName(), properties, activity);
            // Each file must yield exactly one object; zero or several raise
            // IllegalStateException, which is not wrapped.
            if(objects.length != 1) {
                throw new IllegalStateException("Expected one object to be imported");
            }
            return objects[0];
        } catch (IOException | ParseException | PersistenceException e) {
            // IO, parse and persistence failures are wrapped with the file name in the message.
            throw new ImporterException("File could not be imported (" + file.getName() + ")", e);
        }
    }
    
    public static class ImporterException extends Exception {

        private static final long serialVersionUID = 1L;

        public ImporterException(String message, Throwable cause) {
            super(message, cause);
        }

        public ImporterException(String message) {
            super(message);
        }

        public ImporterException(Throwable cause) {
            super(cause);
        }
    }

}
