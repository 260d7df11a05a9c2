package com.zalvevio.api.genomics.immune.sankey;

/**
 * Default expansion settings for clonotype Sankey plot sections
 */
public class ClonotypeSankeyWorkbenchTools {

    /**Should color section be expanded by default?
     * 
     * @return Color section expanded by default?
     */
    public static boolean isExpandColoringByDefault()
    {
        // Constant false: the coloring section starts collapsed.
        return false;
    }
    
    /**Should the filter section be expanded by default?
     * 
     * @return The filter section expanded by default?
     */
    public static boolean isExpandFilteringByDefault()
    {
        // Constant false: the filter section also starts collapsed.
        return false;
    }
    
}
