/*
 * Orders ClcPlugin instances for display. When both are ClcAction, ClcAction's own compareTo
 * decides. Any other pair, including a mixed pair, is ordered by name.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.util.Comparator;

public class WorkflowActionPluginOrderer implements Comparator<ClcPlugin>
{
    public static final WorkflowActionPluginOrderer INSTANCE = new WorkflowActionPluginOrderer();

    @Override
    public int compare( ClcPlugin o1, ClcPlugin o2 )
    {
        if( o1 instanceof ClcAction && o2 instanceof ClcAction )
            return ((ClcAction) o1).compareTo( (ClcAction) o2 );

        // Uses String.compareTo, which is case-sensitive; a null name on o1 throws
        // NullPointerException.
        return o1.getName().compareTo( o2.getName() );
    }

}
