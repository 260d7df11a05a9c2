/*
 * Starts a copy or move run into a target node. It begins a transaction on the target's
 * persistence model and creates a pending placeholder node under the target, tracked by a new
 * ProgressMeasurer. It registers that entry with the tree model, then starts
 * NavigatorActions.processNext at index 0 with a fresh id list. The ProgressMeasurer is passed on
 * as the activity that the result handlers later check and forward.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.ProgressMeasurer;

import java.util.ArrayList;
import java.util.List;

class TransactionStarter implements Runnable
{
    final PersistenceNode   target;
    final PersistenceStructure reference;
    final List nodeList;
    final PersistenceModelNavigator sourceNavigator;
    final NavigatorActions actions;
    
    TransactionStarter( NavigatorActions actions, PersistenceNode target, PersistenceStructure reference, List nodeList, PersistenceModelNavigator sourceNavigator )
    {
        this.actions = actions;
        this.target = target;
        this.reference = reference;
        this.nodeList = nodeList;
        this.sourceNavigator = sourceNavigator;
    }
    
    @Override
    public void run()
    {
        PersistenceTransaction transaction = target.getStructure().getPersistenceModel().beginTransaction();
        ProgressMeasurer progressMeasurer = new ProgressMeasurer();
        // A null reference gives a null position id for the placeholder.
        PendingTransactionNode pendingNode = target.createPendingNode( reference == null ? null : reference.getId(), transaction, progressMeasurer );
        // The placeholder is marked pending only when the list is non-empty and its first node is
        // pending; the other nodes are not checked.
        if ( nodeList.size() > 0 && (( PersistenceNode ) nodeList.get( 0 )).isPending() )
        {
            pendingNode.setPending( true );
        }
        actions.treeModel.addEntry( target.getStructure().getId(), reference, transaction, progressMeasurer );
        // Index 0 starts at the first node. The new ArrayList is the id list that every result
        // handler in this run adds to.
        actions.processNext( target, 0, nodeList, new ArrayList(), transaction, sourceNavigator, reference, progressMeasurer );
    }
}
