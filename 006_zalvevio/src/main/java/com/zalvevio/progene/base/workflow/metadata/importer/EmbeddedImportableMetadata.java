package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.progene.base.workflow.metadata.MetadataEmbeddedValueSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueParseException;

/**
 * Keeps the embedded string so that isForEmbedded can compare by exact string.
 */
class EmbeddedImportableMetadata extends AbstractImportableMetadata<MetadataEmbeddedValueSource> {
	private final String embedded;
	
	/**
	 * An {@link ImportableMetadata} instance based on an embedded string.
	 * 
	 * @param embedded the same kind of string as is accepted by {@link MetadataEmbeddedValueSource#getFromString(String)}.
	 * 
	 * @throws ImportableMetadataException if {@code embedded} invalid
	 */
	public EmbeddedImportableMetadata(String embedded) throws ImportableMetadataException {
		// Parsing happens before construction completes, so an invalid string fails here as
		// ImportableMetadataException.
		super(loadFromEmbedded(embedded));
		this.embedded = embedded;
	}

	public EmbeddedImportableMetadata(MetadataEmbeddedValueSource metadataValueSource) {
		super(metadataValueSource);
		// The string is taken from the source, so getEmbedded is set whichever constructor is
		// used.
		this.embedded = metadataValueSource.getAsString();
	}

	@Override
	public EmbeddedImportableMetadata asEmbedded() {
		// Already embedded, so no conversion is needed.
		return this;
	}

	/**
	 * Load from an embedded string
	 * 
	 * @param embedded the same kind of string as is accepted by {@link MetadataEmbeddedValueSource#getFromString(String)}.
	 * 
	 * @return the value source parsed from {@code embedded}.
	 * 
	 * @throws ImportableMetadataException if {@code embedded} invalid
	 */
	private static MetadataEmbeddedValueSource loadFromEmbedded(String embedded) throws ImportableMetadataException {
		MetadataEmbeddedValueSource metadataValueSource;
		try {
			metadataValueSource = MetadataEmbeddedValueSource.getFromString(embedded);
		} catch (MetadataValueParseException e) {
			// Convert the exception type and re-throw
			throw new ImportableMetadataException(e.getMessage(), e);
		}
		return metadataValueSource;
	}
	
	public String getEmbedded() {
		return embedded;
	}
	
	/**
	 * True only for embedded metadata whose string equals embeddedString exactly. A null
	 * embeddedString gives false.
	 */
	public static boolean isForEmbedded(ImportableMetadata importableMetadata, String embeddedString) {
		if (!(importableMetadata instanceof EmbeddedImportableMetadata)) {
			return false;
		}
		String metadataIsForEmbedded = ((EmbeddedImportableMetadata) importableMetadata).getEmbedded();
		return metadataIsForEmbedded.equals(embeddedString);
	}
}
