/*
 * Wraps a file removed by cleanup; if immediate deletion fails it is deferred to JVM exit, and a
 * null file is ignored.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.File;

final class TempFile implements Cleanupable {
	final File file;

	public TempFile(File file)
	{
		super();
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public void cleanup()
	{
		if( file != null )
		{
			if( !file.delete() )
				file.deleteOnExit();
		}
	}
}
