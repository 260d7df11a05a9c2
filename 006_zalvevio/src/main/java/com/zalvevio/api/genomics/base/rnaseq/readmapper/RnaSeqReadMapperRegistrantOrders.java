/*
 * Sort keys for known registrants; lower values are listed first and become the picker's default.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public class RnaSeqReadMapperRegistrantOrders {

	public static final int CLASSIC = 10;
	public static final int LONG_READS = 20;
	public static final int LIGHTSPEED = 30;

}
