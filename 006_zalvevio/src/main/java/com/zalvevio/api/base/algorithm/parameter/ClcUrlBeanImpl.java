/*
 * Holds a named URL, optionally with the persistence structure it points to. Only the name and URL
 * are written out by writeReplace and read back by restoreState. equals and hashCode use those
 * same two fields.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.algorithm.ClcUrlBeanImplValue;

import java.io.ObjectStreamException;

public class ClcUrlBeanImpl implements Replaceable, ClcUrlBean {

	private String name;
	private String url;

	/**
	 * Not serialized, so after a restore this is null and callers have to work from the URL
	 * instead.
	 */
	private transient PersistenceStructure persistenceStructure;

	public ClcUrlBeanImpl(String name, String url, PersistenceStructure persistenceStructure) {
		this.name = name;
		this.url = url;
		// When given a ClcObject, the bean stores that object's holder rather than the object
		// itself.
		if (persistenceStructure instanceof ClcObject) {
			this.persistenceStructure = ((ClcObject) persistenceStructure).getObjectHolder();
		} else {
			this.persistenceStructure = persistenceStructure;
		}
	}

	public ClcUrlBeanImpl() {
		super();
	}

	public ClcUrlBeanImpl(String name, String url) {
		this(name, url, null);
	}

	public PersistenceStructure getPersistenceStructure() {
		return persistenceStructure;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Equal to any ClcUrlBean with the same name and URL; the persistence structure is
		// ignored.
		if (!(obj instanceof ClcUrlBean)) {
			return false;
		}
		ClcUrlBean other = (ClcUrlBean) obj;
		return (Null.equals(name, other.getName()) && Null.equals(url, other.getUrl()));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so beans that are equal produce the same hash.
		int result = 19;
		result = 31 * result + Null.hashCode(name);
		result = 31 * result + Null.hashCode(url);
		return result;
	}

	@Override
	public String toString() {
		return "Name: " + name + ", Url: " + url;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The persistence structure is left out on purpose, since it is transient.
		ClcUrlBeanImplValue val = new ClcUrlBeanImplValue();
		val.name = this.name;
		val.url = this.url;
		return val;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		ClcUrlBeanImplValue val = (ClcUrlBeanImplValue) value;
		this.name = val.name;
		this.url = val.url;
	}

}
