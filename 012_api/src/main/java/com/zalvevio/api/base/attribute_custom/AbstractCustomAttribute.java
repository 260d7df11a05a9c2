/*
 * Holds the description, class key, sort key and derivable and hidden flags shared by the
 * attribute kinds in this package, and defines equality, hashing and ordering on them. Subclasses
 * supply validate and getAttributeType. Their writeReplace and restoreState call
 * writeReplaceCustomAttribute and restoreStateCustomAttribute to move this shared state into and
 * out of a framework value object.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.data.Replaceable;
import com.zalvevio.framework.attribute.custom.CustomAttributeValue;

import java.util.Objects;

abstract class AbstractCustomAttribute implements CustomAttribute, Replaceable {

	private static final long serialVersionUID = 457213603535113457L;

	private String description;
	private String classKey;
	private int sortKey;
	/**
	 * New attributes start derivable, with sort key 0 and not hidden.
	 */
	private boolean derivable = true;
	private boolean hidden;

	public AbstractCustomAttribute(String description, String classKey) {
		this.description = description;
		this.classKey = classKey;
	}

	@Override
	public int getSortKey() {
		return sortKey;
	}

	@Override
	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getClassKey() {
		return classKey;
	}

	@Override
	public boolean isDerivable() {
		return derivable;
	}

	@Override
	public void setDerivable(boolean derivable) {
		this.derivable = derivable;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public int hashCode() {
		// Includes getAttributeType, so a bounded and an unbounded number attribute hash
		// differently even when their shared fields are equal.
		return Objects.hash(getAttributeType(), classKey, derivable, description, hidden, sortKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AbstractCustomAttribute)) {
			return false;
		}

		AbstractCustomAttribute other = (AbstractCustomAttribute) obj;

		if (!Objects.equals(getAttributeType(), other.getAttributeType())) {
			return false;
		}

		if (!Objects.equals(classKey, other.classKey)) {
			return false;
		}
		if (derivable != other.derivable) {
			return false;
		}
		if (!Objects.equals(description, other.description)) {
			return false;
		}
		if (hidden != other.hidden) {
			return false;
		}
		if (sortKey != other.sortKey) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return description;
	}

	protected void writeReplaceCustomAttribute(CustomAttributeValue val) {
		val.description = description;
		val.classKey = classKey;
		val.sortKey = sortKey;
		// Stored inverted: derivable true becomes notDerivable false, and
		// restoreStateCustomAttribute negates it back.
		val.notDerivable = !derivable;
		val.hidden = hidden;
	}

	protected void restoreStateCustomAttribute(CustomAttributeValue val) {
		description = val.description;
		classKey = val.classKey;
		sortKey = val.sortKey;
		derivable = !val.notDerivable;
		hidden = val.hidden;

	}

	@Override
	public int compareTo(CustomAttribute o) {
		// Orders by sort key, then by description, then by class key, with both strings compared
		// ignoring case. Sort keys 1 and 2 give a negative result, and with equal sort keys "abc"
		// sorts before "ABD". Unlike equals, a difference in case alone compares as 0.
		int c = sortKey - o.getSortKey();
		if (c != 0) {
			return c;
		}
		c = description.compareToIgnoreCase(o.getDescription());
		if (c != 0) {
			return c;
		}
		return classKey.compareToIgnoreCase(o.getClassKey());
	}

}
