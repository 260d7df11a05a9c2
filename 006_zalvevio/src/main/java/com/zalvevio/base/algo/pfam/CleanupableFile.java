/*
 * Wraps a file so a temporary-object manager can delete it during cleanup, deferring deletion to
 * JVM exit when deleting at once fails.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.File;

final class CleanupableFile implements Cleanupable {
	final File file;

	public CleanupableFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public void cleanup() {
		if (file != null) {
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
	}
}
