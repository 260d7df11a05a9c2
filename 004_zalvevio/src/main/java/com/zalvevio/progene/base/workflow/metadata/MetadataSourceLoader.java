/*
 * Finds the metadata source at a position in an iterate-parameters object, loads it as an embedded
 * string, a file or a table object, and casts it to the requested type. One list records the kind
 * of every source in order. Each kind keeps its values in a separate list, so a position is
 * translated by counting earlier entries of the same kind. Loading failures are wrapped in
 * MetadataRuntimeException. Only table objects need a non-null application context. The three load
 * methods are protected and can be overridden.
 */
package com.zalvevio.progene.base.workflow.metadata;

import static com.zalvevio.progene.base.workflow.metadata.MetadataMessages.EMBEDDED_LABEL;
import static com.zalvevio.progene.base.workflow.metadata.MetadataMessages.FILES_LABEL;
import static com.zalvevio.progene.base.workflow.metadata.MetadataMessages.NOT_INSTANCE_OF;
import static com.zalvevio.progene.base.workflow.metadata.MetadataMessages.NO_CONTEXT_MESSAGE;
import static com.zalvevio.progene.base.workflow.metadata.MetadataMessages.SOURCES_LABEL;
import static com.zalvevio.progene.base.workflow.metadata.MetadataMessages.TABLE_OBJECTS_LABEL;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Loader for metadata
 * 
 * @param <T>
 *            expected type of the loaded source
 */
public class MetadataSourceLoader<T extends MetadataSource> {

	/**
	 * Passing this as the context makes table-object loads fail in checkContext, while embedded
	 * and file sources still load.
	 */
	public static final ApplicationContext NULL_CONTEXT = null;

	private final Class<T> sourceType;
	private final ApplicationContext context;

	public MetadataSourceLoader(Class<T> sourceType, ApplicationContext context) {
		this.sourceType = sourceType;
		this.context = context;
	}

	/**
	 * Resolves the source at index, then checks its runtime class. A source of another class
	 * raises MetadataRuntimeException naming both classes.
	 */
	public T loadSource(String paramId, IterateParameters params, int index) throws MetadataRuntimeException {
		MetadataSource baseSource = resolveSource(paramId, params, index);
		if (!sourceType.isInstance(baseSource))
			throw new MetadataRuntimeException("Source " + baseSource.getClass().getName() + NOT_INSTANCE_OF + sourceType.getName());
		return sourceType.cast(baseSource);
	}

	/*
	 * The index counts over all source types; the position within the list of the selected type is the number of earlier sources of that type
	 */
	private MetadataSource resolveSource(String paramId, IterateParameters params, int index) throws MetadataRuntimeException {
		List<MetadataValueSourceType> types = params.metadataSourceTypes.getAll();
		// An index past the end of the type list is reported first. A negative index is rejected
		// next, before any list access.
		if (index >= types.size())
			throw new MetadataRuntimeException("Expected at least " + (index + 1) + " " + SOURCES_LABEL + " at " + paramId + ", got " + types.size());
		if (index < 0)
			throw new MetadataRuntimeException("Got negative channel index " + index);

		int tableObjectCount = 0;
		int fileCount = 0;
		int embeddedCount = 0;
		// Counts only the entries before index, so each counter ends as the zero-based position of
		// the chosen source within its kind's own list. For example, types [FILE, EMBEDDED, FILE]
		// with index 2 give fileCount 1, so the second file entry is loaded.
		for (int ii = 0; ii < index; ++ii) {
			MetadataValueSourceType type = types.get(ii);
			switch (type) {
			case EMBEDDED:
				embeddedCount++;
				break;
			case FILE:
				fileCount++;
				break;
			case TABLE_OBJECT:
				tableObjectCount++;
				break;
			}
		}
		MetadataValueSourceType type = types.get(index);
		switch (type) {
		case EMBEDDED:
			List<String> embedded = params.metadataEmbedded.getAll();
			// The per-kind list can be shorter than the type list implies. The message reports how
			// many entries of this kind were needed.
			if (embeddedCount >= embedded.size())
				throw new MetadataRuntimeException("Expected at least " + (embeddedCount + 1) + " " + EMBEDDED_LABEL + "at " + paramId + ", got "
						+ embedded.size());
			String encodedSource = embedded.get(embeddedCount);
			try {
				// Decoding failures are wrapped with the encoded string shortened to at most 20
				// characters.
				return loadEmbeddedSource(encodedSource);
			} catch (MetadataRowException ex) {
				throw new MetadataRuntimeException("Failed to load metadata from embedded " + StringUtils.abbreviate(encodedSource, 20), ex);
			}
		case FILE:
			List<ClcUrlBean> files = params.metadataFile.getAll();
			if (fileCount >= files.size())
				throw new MetadataRuntimeException(
						"Expected at least " + (fileCount + 1) + " " + FILES_LABEL + "at " + paramId + ", got " + files.size());
			ClcUrlBean bean = files.get(fileCount);
			try {
				return loadFileSource(bean);
			} catch (MetadataRowException ex) {
				throw new MetadataRuntimeException("Failed to load metadata from " + bean, ex);
			}
		case TABLE_OBJECT:
			List<ClcUrlBean> objects = params.metadataTable.getAll();
			if (tableObjectCount >= objects.size())
				throw new MetadataRuntimeException(
						"Expected at least " + (tableObjectCount + 1) + " " + TABLE_OBJECTS_LABEL + "at " + paramId + ", got " + objects.size());
			ClcUrlBean varUrl = objects.get(tableObjectCount);
			// No catch is needed here, because loadTableFromUrl wraps its own lookup failures.
			return loadTableFromUrl(varUrl);
		// Reached only for a type not handled above, and it throws IllegalArgumentException
		// instead of MetadataRuntimeException.
		default:
			throw new IllegalArgumentException("Unexpected source type " + type);
		}
	}

	/**
	 * Load table source represented as table object
	 * 
	 * @param tableObjectUrl
	 *            reference to metadata table object
	 * @return parsed data
	 * @throws MetadataRuntimeException
	 *             wrapper for exceptions happened during loading/parsing
	 */
	protected MetadataSource loadTableFromUrl(ClcUrlBean tableObjectUrl) throws MetadataRuntimeException {
		// The context is checked before the factory is used, so a missing context fails with
		// NO_CONTEXT_MESSAGE rather than inside the lookup.
		checkContext();
		ParameterFactory factory = ParameterFactoryManager.getParameterFactory();
		ClcObject object;
		try {
			// Persistence, URL and authentication failures are all rewrapped with the URL that was
			// requested.
			object = factory.getClcObjectFromUrl(tableObjectUrl, context);
		} catch (PersistenceException | InvalidClcUrlException | AuthenticationFailureException e) {
			throw new MetadataRuntimeException("Failed to load metadata table from " + tableObjectUrl, e);
		}
		// instanceof is false for null, so a null lookup result is rejected here as well.
		if (!(object instanceof MetadataTableObject))
			throw new MetadataRuntimeException("Not a metadata table: " + object + " (" + tableObjectUrl + ")");
		MetadataTableObject tableObject = (MetadataTableObject) object;
		return TableObjectMetadata.fromTableObject(context, tableObject);
	}

	/**
	 * Load table source represented as a file
	 * 
	 * @param fileUrl
	 *            reference to file
	 * @return parsed data
	 * @throws MetadataRuntimeException
	 *             wrapper for exceptions happened during loading/parsing
	 * @throws MetadataRowException
	 */
	protected MetadataSource loadFileSource(ClcUrlBean fileUrl) throws MetadataRowException, MetadataRuntimeException {
		return FileMetadata.fromUrl(fileUrl);
	}

	/**
	 * Load table source represented as an encoded table definition
	 * 
	 * @param encodedSource
	 *            encoded data table
	 * @return parsed data
	 * @throws MetadataRuntimeException
	 *             wrapper for exceptions happened during loading/parsing
	 * @throws MetadataRowException
	 */
	protected MetadataSource loadEmbeddedSource(String encodedSource) throws MetadataRowException, MetadataRuntimeException {
		// The string holds a first row with the Base64 table name and URL, then the cell rows.
		return EmbeddedMetadataTable.decode(encodedSource);
	}

	/**
	 * Check if context was provided to loader
	 * 
	 * @throws MetadataRuntimeException
	 *             thrown if context is missing
	 */
	private void checkContext() throws MetadataRuntimeException {
		// Identity comparison, which is true exactly when the context given to the constructor was
		// null.
		if (context == NULL_CONTEXT)
			throw new MetadataRuntimeException(NO_CONTEXT_MESSAGE);
	}

}
