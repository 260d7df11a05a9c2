/*
 * Project items whose name can be read and replaced, optionally emitting an event.
 */
package com.zalvevio.api.structure.base.datatypes;

public interface Renameable extends ProjectItem {
	
	public String getName();

	public void setName(String n, boolean emitEvent);
}
