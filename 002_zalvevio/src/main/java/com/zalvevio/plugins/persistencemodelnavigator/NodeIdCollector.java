/*
 * Looks up the child of a parent node for each collected id and removes all those nodes from the
 * tree model in a single call. Any exception from the removal is logged and not rethrown, so run
 * itself does not fail.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.util.Iterator;
import java.util.List;

class NodeIdCollector implements Runnable
{
   final List idList;
    final PersistenceNode parent;
    final NavigatorActions actions;
    
    NodeIdCollector( NavigatorActions actions, List idList, PersistenceNode parent )
    {
        this.actions = actions;
        this.idList = idList;
        this.parent = parent;
    }
    
    @Override
    public void run()
    {
        // The array is sized to the id list and filled in id order, so each slot holds whatever
        // parent.getChild returns for that id.
        PersistenceNode[] nodeArray = new PersistenceNode[ idList.size() ];
        int counter = 0;
        for ( Iterator it = idList.iterator(); it.hasNext(); )
        {
            String currentId = ( String ) it.next();
            nodeArray[ counter++ ] = parent.getChild( currentId );
        }
        try
        {
            actions.treeModel.removeNodes( nodeArray );
        } catch ( Exception e )
        {
            // An empty message is logged together with the exception, so the stack trace is what
            // identifies the failure.
            actions.logger.error( "", e );
        }
    }
}
