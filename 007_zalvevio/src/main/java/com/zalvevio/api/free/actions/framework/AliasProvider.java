package com.zalvevio.api.free.actions.framework;

import java.util.Collection;

/**
 * An interface which is used to allow ClcAction instances to return
 * a number of String based aliases for themselves.<br><br>
 * A alias could be "Scatter plot" for the ClcAction that create a "Create Graph". Then when you search for 
 * "Scatter plot" you will also find the "Create Graph" action that normally just appears in the Toolbox view as "Create". 
 * 
 * The ClcSearchAction will not automatically display the alias in the search result. It should be shown as a tooltip on the info 
 * button under the search hit.
 */
public interface AliasProvider {

	/**
	 * All the words defined here will be indexed when full text search is used to also show the ClcAction instance.
	 * @return
	 */
	public Collection<String> getAliases();
	

}
