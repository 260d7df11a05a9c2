package com.zalvevio.server.command.grid;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.grid.model.GridException;

/**
 * Configuration for the dependency generator
 */
public class DependencyGeneratorConfig
{
	/**
	 * Expansions for DRM LSF
	 */
	public static final DependencyGeneratorConfig LSF = new DependencyGeneratorConfig ("-w \"", "\"", " && ", "done({ID})");
	
	/**
	 * Expansions for DRM Torque
	 */
	public static final DependencyGeneratorConfig TORQUE = new DependencyGeneratorConfig ("-W depend=afterok:", "", ":", "{ID}");
	
	/**
	 * Expansions for the DRM Oracle Grid Engine, formerly referred to as SGE
	 */
	public static final DependencyGeneratorConfig OGE = new DependencyGeneratorConfig ("-hold_jid ", "", ",", "{ID}");
	
	/**
	 * Expansions for DRM SLURM
	 */
	public static final DependencyGeneratorConfig SLURM = new DependencyGeneratorConfig ("--dependency=afterok:", "", ":", "{ID}");
	
	
	/**
	 * All fields default to empty, so a config from the no-arg constructor makes generateString
	 * return "" whatever the parents are.
	 */
	private String prefix  = "";
	private String postfix = "";
	private String separator = "";
	private String expansionString = "";
	
	public DependencyGeneratorConfig ()
	{
		
	}
	
	/**
	 * Configuration for the dependency generator
	 * 
	 * @param prefix generated output starts with this string
	 * @param postfix generated output ends with this string
	 * @param separator if there is more than one dependency, this string separates those dependencies
	 * @param expansionString the token {ID} will be replaced with a single dependency from the list of dependencies to make this string
	 */
	public DependencyGeneratorConfig (final String prefix, final String postfix, final String separator, final String expansionString)
	{
		this.prefix = prefix;
		this.postfix = postfix;
		this.separator = separator;
		this.expansionString = expansionString;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix () {
		return prefix;
	}

	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix (String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the postfix
	 */
	public String getPostfix () {
		return postfix;
	}

	/**
	 * @param postfix the postfix to set
	 */
	public void setPostfix (String postfix) {
		this.postfix = postfix;
	}

	/**
	 * @return the separator
	 */
	public String getSeparator () {
		return separator;
	}

	/**
	 * @param separator the separator to set
	 */
	public void setSeparator (String separator) {
		this.separator = separator;
	}

	/**
	 * @return the expansionString
	 */
	public String getExpansionString () {
		return expansionString;
	}

	/**
	 * @param expansionString the expansionString to set
	 */
	public void setExpansionString (String expansionString) {
		this.expansionString = expansionString;
	}
	
	/**
	 * Get the DependencyGeneratorConfig that will generate an expected string
	 * @return the matching configuration, or null if the DRM is not recognised
	 * @throws GridException if the DRM info cannot be obtained
	 */
	public static DependencyGeneratorConfig getConfig (GridPreset preset) throws GridException
	{
		DependencyGeneratorConfig config = null;
		// The facade caches DRM info per library path, so repeated calls do not go to the agent
		// again.
		String info = GridAgentFacade.getInstance ().getDRMInfo (preset);
		// Matching is by substring and the first branch that matches wins. Text holding both
		// "Torque" and "SGE" therefore maps to TORQUE. Both strings here select LSF syntax, e.g.
		// -w "done(1) && done(2)".
		if (info.contains ("IBM Platform LSF") || info.contains ("CLC Bio Dummy DRMAA"))
		{
			config = LSF;
		}
		else if (info.contains ("Torque"))
		{
			config = TORQUE;
		}
		else if (info.contains ("SGE") || info.contains ("OGE") || 
				info.contains ("OGS/GE") || info.contains ("UGE"))
		{
			config = OGE;
		}
		else if (info.contains("SLURM"))
		{
			config = SLURM;
		}
		
		// Null when no known DRM name appears in the info, and callers must handle that.
		return config;
	}
}
