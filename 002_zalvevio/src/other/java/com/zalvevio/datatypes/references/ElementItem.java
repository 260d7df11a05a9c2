/*
 * Pairs an element name with a path, built only through newInstance and serialized as an
 * ElementItemValue.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ElementItemValue;

import java.io.ObjectStreamException;

/**
 * Immutable pair of an element name and its path.
 */
public final class ElementItem implements Replaceable {
	private String name;
	private String path;
	
	/**
	 * Private, so newInstance is the only way to build one in code.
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
	
	public static ElementItem newInstance(String name, String path) {
		return new ElementItem(name, path);
	}

	@Override
	public String toString() {
		return "ElementItem [name=" + name + ", path=" + path + "]";
	}

	public Object writeReplace() throws ObjectStreamException {
		ElementItemValue value = new ElementItemValue();
		value.name = name;
		value.path = path;
		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// Fills both fields in place from the stored value; this is the one path by which they
		// change after construction.
		ElementItemValue value = (ElementItemValue) state;
		name = value.name;
		path = value.path;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
