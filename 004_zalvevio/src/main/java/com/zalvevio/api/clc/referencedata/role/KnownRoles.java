package com.zalvevio.api.clc.referencedata.role;

import java.util.Collection;

/**
 * <p>
 * Interface for a collection of known roles. The roles can also be
 * iterated through the {@link Iterable} interface.
 * </p>
 * 
 */
public interface KnownRoles extends Iterable<KnownRole> {
	/**
	 * <p>
	 * Get all known roles.
	 * </p>
	 * 
	 * @return A collection of the roles.
	 */
	Collection<? extends KnownRole> getKnownRoles();
}
