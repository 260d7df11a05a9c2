/*
 * Shared string constant used as the class key for import algorithms.
 */
package com.zalvevio.api.clc.base.algo;

public class ImportAlgoClassKeys {


	public static final String CLC_IMPORT = "clc_import";

}
