package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;

import org.slf4j.Logger;

/**
 * Base class for downloads that ends up as a {@link File} object.
 */
abstract class FileBasedDownload implements ProtocolDownload<File> {


    protected final Logger log;
    protected final AlgoMessenger handlerPoster;
    protected final FileSource source;
    /**
     * Stays null until a subclass assigns it. result() returns it as is.
     */
    protected File localFile;
    protected String location;

    protected FileBasedDownload(
            final Logger log,
            final AlgoMessenger handlerPoster,
            final FileSource source) {
        this.log = log;
        this.handlerPoster = handlerPoster;
        this.source = source;
        // With a null source, location stays null unless a subclass sets it.
        if (Null.notNull(source)) {
            this.location = source.getLocation();
        }
    }


    @Override
    public final File result() {
        return localFile;
    }

    @Override
    public String sourceLocation() {
        return location;
    }

    /**
     * Get the reference to the original source.
     *
     * @return the source of this object.
     */
    public FileSource source() {
        return source;
    }
}
