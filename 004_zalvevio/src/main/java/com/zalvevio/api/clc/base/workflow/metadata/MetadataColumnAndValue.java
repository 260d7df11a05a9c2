/*
 * A metadata column name paired with its value; implementations must define equals and hashCode.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

public interface MetadataColumnAndValue {

	public abstract String getColumnName();

	public abstract MetadataValue getColumnValue();

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object obj);

}
