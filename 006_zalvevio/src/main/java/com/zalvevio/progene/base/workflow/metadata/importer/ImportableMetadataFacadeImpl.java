/*
 * Wraps importable metadata from two sources, a file or an embedded string, behind the facade
 * interface. The factory methods reject a missing file or a blank string with
 * ImportableMetadataException. getEmbedded reduces either kind to its embedded string form. The
 * two isFor checks pass straight through to static helpers on the matching metadata class.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataFacade;
import com.zalvevio.progene.base.tabular.TabularLoader;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ImportableMetadataFacadeImpl implements ImportableMetadataFacade {

	@Override
	public ClcFileFilter getImportableMetadataFileFilter() {
		// Hands out the same filter constant that TabularLoader defines, so the files offered for
		// metadata import are picked by that loader's filter.
		return TabularLoader.TABULAR_FILE_FILTER;
	}

	@Override
	public FileImportableMetadata getFromFile(File file) throws ImportableMetadataException {
		if(file == null)
			throw new ImportableMetadataException("No file given");
		return new FileImportableMetadata(file);
	}

	@Override
	public EmbeddedImportableMetadata getFromEmbedded(String embedded) throws ImportableMetadataException {
		// isBlank is true for null, for "" and for whitespace-only text such as "   ", so all
		// three fail here and no metadata object is built.
		if(StringUtils.isBlank(embedded))
			throw new ImportableMetadataException("No embedded metadata");
		return new EmbeddedImportableMetadata(embedded);
	}

	@Override
	public String getEmbedded(ImportableMetadata importableMetadata) {
		// File metadata is first turned into its embedded form with asEmbedded. Any other
		// implementation fails with IllegalArgumentException, and so does null, because instanceof
		// is false for null.
		if(importableMetadata instanceof FileImportableMetadata)
			return ((FileImportableMetadata)importableMetadata).asEmbedded().getEmbedded();
		else if(importableMetadata instanceof EmbeddedImportableMetadata)
			return ((EmbeddedImportableMetadata)importableMetadata).getEmbedded();
		else
			throw new IllegalArgumentException("Unexpected metadata source: " + importableMetadata);
	}

	@Override
	public boolean isForFile(ImportableMetadata importableMetadata, File file) {
		return FileImportableMetadata.isForFile(importableMetadata, file);
	}

	@Override
	public boolean isForEmbedded(ImportableMetadata importableMetadata, String embedded) {
		return EmbeddedImportableMetadata.isForEmbedded(importableMetadata, embedded);
	}

}
