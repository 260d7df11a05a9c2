/*
 * Backs a file key with URL beans, turning files into URLs on put and URLs back into files on
 * read. Local and remote files differ only in the flag passed to pf.createClcUrl, and the list
 * variants convert every file before one putAll. getFile and getFiles resolve stored beans through
 * pf.getFileFromUrl, returning null for unresolvable URLs or skipping them. validateNotNull checks
 * that a URL parses and names a resource. The filter, directories-only and cloud-URL settings come
 * from the builder and are only exposed through getters.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Implementation of FileKey.
 *
 */
@SuppressWarnings({"RawUseOfParameterizedType"})
class FileKeyImpl extends ClcUrlKeyImpl implements FileKey {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, FileKeyImpl.class);



    protected static final Mapper<ClcUrlBean,String> URL_MAPPER = new Mapper<ClcUrlBean,String>() {
        @Override
        public String getMappingOf(ClcUrlBean source) {
            try {
                ClcUrl<?> url = ClcUrlFactory.createClcUrl(source.getUrl());
                return url.getResource().toString();
            } catch (InvalidClcUrlException e) {
                LOGGER.error("Invalid file url: " + source);
                return ClcUrlKeyImpl.NAME_MAPPER.getMappingOf(source);
            }
        }
    };


    private final ClcFileFilter fileFilter;
    private final boolean directoriesOnly;
    private final boolean allowCloudUrls;

    /**
     * Main constructor
     *
     * @param builder
     *         the builder from which to construct the key
     */
    @SuppressWarnings("CollectionWithoutInitialCapacity")
    FileKeyImpl(FileKeyBuilder builder) {
        // The filter's description is handed to the superclass along with the builder.
        super(builder, builder.filter.getDescription());
        fileFilter = builder.filter;
        directoriesOnly = builder.directoriesOnly;
        allowCloudUrls = builder.allowCloudUrls;
    }

    /** {@inheritDoc} */
    @Override
    public ClcFileFilter getFilter() {
        return fileFilter;
    }

    /** {@inheritDoc} */
    public boolean directoriesOnly() {
        return directoriesOnly;
    }

    /** {@inheritDoc} */
    @Override
    public boolean allowCloudUrls() {
        return allowCloudUrls;
    }

    /** {@inheritDoc} */
    public void putLocalFile(File local) {
        // A null file is stored as a null value rather than converted.
        put(local == null ? null : pf.createClcUrl(local, true));
    }

    /** {@inheritDoc} */
    public void putRemoteFile(File remote) {
        put(remote == null ? null : pf.createClcUrl(remote, false));
    }

    /** {@inheritDoc} */
    @Override
    public void putLocalFiles(List<File> locals) {
        // Every file is converted first, so the key is written once, through putAll, with the
        // whole list.
        List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>(locals.size());
        for (File local : locals) {
            urls.add(pf.createClcUrl(local, true));
        }

        putAll(urls);
    }

    /** {@inheritDoc} */
    @Override
    public void putRemoteFiles(List<File> remotes) {
        List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>(remotes.size());
        for (File remote : remotes) {
            urls.add(pf.createClcUrl(remote, false));
        }

        putAll(urls);
    }

    /** {@inheritDoc} */
    public File getFile() {
        return getFile(get());
    }

    // Returns null both when no value is set and when the URL cannot be resolved; the failure is
    // only logged as a warning.
    private File getFile(ClcUrlBean clcUrl) {
        if (clcUrl == null) {
            return null;
        }
        try {
            return pf.getFileFromUrl(clcUrl);
        } catch (InvalidClcUrlException e) {
            LOGGER.warn("", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void validateNotNull(ClcUrlBean clcUrlBean, ParameterValidationHandler handler, ApplicationContext context) {
        try {
            String urlStr = clcUrlBean.getUrl();
            ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlStr);
            // A URL that parses but yields no resource is reported the same way as one that fails
            // to parse, as "cannot be resolved".
            if (clcUrl.getResource() == null) {
                handler.postInvalidParameter("cannot be resolved: "+urlStr, this);
            }
        } catch (InvalidClcUrlException e) {
            handler.postInvalidParameter("cannot be resolved: " + e.getMessage(), this);
        }
    }



    /** {@inheritDoc} */
    @Override
    public List<File> getFiles() {
        List<ClcUrlBean> clcUrls = getAll();
        List<File> files = new ArrayList<File>(clcUrls.size());
        for (ClcUrlBean url : clcUrls) {
            File f = getFile(url);
            // Unresolvable URLs are dropped, so the file list may be shorter than the stored URL
            // list but holds no nulls.
            if (f != null) {
                files.add(f);
            }
        }
        return files;
    }

}
