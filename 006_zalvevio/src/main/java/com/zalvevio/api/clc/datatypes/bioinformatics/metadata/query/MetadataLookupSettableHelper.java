package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

import org.slf4j.Logger;

public class MetadataLookupSettableHelper {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MetadataLookupSettableHelper.class);

	/**
	 * @param setMetadataLookupSource used if metadataTableKey is not given
	 * @param metadataTableKey used once it is defined to avoid that expensive operation
	 * @param applicationContext used to lookup actual metadata if it needs to. Must not be closed during lookup.
	 * @return MetadataLookup based on either metadata table or table from setter
	 * @throws MetadataLookupException if both table and setMetadataLookupSource is null
	 * @throws AlgoWarningException if cannot get metadata, and cannot recover
	 */
	public static MetadataLookup getMetadataLookup(
			MetadataLookupSource setMetadataLookupSource,
			ClcObjectKey metadataTableKey,
			ApplicationContext applicationContext) throws MetadataLookupException, AlgoWarningException {
		// The table key is checked first, so a resolvable table always wins over
		// setMetadataLookupSource. The key must not be null, and what it resolves to must be a
		// MetadataTableObject or the cast fails.
		MetadataTableObject metadataTableObject = (MetadataTableObject) metadataTableKey.getClcObject(applicationContext);
		if (metadataTableObject != null) {
			return new MetadataTableAsMetadataLookup(metadataTableObject, applicationContext);
		}
		// Reached only when the key resolves to no object. A failing source throws its
		// AlgoWarningException from here.
		if (setMetadataLookupSource != null) {
			return setMetadataLookupSource.getMetadataLookup();
		}
		throw new MetadataLookupException("Either a metadata table or an explicit mechanism for lookup must be set");
	}
	
	/**
	 * @param setMetadataLookupSource overrides the metadata associated with the inputs; ignored if null or failing
	 * @param applicationContext used to lookup actual metadata if it needs to. Must not be closed during lookup.
	 * @param inputs the inputs to get
	 * @return MetadataLookup composed of metadata associated with inputs, overridden with those from setter. If the setter does not
	 * give a "result", it is ignored.
	 */
	public static MetadataLookup getMetadataLookup(
			MetadataLookupSource setMetadataLookupSource,
			ApplicationContext applicationContext,
			Collection<? extends ClcObject> inputs) {
        // The constructor only stores its arguments. Metadata is fetched later, when column names
        // or values are first asked for.
        MetadataLookup directForObjects = new ObjectAssociationsAsMetadataLookup(applicationContext, inputs);
        // A failing source (such as TOO_LATE) is detected by type and never called, so this
        // overload falls back without logging a warning.
        if (setMetadataLookupSource == null || setMetadataLookupSource instanceof MetadataLookupSource.FailingMetadataLookupSource) {
            return directForObjects;
        } else {
        	try {
        		MetadataLookup injectedMetadataLookup = setMetadataLookupSource.getMetadataLookup();
        		Collection<String> columnNames = injectedMetadataLookup.getColumnNames();
        		// An injected lookup with no columns could never supply a value, so only the
        		// per-input lookup is used.
        		if (columnNames.size() <= 0) {
        			return directForObjects;
        		} else {
	                // The injected lookup goes first, so its values override the metadata
	                // associated with the inputs.
	                return new CompositeMetadataLookup(injectedMetadataLookup, directForObjects);
        		}
        	} catch (AlgoWarningException e) {
        		LOGGER.warn("Failed to get metadata lookup, falling back to per-input based", e);
        		return directForObjects;
        	}
        }
	}

}
