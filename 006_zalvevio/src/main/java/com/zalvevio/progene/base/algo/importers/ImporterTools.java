/*
 * Runs an ImportPlugin over a single file and returns the single object it produces.
 */
package com.zalvevio.progene.base.algo.importers;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

final class ImporterTools {

    private ImporterTools() {
        // Hidden constructor
    }

    /**
     * The plugin receives the file and ignoreUsageCache set to true as properties, and reads the
     * file through a buffered stream that is closed once the import returns. I/O, parse and
     * persistence failures become an AlgoException naming the file. A result count other than
     * exactly one throws IllegalStateException.
     */
    static ClcObject doImport(ImportPlugin importPlugin, File file, OutputHandler handler, Activity activity) throws AlgoException, InterruptedException {
        Map<String, Object> properties = new HashedMap<>();
        properties.put("file", file);
        properties.put("ignoreUsageCache", true);
        ClcObject[] importedObjects;
        try (
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
        ) {
            importedObjects = importPlugin.doImport(bis, file.getName(), properties, activity);
        } catch (IOException | ParseException | PersistenceException e) {
            throw new AlgoException("File could not be imported (" + file.getName() + ")", e);
        }
        if (importedObjects.length != 1) {
            throw new IllegalStateException();
        }
        return importedObjects[0];
    }

}
