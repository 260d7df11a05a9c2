/*
 * Pairs a name with a path and lets that pair cross serialization as an ElementItemValue:
 * writeReplace copies both fields out and restoreState copies them back in. Equality and hashing
 * use both fields and treat two nulls as equal.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ElementItemValue;

import java.io.ObjectStreamException;

public final class ElementItem implements Replaceable{
	private String name;
	private String path;
	
	/**
	 * Private, so outside callers get instances only through newInstance; restoreState is the
	 * other way the fields get set.
	 */
	private ElementItem(String name, String path) {
		this.name = name;
		this.path = path;
	}
	
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	
	/**
	 * Returns the same string as getPath, since no separate URL field is stored.
	 */
	public String getUrl() {
		return path;
	}
	
	public static ElementItem newInstance(String name, String path) {
		return new ElementItem(name, path);
	}

	@Override
	public String toString() {
		return "ElementItem [name=" + name + ", path=" + path + "]";
	}
	@Override
	public Object writeReplace() throws ObjectStreamException {
		ElementItemValue item = new ElementItemValue();
		item.name = this.name;
		item.path = this.path;
		return item;
	}
	@Override
	public void restoreState(Object s) throws ObjectStreamException {
		// Anything other than an ElementItemValue fails this cast with ClassCastException.
		ElementItemValue item = (ElementItemValue) s;
		this.name = item.name;
		this.path = item.path;
		
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field hashes as 0, in line with equals, which counts two null fields as equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ElementItem other = (ElementItem) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}
}
