/*
 * Loads metadata from a file or an embedded string, turns metadata back into an embedded string,
 * supplies a file filter, and tests whether metadata matches a given file or string.
 */
package com.zalvevio.api.clc.base.workflow.metadata.importer;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;

public interface ImportableMetadataFacade
{
	ClcFileFilter getImportableMetadataFileFilter();
	ImportableMetadata getFromFile(File file) throws ImportableMetadataException;
	ImportableMetadata getFromEmbedded(final String embedded) throws ImportableMetadataException;
	String getEmbedded(ImportableMetadata importableMetadata);
	boolean isForFile(ImportableMetadata importableMetadata, File file);
	boolean isForEmbedded(ImportableMetadata importableMetadata, String embedded);
}
