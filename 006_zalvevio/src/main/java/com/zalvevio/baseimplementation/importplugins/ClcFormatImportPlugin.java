/*
 * Imports a CLC packed file identified by a File rather than read from the stream. The
 * two-argument doImport always throws, so callers must use the overload with properties. That
 * overload opens the "file" entry as a packed file, reads one object from it and closes it in
 * finally, even when reading fails. Read failures are logged and rethrown as PersistenceException.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algorithm.parameter.ClcFormatImportParameters;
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

public class ClcFormatImportPlugin extends ImportPlugin {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ClcFormatImportPlugin");

    public static final String CLASSKEY = "clc";

    @Override
    protected final ClcFileFilter createFileFilter() {
        return ClcFormatImportParameters.CLC_FORMAT_FILE_FILTER;
    }

    @Override
    public final ClcObject[] doImport(BufferedInputStream notUsed, String name, Activity measurer) throws IOException, ParseException, PersistenceException {
        throw new PersistenceException("File name must be supplied for project import");
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream notUsed, String name, Map<String, ? extends Object> properties, Activity measurer) throws IOException, ParseException, PersistenceException {
        // The "file" entry must be a File; any other type causes a ClassCastException.
        File file = (File) properties.get("file");
        // Only Boolean.TRUE under ignoreUsageCache turns it on; an absent key or any other value
        // means false.
        boolean ignoreUsageCache = Boolean.TRUE.equals(properties.get("ignoreUsageCache"));
        PackedFile pf = PackedFileImpl.getPackedFile(file);
        try {
            return new ClcObject[] { PackedFileUtil.getObject(pf, true, measurer, ignoreUsageCache) };
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new PersistenceException(e);
        } finally {
            pf.close();
        }
    }

    /**
     * The measurer is handed on to PackedFileUtil.getObject in doImport.
     */
    @Override
    public boolean useCustomProgressMeasuring() {
        return true;
    }

    @Override
    public final String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public final String getName() {
        return "CLC Project Importer";
    }

    @Override
    public final double getVersion() {
        return 1;
    }

}
