/*
 * Declares conversion of a packed file at a path to compressed or uncompressed form, reporting to
 * an Activity and failing on interruption, I/O or persistence errors.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.IOException;

public interface CompressionEnabledPersistenceModel
{
	void convertToCompressedPackedFile(String path, Activity progress) throws InterruptedException,
			IOException, PersistenceException;

	void convertToUncompressedPackedFile(String path, Activity progress)
			throws InterruptedException, IOException, PersistenceException;
}
