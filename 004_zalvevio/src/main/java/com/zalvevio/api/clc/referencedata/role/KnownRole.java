package com.zalvevio.api.clc.referencedata.role;

/**
 * <p>
 * A known role returned by an object implementing the
 * {@link KnownRoles} interface.
 * </p>
 * 
 */
public interface KnownRole {
	/**
	 * <p>
	 * Get the role that the information is for.
	 * </p>
	 * 
	 * @return The role.
	 */
	String getRole();

	/**
	 * <p>
	 * Get the number of data sets with this role.
	 * </p>
	 * 
	 * @return The number of data sets.
	 */
	int getDataSetCount();
}
