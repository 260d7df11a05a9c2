/*
 * Holds a name and URL plus an optional persistence structure, and compares, hashes and serializes
 * by name and URL alone. When the structure passed in is a ClcObject, its object holder is kept
 * instead. Serialization swaps the instance for a ClcUrlBeanImplValue carrying name and url, and
 * restoreState copies both back; the transient structure is not carried.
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
	private transient PersistenceStructure persistenceStructure;
	public static int restoreCount = 0;

	public ClcUrlBeanImpl(String name, String url, PersistenceStructure persistenceStructure) {
		this.name = name;
		this.url = url;
		// Unwrapping means getPersistenceStructure returns the holder, not the object passed in;
		// any other value, null included, is stored as given.
		if (persistenceStructure instanceof ClcObject) {
			this.persistenceStructure = ((ClcObject) persistenceStructure).getObjectHolder();
		} else {
			this.persistenceStructure = persistenceStructure;
		}
	}

	public PersistenceStructure getPersistenceStructure() {
		return persistenceStructure;
	}

	
	public ClcUrlBeanImpl() {
	}	

	/**
	 * To write a persistance structure, use the other constructor.
	 */
	public ClcUrlBeanImpl(String name, String url) {
		this(name, url, null);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.ClcUrlBean#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}
	
	public void setName(String newName) {
		name = newName;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.parameter.ClcUrlBean#getUrl()
	 */
	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String newUrl) {
		url = newUrl;
	}

	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Any ClcUrlBean implementation can equal this one when its getName and getUrl agree; the
		// persistence structure plays no part, which matches hashCode.
		if (!(obj instanceof ClcUrlBean))
			return false;
		ClcUrlBean that = (ClcUrlBean) obj;
		if (!Null.equals(this.name, that.getName()))
			return false;
		else if (!Null.equals(this.url, that.getUrl()))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Starts at 19 and folds in name, then url, each with factor 31, so beans equal by name
		// and url get the same hash.
		int result = 19;
		result = 31 * result + Null.hashCode(name);
		result = 31 * result + Null.hashCode(url);
		return result;
	}
	
	@Override
	public String toString() {
		// Builds the text as first label, name, second label, url.
		return toStringLabels[0] + name + toStringLabels[1] + url;
	}

	private static final String[] toStringLabels;
	private static final void decode(int index, String txt) {
		char[] chrs = txt.toCharArray();
		for (int i = 0; i < chrs.length; i++) {
			// Each character is XORed with the character of the five-character key at position i
			// mod 5; the result is interned and stored in slot index.
			chrs[i] = (char) (chrs[i] ^ ("NjfO6".charAt(i % 5)));
		}
		toStringLabels[index] = new String(chrs).intern();
	}
	static {
		toStringLabels = new String[2];
		decode(0,"");decode(1,"");
	}

	/*
	 * Java serialization methods 
	 */
	public Object writeReplace() throws ObjectStreamException {
		ClcUrlBeanImplValue cub = new ClcUrlBeanImplValue();
		cub.name = name;
		cub.url = url;
		return cub;
	}
	public void restoreState(Object obj) throws ObjectStreamException {
		ClcUrlBeanImplValue cub = (ClcUrlBeanImplValue) obj;
		name = cub.name;
		url = cub.url;
	}
}
