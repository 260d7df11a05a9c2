package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;
import java.util.List;

/**
 * A key for a single or multible information-set file(s).
 *
 */
public interface FileKey extends ClcUrlKey {

    /**
     * Get the file filter of this key.
     *
     * @return non-null file filter
     */
    ClcFileFilter getFilter();

    /**
     * Check whether this key accepts directories only.
     *
     * @return true if directories only, false otherwise
     */
    boolean directoriesOnly();

    /**
     * Check whether this key accepts cloud URLs.
     *
     * @return true if cloud URLs are allowed, false otherwise
     */
    boolean allowCloudUrls();

    /**
     * Put a local file.
     * @param local the local file
     */
    void putLocalFile(File local);

    /**
     * Put a remote file.
     * @param remote the remote file
     */
    void putRemoteFile(File remote);

    /**
     * Put a list of local files.
     *
     * @param locals the local files
     */
    void putLocalFiles(List<File> locals);

    /**
     * Put a list of remote files.
     *
     * @param remotes the remote files
     */
    void putRemoteFiles(List<File> remotes);

    /**
     * Get the file linked.
     * <p/>
     * This cannot be done remotely and should not be called from inside a client.
     *
     * @return the file, or null if no value is set or the URL cannot be resolved to a file
     */
    File getFile();

    /**
     * Get the list of files linked.
     * <p/>
     * This cannot be done remotely and should not be called from inside a client.
     *
     * @return non-null list of files. May be empty but no elements will be null.
     */
    List<File> getFiles();

}
