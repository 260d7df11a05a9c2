package com.zalvevio.api.clc.workflow.guide.refdata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

/**
 * An api for resolving references to reference data in a workflow guide
 * context.
 *
 */
public interface ReferenceDataAccessor {

	/**
	 * Returns a {@link ClcUrlBean} to reference data in the requested version.
	 * 
	 * @param pathToData
	 *            the path on the server
	 * @param requestedDataVersion
	 *            the requested version of the reference data
	 * @return the appropriate {@link ClcUrlBean} to reference data
	 * 
	 * @throws ReferenceDataAccessException
	 *             if reference data cannot be resolved
	 */
	ClcUrlBean getReferenceClcUrlBean(String pathToData, String requestedDataVersion) throws ReferenceDataAccessException;

	/**
	 * Returns a {@link ClcUrlBean} to reference data available in <u>any</u>
	 * version.
	 * 
	 * @param pathToData
	 *            the path on the server
	 * @return the {@link ClcUrlBean} to reference data
	 * 
	 * @throws ReferenceDataAccessException
	 *             if reference data cannot be resolved
	 */
	ClcUrlBean getReferenceClcUrlBean(String pathToData) throws ReferenceDataAccessException;

	/**
	 * Returns a {@link ClcUrlBean} to reference data under the given path
	 * whose name contains the given fragment.
	 * 
	 * @param pathToData
	 *            the path on the server
	 * @param fragment
	 *            the part of the name to look for
	 * @return the appropriate {@link ClcUrlBean} to reference data
	 * 
	 * @throws ReferenceDataAccessException
	 *             if reference data cannot be resolved
	 */
	ClcUrlBean getReferenceClcUrlBeanContainingName(String pathToData, String fragment) throws ReferenceDataAccessException;

}
