package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcUrlKey;
import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;
import java.util.List;

/**
 * A key for a URL referencing a file (or possibly a directory) on the local file space.
 * For remote calculation, the files of this key can be marked for remote use.
 */
public interface LocalFileKey extends ClcUrlKey {


	/**
	 * @return the file filter that was set when creating this key, or one accepting all files if none was set.
	 */
	ClcFileFilter getFilter();

	/**
	 * Set this key to <tt>file</tt>, <tt>file</tt> can be null.
	 */
	void putLocalFile(File file);

	/**
	 * Put all the values in the specified list.
	 */
	void putLocalFiles(List<? extends File> files);

	/**
	 * In LocalFileKeyImpl this delegates to the remote strategy; with the builder's default
	 * strategy it always throws.
	 */
	void markLocalFilesForRemoteUse() throws LocalFileKeyForRemoteUseException;
	
	/**
	 * Note that "not for remote use" here means "not for ensured remote use".
	 */
	void markLocalFilesNotForRemoteUse();

	/**
	 * Get the single file value set for this parameter, or null if none is set.
	 */
	File getFile() throws GetFileFailedException;

	/**
	 * Get the list of file values for this parameter key.
	 */
	List<File> getFiles() throws GetFileFailedException;

}
