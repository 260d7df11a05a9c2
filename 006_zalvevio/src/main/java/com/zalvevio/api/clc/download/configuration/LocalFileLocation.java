/*
 * Reads configuration entries from a local directory: each file the filter accepts is opened and
 * handed to parseEntry, and parse failures are logged and kept as description and message pairs. A
 * missing or unlistable directory records one connection error and yields no entries.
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

    public LocalFileLocation(ConfigurationParser<T> parser, String path, FileFilter fileFilter) {
        super(parser, path);
        this.fileFilter = fileFilter;
    }

    @Override
	protected void retrieveFromPath(String path) {
        
        if (StringTools.isEmptyOrNull(path)) {
        	return;        	
        }
        
        
        final File directory = new File(path);
        if (null != directory) {
            
            if (!directory.exists()) {
                String errString = "Configuration location not found." + path;
				connectionErrors.add(errString);
                LOGGER.warn(errString);
                return;
            }
            
            // listFiles returns null when the path is not a directory or cannot be read, for
            // example when the path names a plain file; the order of the returned files is not
            // fixed.
            final File[] files = directory.listFiles(fileFilter);
            if (files == null) {
                String errString = "Unable to read from path." + path;
            	connectionErrors.add(errString);
                LOGGER.warn(errString);  
                return;
            }    
            
            for (File file : files) {
                retrieveOrganismFrom(file);
            }

        }
    }

    @Override
    protected void parseExceptionOccurred(String inputStreamDescription, Exception e, List<DoubleString> failings) {
        LOGGER.error("Could not read " + inputStreamDescription, e);
        failings.add(DoubleString.with(inputStreamDescription, e.getMessage()));
    }

    private void retrieveOrganismFrom(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            parseEntry(stream, file.getAbsolutePath(), ConfigurationSource.file);
        } catch (FileNotFoundException e) {
            LOGGER.error(file + " could not read...", e);           
        } finally {
            // Closes each file's stream before the next file is opened, whether or not parsing
            // succeeded.
            IOUtil.silentClose(stream);
        }
    }

	
}
