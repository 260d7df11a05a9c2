package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

/**
 * A strategy that determines what happens when the local files of a {@link LocalFileKey} are marked for or not for
 * remote use.
 */
public interface LocalFileKeyRemoteStrategy {

	/**
	 * May refuse by throwing; the not-for-remote callback has no way to refuse.
	 */
	void onLocalFilesForRemoteUse() throws LocalFileKeyForRemoteUseException;
	
	void onLocalFilesNotForRemoteUse();
	
}
