/*
 * Declares a key for metadata table objects that resolves its selected table, or all selected
 * tables, in an application context. The key can also carry an optional provider that supplies a
 * metadata table directly.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.List;

public interface MetadataTableObjectKey 	extends ClcObjectKey {


	MetadataTableObject getMetadataTableObject(ApplicationContext context);
	List<MetadataTableObject> getMetadataTableObjects(ApplicationContext context);



	void setMetadataProvider(MetadataTableProvider metadataProvider);

	boolean hasProvidedMetadata();

	MetadataTable getProvidedMetadata();



	public interface MetadataTableProvider {

		MetadataTable get();
	}


}
