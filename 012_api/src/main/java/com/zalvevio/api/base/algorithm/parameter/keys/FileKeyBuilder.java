package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;

/**
 * A builder for {@link FileKey#getMultiplicity multi-file} keys.
 *
 */
public final class FileKeyBuilder extends AbstractKeyBuilder<ClcUrlBean,FileKeyBuilder> {

    ClcFileFilter filter;
    boolean directoriesOnly;
    boolean allowCloudUrls;

    /**
     * Main constructor.
     *
     * @param parameters
     *         the parameters to which this key belongs
     * @param uniqueKey
     *         the unique key
     */
    public FileKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        // Defaults are the "All files" filter, any number of values from zero upward, files as
        // well as directories, and cloud URLs allowed.
        filter = new ClcFileFilter(new String[]{""}, "All files");
        userFormatter = FileKeyImpl.URL_MAPPER;
        lowerMultiplicityBound = 0;
        upperMultiplicityBound = Integer.MAX_VALUE;
        directoriesOnly = false;
        allowCloudUrls = true;
    }

    /**
     * "Copy constructor"
     *
     * @param copyKey
     *         key to copy
     */
    public FileKeyBuilder(FileKey copyKey) {
        // Only the file-specific settings are copied here; the common key state is copied by the
        // superclass.
        super(copyKey, FileKeyImpl.class);
        filter = copyKey.getFilter();
        directoriesOnly = copyKey.directoriesOnly();
        allowCloudUrls = copyKey.allowCloudUrls();
    }

    /**
     * Set the file filter. Default is all files.
     *
     * @param filter
     *         the new file filter.
     * @return this
     */
    public FileKeyBuilder filter(ClcFileFilter filter) {
        // A null filter is rejected, so getFilter never returns null and FileKeyImpl can read the
        // filter's description in its constructor.
        Null.check(filter);
        this.filter = filter;
        return this;
    }

    public FileKeyBuilder directoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
        return this;
    }

    public FileKeyBuilder allowCloudUrls(boolean allowCloudUrls) {
        this.allowCloudUrls = allowCloudUrls;
        return this;
    }

    /**
     * Set the default value(s).
     * @param defaults the default values
     * @return this
     */
    public FileKeyBuilder defaultsTo(ClcUrlBean... defaults) {
        // The array is cloned because Arrays.asList is backed by it, so later changes to the
        // caller's array cannot alter the defaults.
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    /** {@inheritDoc} */
    public FileKey done() {
        return new FileKeyImpl(this);
    }
}
