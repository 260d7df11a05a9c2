/*
 * Serialized form of GroupDefinitionImpl: its key-value definition map and report item type,
 * stored untyped.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

import java.util.Map;

public class GroupDefinitionValue extends AbstractValue
{
	private static final long serialVersionUID = 1L;
	public Map<String, String> definition;
	public Object reportType;
}
