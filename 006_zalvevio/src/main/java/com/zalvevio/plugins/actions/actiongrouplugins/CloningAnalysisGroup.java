/*
 * Inherits everything from RestrictionSiteAnalysisGroup, including its key, parent, icons and menu
 * position 35. It replaces only the displayed name and the mnemonic.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

public class CloningAnalysisGroup extends RestrictionSiteAnalysisGroup 
{

    //--- Fields ---------------------------------------------------------------------------

    public static final String PLUGIN_GROUP = "genestd";

    //--- Initialize -----------------------------------------------------------------------

    public CloningAnalysisGroup() 
    {
        super();
        // super() first sets 'R', and this call then overwrites it with 'C'.
        setMnemonic('C');
    }

    //--- Handling of plugin data ----------------------------------------------------------

    public String getName() 
    {
        return "Cloning";
    }


}
