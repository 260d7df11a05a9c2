package com.zalvevio.baseimplementation.license;

/**
 * Signals that the licenses found are not valid for this version, because they are no longer
 * covered by maintenance. Carries the order ids of those licenses.
 */
public class LicenseDetails extends Exception {

	private static final long serialVersionUID = 1L;

	private final String orderIds;

	/**
	 * @param orderIds the order ids of the licenses, as shown to the user.
	 */
	public LicenseDetails(String orderIds) {
		super("License not covered by maintenance: " + orderIds);
		this.orderIds = orderIds;
	}

	public String getOrderIds() {
		return orderIds;
	}
}
