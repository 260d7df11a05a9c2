package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.file.PackedFileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Reads a complete object from a packed .clc file. Only the map-based doImport can succeed.
 */
public class ClcFormatImportPlugin extends ImportPlugin {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ClcFormatImportPlugin");

    /**
     * Shared key returned by getClassKey.
     */
    public static final String CLC_KEY = "clc";

    /**
     * Creates the file filter.
     *
     * @return the filter for this plugin.
     */
    protected final ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"clc"}, "CLC (.clc)");
    }

    /**
     * Always fails, since this plugin needs the file given in the parameters.
     *
     * @param is         the stream to import from.
     * @param name       of the new object.
     * @param activity   the Activity after which the import job should be processed.
     * @return never returns normally.
     * @throws PersistenceException always.
     */
    public final ClcObject[] doImport(BufferedInputStream is, String name, Activity activity) throws IOException, ParseException, PersistenceException {
        throw new PersistenceException("File name must be supplied for project import");
    }

    /**
     * Imports the object stored in the CLC file given by the "file" parameter.
     *
     * @param is         the stream to import from.
     * @param name       of the new object.
     * @param params     custom parameters to be passed to the plugin.
     * @param activity   the Activity after which the import job should be processed.
     * @return the imported object.
     * @throws IOException          when IO fails for some reason.
     * @throws ParseException       when something in the data cannot be parsed.
     * @throws PersistenceException when reading the object failed.
     */
    public ClcObject[] doImport(BufferedInputStream is, String name, Map<String, ? extends Object> params, Activity activity) throws IOException, ParseException, PersistenceException {
        // The stream argument is ignored; the object is read from this file.
        File file = (File) params.get("file");
        boolean ignoreUsageCache = false;
        try {
            // equals(true) compares with Boolean.TRUE, so only a Boolean true enables it. A String
            // "true" leaves it false.
            if (params.containsKey("ignoreUsageCache") && params.get("ignoreUsageCache").equals(true)) {
                ignoreUsageCache = true;
            }
        } catch (Exception e) {
            throw e;
        }
        PackedFile f = PackedFileImpl.getPackedFile(file);
        try {
            // Any failure, runtime ones included, is logged and rethrown as PersistenceException,
            // so callers get one exception type.
            ClcObject clcObject = PackedFileUtil.getObject(f, true, activity, ignoreUsageCache);
            return new ClcObject[]{clcObject};
        } catch (Exception e) {
            logger.error("", e);
            throw new PersistenceException(e);
        } finally {
            // The packed file is closed on success and on failure, after the object has been read.
            f.close();
        }
    }

    /**
     * Should the import show custom progress while importing.
     *
     * @return true, this plugin uses custom progress measuring.
     */
    public boolean useCustomProgressMeasuring() {
        return true;
    }

    /**
     * @return the key identifying this plugin.
     */
    public final String getClassKey() {
        return CLC_KEY;
    }

    /**
     * @return a user-friendly name to be shown in the menu.
     */
    public final String getName() {
        return "CLC Project Importer";
    }

    /**
     * @return a decimal number indicating the version of this plugin.
     */
    public final double getVersion() {
        return 1.0;
    }
}
