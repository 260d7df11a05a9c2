/*
 * Known registrant captions; CLASSIC is "Default", which the picker helper treats as its fallback.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public class RnaSeqReadMapperRegistrantCaptions {

	public static final String CLASSIC = "Default";
	public static final String LONG_READS = "Long Reads";
	public static final String LIGHTSPEED = "Lightspeed";

}
