/*
 * Reads configuration entries from the files of one local folder that pass the given filter,
 * parsing each file on its own. A missing or unreadable folder is recorded as a connection error
 * and logged. Each parse failure is logged and recorded as a pair of file path and exception
 * message.
 */
package com.zalvevio.api.clc.download.configuration;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.StringTools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.slf4j.Logger;

public class LocalFileLocation<T> extends AbstractConfigurationLocation<T> {

    private final static Logger LOGGER = ClcLogger.GenomicsGateway;
    private final FileFilter fileFilter;

    /**
     * A configuration location that can retrieve configuration files placed in a folder on this system.
     * @param parser the configuration parser to be used for the configuration files
     * @param localFilePath the folder containing the configuration files
     * @param fileFilter a FileFilter selecting the files in the folder to read
     */
    public LocalFileLocation(final ConfigurationParser<T> parser, final String localFilePath, FileFilter fileFilter) {
        super(parser, localFilePath);
        this.fileFilter = fileFilter;
    }

    @Override
    protected void retrieveFromPath(final String localFilePath) {
        // retrieve already skips empty paths; this repeats the check for direct calls.
        if (StringTools.isEmptyOrNull(localFilePath)) return;
        final File f = new File(localFilePath);
        if (f != null) {
            if (!f.exists()) {
                String err = "Configuration location not found." + localFilePath;
                connectionErrors.add(err);
                LOGGER.warn(err);
                return;
            }
            // listFiles returns null when the path is not a directory or cannot be read, which is
            // handled next.
            final File[] files = f.listFiles(fileFilter);
            if (files == null) {
                String err = "Unable to read from path." + localFilePath;
                connectionErrors.add(err);
                LOGGER.warn(err);
                return;
            }
            for (final File file : files) {
                // A file that fails to parse does not stop the remaining files.
                retrieveOrganismFrom(file);
            }
        }
    }

    @Override protected void parseExceptionOccurred(String msg, Exception e, final List<DoubleString> errors) {
        LOGGER.error("Could not read " + msg, e);
        errors.add(DoubleString.with(msg, e.getMessage()));
    }

    private void retrieveOrganismFrom(File f) {
        FileInputStream fip = null;
        try {
            fip = new FileInputStream(f);
            parseEntry(fip, f.getAbsolutePath(), ConfigurationSource.file);
        } catch (FileNotFoundException ex) {
            LOGGER.error(f + " could not read...", ex);
        } finally {
            // Closes the stream whether or not parsing succeeded.
            IOUtil.silentClose(fip);
        }
    }
}
