/*
 * Shared state for downloads that produce a local file: the logger, messenger and source passed to
 * the constructor. The localFile and location fields are not set here, and result() and
 * sourceLocation() return whatever subclasses assign to them.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;

import org.slf4j.Logger;

abstract class FileBasedDownload implements ProtocolDownload<File> {

    protected final Logger log;
    protected final AlgoMessenger handlerPoster;
    protected final FileSource source;
    protected File localFile;
    protected String location;

    protected FileBasedDownload(Logger log, AlgoMessenger messager, FileSource source) {
        this.log = log;
        this.handlerPoster = messager;
        this.source = source;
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
     * Returns the FileSource which was used to create this object
     *
     * @return
     */
    public FileSource source()
    {
        return source;
    }
}
