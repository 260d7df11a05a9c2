package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.progene.base.workflow.metadata.MetadataEmbeddedValueSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataFileAsValueSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueParseException;

import java.io.File;

class FileImportableMetadata extends AbstractImportableMetadata<MetadataFileAsValueSource> {

	private final ClcUrlBean urlBean;
	/**
	 * Built lazily by asEmbedded and reused afterwards.
	 */
	private EmbeddedImportableMetadata embedded;
	
	/**
	 * An {@link ImportableMetadata} instance based on a file.
	 * 
	 * @param urlBean the location of the metadata file.
	 * 
	 * @throws ImportableMetadataException if the contents of {@code urlBean} could not be parsed.
	 */
	public FileImportableMetadata(ClcUrlBean urlBean) throws ImportableMetadataException {
		// The file is read and parsed during construction. A parse failure surfaces as
		// ImportableMetadataException.
		super(loadFromFile(urlBean));
		this.urlBean = urlBean;
	}
	
	/**
	 * A convenience constructor handling conversion from a {@link File} to
	 * a {@link ClcUrlBean}.
	 * 
	 * @see FileImportableMetadata#FileImportableMetadata(ClcUrlBean)
	 */
	public FileImportableMetadata(File file) throws ImportableMetadataException {
		this(fileToUrl(file));
	}
	
	public static ClcUrlBean fileToUrl(File file) {
		return ParameterFactoryManager.getParameterFactory().createClcUrl(file, true);
	}

	@Override
	public EmbeddedImportableMetadata asEmbedded() {
		// The conversion runs once per instance. Later calls return the same object.
		if (embedded == null) {
			MetadataEmbeddedValueSource embeddedMetadataValueSource = metadataValueSource.asEmbedded();
			embedded = new EmbeddedImportableMetadata(embeddedMetadataValueSource);
		}
		return embedded;
	}
	
	/**
	 * Load from a file
	 * 
	 * @param urlBean the location of the metadata file.
	 * 
	 * @return the value source read from {@code urlBean}.
	 * 
	 * @throws ImportableMetadataException if the contents of {@code urlBean} could not be parsed.
	 */
	private static MetadataFileAsValueSource loadFromFile(ClcUrlBean urlBean) throws ImportableMetadataException {
		MetadataFileAsValueSource metadataValueSource;
		try {
			metadataValueSource = MetadataFileAsValueSource.fromClcUrl(urlBean);
		} catch (MetadataValueParseException e) {
			// Convert the exception type and re-throw
			throw new ImportableMetadataException(e.getMessage(), e);
		}
		return metadataValueSource;
	}
	
	public ClcUrlBean getUrlBean() {
		return urlBean;
	}
	
	/**
	 * False for metadata not read from a file and for a null file. The file goes through the same
	 * URL conversion as the File constructor, so a file used at construction matches.
	 */
	public static boolean isForFile(ImportableMetadata importableMetadata, File file) {
		if (!(importableMetadata instanceof FileImportableMetadata)) {
			return false;
		}
		if (file == null) {
			return false;
		}
		ClcUrlBean urlBean = ((FileImportableMetadata) importableMetadata).getUrlBean();
		ClcUrlBean incomingUrlBean = fileToUrl(file);
		return urlBean.equals(incomingUrlBean);
	}
}
