/*
 * Describes a serializable file or directory: its name, paths and separator, its parent, size,
 * type and existence, and its directory listings, which are themselves FileMetadata.
 */
package com.zalvevio.api.base.useragent.datatypes;

import java.io.Serializable;

public interface FileMetadata extends Serializable
{
	String getName();
	String getPath();
	String getAbsolutePath();
	char getSeparator();

	FileMetadata getParentFile();

	long getLength();
	boolean isDirectory();
	boolean exists();

	FileMetadata[] listFiles();
	FileMetadata[] getFilenamesInDir();

	String toString();
}
