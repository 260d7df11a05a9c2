/*
 * Defines the parameters of a metadata import: one mandatory tabular file plus runtime keys for
 * the source type and for embedded metadata text. getImportableMetadata reads the source type and
 * builds either file-backed or embedded metadata. getImportableMetadataIfNotUpToDate reuses given
 * metadata only when it matches the current selection. When the file key is prepared for remote
 * use, the inner strategy loads the file, stores its embedded text and switches the source type to
 * EMBEDDED. Otherwise the strategy switches it back to FILE.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKeyForRemoteUseException;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKeyRemoteStrategy;
import com.zalvevio.api.clc.base.workflow.control.parameter.ControlParameters;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataSourceType;
import com.zalvevio.progene.base.tabular.TabularLoader;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parameters for importing metadata.
 * 
 * Note that the source type and the embedded metadata are runtime parameters.
 * They are switched to embedded metadata when the file is used remotely.
 */
public class ImportMetadataParameters extends AlgoParametersInterpreter {
	/**
	 * Returned by getClassKey to identify this parameter set.
	 */
	public static final String CLASS_KEY = "com.zalvevio.progene.base.workflow.metadata.importer.ImportMetadataParameters";
	

	public final ParameterGroup topGroup = ParameterGroup.topLevel("top", "Parameters");
	
	public final ParameterGroup inputGroup = ParameterGroup.childOf(topGroup, "Input");
	
	/**
	 * Exactly one file is required, restricted to the tabular file filter. Its remote strategy
	 * rewrites the runtime keys below.
	 */
	public final LocalFileKey file = new LocalFileKeyBuilder(this, "file")
		.labelled("Metadata file")
		.describedAs("An excel or csv file with sample-level data")
		.filter(TabularLoader.TABULAR_FILE_FILTER)
		.remoteStrategy(new TranslateLocalToEmbeddedWhenRemoteStrategy())
		.withMultiplicity(1, 1)
		.mandatory()
		.inGroup(inputGroup)
		.done();
	
	// Switched by TranslateLocalToEmbeddedWhenRemoteStrategy
	public final EnumKey<ImportableMetadataSourceType> sourceType = Keys.newEnumKey(this, "sourceType", ImportableMetadataSourceType.class)
		.withOptionKey("source-type")
		.labelled("Source type")
		.mandatory()
		.defaultsTo(ImportableMetadataSourceType.FILE)
		.inGroup(ControlParameters.RUNTIME)
		.done();
	
	/**
	 * Optional text form of the metadata. It is filled by the remote strategy, or by the rewrite
	 * contributor for the grouping runtime element.
	 */
	public final StringKey embedded = Keys.newStringKey(this, "embedded")
		.labelled("Embedded metadata")
		.optional()
		.inGroup(ControlParameters.RUNTIME)
		.done();
	
	
	/**
	 * The three keys handled by setToDefault, getKeys and getKeyObjects.
	 */
	protected final KeyContainer keys = new KeyContainer(
	    	file, sourceType, embedded);
	
	public ImportMetadataParameters(final AlgoParameters parameters) {
		super(parameters);
	}
	
	/**
	 * Get metadata for this execution of the Algo.
	 * 
	 * @return Metadata that this Algo should execute with, never null.
	 * @throws ImportableMetadataException If getting metadata for current selection throws an exception.
	 */
	public ImportableMetadata getImportableMetadata() throws ImportableMetadataException {
		// The default branch covers source types this switch does not handle.
		final ImportableMetadataSourceType type = sourceType.get();
		switch(type) {
		case FILE:
			return getImportableMetadataFromFile();
		case EMBEDDED:
			return getImportableMetadataFromEmbedded();
		default:
			throw new IllegalArgumentException("Unexpected type " + type);
		}
	}

	private FileImportableMetadata getImportableMetadataFromFile() throws ImportableMetadataException {
		final ClcUrlBean urlBean = file.get();
		// An unset file is reported as a metadata exception rather than passed on as null.
		if (urlBean == null) {
			throw new ImportableMetadataException("File has not been set");
		}
		
		return new FileImportableMetadata(urlBean);
	}
	
	private EmbeddedImportableMetadata getImportableMetadataFromEmbedded() throws ImportableMetadataException {
		final String s = embedded.get();
		// Null, empty and whitespace-only text are all rejected as unset.
		if (StringUtils.isBlank(s)) {
			throw new ImportableMetadataException("Embedded metadata has not been set");
		}
		
		return new EmbeddedImportableMetadata(s);
	}
	
	
	/**
	 * Get metadata for this execution of the Algo.
	 * 
	 * This method first checks, if the provided parameter is up to date
	 * with the current selection made by the user.
	 * 
	 * @param importableMetadata The metadata to check for being up to date.
	 * @return Given metadata, if it is up to date, else metadata loaded from sources.
	 * @throws ImportableMetadataException If getting metadata for current selection throws an exception.
	 */
	public ImportableMetadata getImportableMetadataIfNotUpToDate(final ImportableMetadata importableMetadata) 
			throws ImportableMetadataException {
		
		// Reloads from the current source when no metadata is given or the given metadata no
		// longer matches. For example, metadata loaded from a previously selected file fails
		// isForFile and is loaded afresh.
		if (importableMetadata == null || !isUpToDate(importableMetadata)) {
			return getImportableMetadata();
		}
		
		return importableMetadata;
	}
	
	private boolean isUpToDate(final ImportableMetadata importableMetadata) {
		final ImportableMetadataSourceType type = sourceType.get();
		switch (type) {
		case FILE:
			return isUpToDateByFile(importableMetadata);
		case EMBEDDED:
			return isUpToDateByEmbedded(importableMetadata);
		default:
			throw new IllegalArgumentException("Unexpected type " + type);
		}
	}
	
	private boolean isUpToDateByFile(final ImportableMetadata importableMetadata) {
		// Compares against whichever file is selected now.
		final File f = file.getFile();
		return FileImportableMetadata.isForFile(importableMetadata, f);
	}
	
	private boolean isUpToDateByEmbedded(final ImportableMetadata importableMetadata) {
		final String s = embedded.get();
		return EmbeddedImportableMetadata.isForEmbedded(importableMetadata, s);
	}
	
	
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}
	
    /**
     * The file is required only in FILE mode; in EMBEDDED mode the metadata comes from the
     * embedded key instead.
     */
    @Override
    protected void validateInner(final ParameterValidationHandler validatorHandler, final ApplicationContext applicationContext, final Activity activity) throws InterruptedException {
        super.validateInner(validatorHandler, applicationContext, activity);

        final ImportableMetadataSourceType type = this.sourceType.get();
        if (ImportableMetadataSourceType.FILE == type) {
	    	final ClcUrlBean selectedUrl = this.file.get();
	    	if (selectedUrl == null) {
				validatorHandler.postMissingParameter(this.file);
			}
        }
    }

	public String getClassKey() {
		return CLASS_KEY;
	}
	
	/**
	 * A non-static inner class, so it can read and write the enclosing instance's file, embedded
	 * and sourceType keys.
	 */
	private class TranslateLocalToEmbeddedWhenRemoteStrategy implements LocalFileKeyRemoteStrategy {

		@Override
		public void onLocalFilesForRemoteUse() throws LocalFileKeyForRemoteUseException {
			try {
				// Reads the file at this point; a read failure is rethrown as the remote-use
				// exception.
				final FileImportableMetadata importableMetadata = getImportableMetadataFromFile();
				final String s = importableMetadata.asEmbedded().getEmbedded();
				embedded.put(s);
				// The embedded text is stored before the type is switched, so EMBEDDED is set only
				// when loading has succeeded.
				sourceType.put(ImportableMetadataSourceType.EMBEDDED);
			} catch (ImportableMetadataException e) {
				throw new LocalFileKeyForRemoteUseException(e.getMessage(), e);
			}
		}

		@Override
		public void onLocalFilesNotForRemoteUse() {
			// Local use returns to reading from the file, leaving any earlier embedded text in
			// place.
			sourceType.put(ImportableMetadataSourceType.FILE);
		}
		
	}

}
