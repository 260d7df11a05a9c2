/*
 * Signals that metadata has no row for an object; keeps the object and puts its name in the
 * message.
 */
package com.zalvevio.api.clc.base.workflow.metadata.importer;

import com.zalvevio.api.free.datatypes.ClcObject;

public class NoRowForObjectException extends ImportableMetadataException
{
	private static final long serialVersionUID = 1l;
	private final ClcObject object;
	
	public NoRowForObjectException(final ClcObject object)
	{
		super("No metadata for " + object.getName());
		this.object = object;
	}
	
	public ClcObject getObject()
	{
		return object;
	}
}
