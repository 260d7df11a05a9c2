package com.zalvevio.api.clc.referencedata;

import java.util.Arrays;
import java.util.Collection;

/**
 * <p>Indicates a particular location in which a {@link ReferenceDataSet} may be available.</p>
 * 
 * <p>{@link #LOCAL} and {@link #SERVER} are pretty self-explanatory, however, {@link #CLOUD_FROM_LOCAL} and
 * {@link #CLOUD_FROM_SERVER} are more worth explaining.</p>
 * 
 * <p>{@link #CLOUD_FROM_SERVER} indicates a particular reference is / is to be available at some
 * cloud provider, but is *NOT* guaranteed to possibly be only available currently at the server.</p>
 * 
 * <p>{@link #CLOUD_FROM_LOCAL} is *THEORETICALLY* possible, but currently not to be used strategically
 * as a means to upload a local reference data set to a cloud provider fi the reference data set is not
 * already known to be available at the connected server. It is also an extremely edge case to not have
 * neither local availability or server / cloud from server availability, which may mean that clients can 
 * assume that in practice this won't happen.</p>
 *
 */

public enum ReferenceDataLocation {

	/**
	 * The reference data set is available on this computer.
	 * 
	 */
	LOCAL,

	/**
	 * The reference data set is available on the connected server
	 */
	SERVER,

	/**
	 * To be uploaded/copied to a cloud provider for processing on the cloud provider.
	 * 
	 * Note: Currently not used productively.
	 */
	CLOUD_FROM_LOCAL,

	/**
	 * The reference data set is available on the server, and can be (re)uploaded to one
	 * of the cloud providers configured for the logged in server user.
	 */
	CLOUD_FROM_SERVER;

	/**
	 * Returns a fixed-size list in declaration order: LOCAL, SERVER, CLOUD_FROM_LOCAL,
	 * CLOUD_FROM_SERVER. Adding or removing throws UnsupportedOperationException.
	 */
	public static Collection<ReferenceDataLocation> getAll() {
		return Arrays.asList(values());
	}

	/**
	 * The body is empty, so calling this changes nothing. The rule stated in its name is not
	 * checked anywhere in this method.
	 */
	public static void assumeCloudFromServerMustHaveReferenceDataOnServer() {
		// Intentionally does nothing.
	}
}
