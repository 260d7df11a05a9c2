/*
 * Holds the fixed descriptive data of a channel: its name, description, value type, class key and
 * multiplicity. It serves these through the Channel getters. Equality and hashing depend only on
 * the class key and the type, so channels that differ in name, description or multiplicity still
 * count as the same.
 */
package com.zalvevio.api.base.algorithm;

public abstract class AbstractChannel<T> implements Channel<T> {

    private final String name;
    private final String description;
    private final Class<T> type;
    private final String classKey;
    private final Multiplicity multiplicity;

    protected AbstractChannel(
	    final String name,
	    final String description,
	    final Class<T> type,
	    final String classKey,
	    final Multiplicity multiplicity) {
	// Only name and type are checked here; description, class key and multiplicity are stored as
	// given, even when null.
	if (name == null || type == null) {
	    throw new IllegalArgumentException("Name and type must not be null !");
	}
	this.name = name;
	this.description = description;
	this.type = type;
	this.classKey = classKey;
	this.multiplicity = multiplicity;
    }

    @Override
    public Multiplicity getMultiplicity() {
	return multiplicity;
    }

    @Override
    public final String getName() {
	return name;
    }

    @Override
    public final String getDescription() {
	return description;
    }

    @Override
    public final Class<T> getType() {
	return type;
    }

    @Override
    public final String getClassKey() {
	return classKey;
    }

    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	sb.append("Name: ");
	sb.append(name);
	sb.append(", ");
	sb.append("Description: ");
	sb.append(description);
	sb.append(", ");
	sb.append("Type: ");
	sb.append(type);
	sb.append(", ");
	sb.append("ClassKey: ");
	sb.append(classKey);
	sb.append(", ");
	sb.append("Multiplicity: ");
	sb.append(multiplicity);
	return sb.toString();
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((classKey == null) ? 0 : classKey.hashCode());
	// Hashing the type's name agrees with the reference check in equals, because the same Class
	// object always has the same name.
	result = prime * result + ((type.getName() == null) ? 0 : type.getName().hashCode());
	return result;
    }

    /**
     * Two channels with the same type and class key are the same, even if they
     * have different multiplicity.
     */
    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	// The instanceof test lets two different subclasses compare equal when their class key and
	// type match.
	if (!(obj instanceof AbstractChannel<?>)) {
	    return false;
	}
	final AbstractChannel<?> other = (AbstractChannel<?>) obj;
	if (!classKey.equals(other.classKey)) {
	    return false;
	}
	// Class objects are compared by reference, so String.class matches only String.class.
	if (type != other.type) {
	    return false;
	}
	return true;
    }
}
