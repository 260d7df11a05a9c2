/*
 * Holds one public string constant giving the core help set's name.
 */
package com.zalvevio.api.base.framework.help;

public class HelpSets {

	public static final String CORE_HELPSET_NAME = "ZalveVioHelp";

}
