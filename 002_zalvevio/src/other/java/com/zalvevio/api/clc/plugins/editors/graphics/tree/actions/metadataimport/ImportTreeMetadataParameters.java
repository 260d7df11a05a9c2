/*
 * Collects the parameters of the tree metadata import: the tabular settings from
 * TabularParametersBase plus the zero-based index of the name column. Defaults and the key listing
 * both go through one key container.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Set;

/**
 * Parameter-key definitions for ImportTreeMetadata.
 */

public class ImportTreeMetadataParameters extends TabularParametersBase {

	/**
	 * Defaults to null and is optional here, but the algorithm stops with an error message when it
	 * is still null at run time.
	 */
	public final IntegerKey nameColumnIndex = ((IntegerKeyBuilder) ((IntegerKeyBuilder) ((IntegerKeyBuilder) ((IntegerKeyBuilder) Keys.newIntegerKey(this, "Name column index").describedAs("The zero-based column index which has the name of the objects to be decorated."))
			.
			withOptionKey("name-column-index"))
			.
			defaultsToNull())
			.optional())
			.done();

	/**
	 * Only keys listed here are reset by setToDefault and reported by getKeys, so a new key must
	 * be added to this array too.
	 */
	@SuppressWarnings("unchecked")
	protected KeyContainer keys = new KeyContainer(new Key[] { separator, quoteChar, offset, file, encoding, mappings, nameColumnIndex, namedColumns });

	public ImportTreeMetadataParameters(AlgoParameters params) {
		super(params);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.ParameterClass#setToDefault()
	 */
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.ParameterClass#getKeys()
	 */
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.base.datatypes.ClcSerializable#getClassKey()
	 */
	public String getClassKey() {
		return "tabular-decorate-parameters";
	}
}
