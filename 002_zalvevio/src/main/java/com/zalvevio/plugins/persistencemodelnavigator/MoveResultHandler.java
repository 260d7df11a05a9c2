/*
 * Receives the outcome of moving one node out of a list of nodes into a target node, then asks
 * NavigatorActions.processNext to move the next one. Position, node list, id list, transaction,
 * source navigator, reference and activity are passed on unchanged, so the handlers in the chain
 * share one move run. A successful move collects the moved structure's id. A failed move is shown
 * in a dialog and either skipped or ends the run.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.VoidResultHandlerEventThread;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.util.List;

class MoveResultHandler extends VoidResultHandlerEventThread
{
    final PersistenceNode psNode;
    final List              idList;
    final PersistenceNode   target;
    final List              nodeList;
    final PersistenceTransaction transaction ;
    final PersistenceModelNavigator sourceNavigator;
    final PersistenceStructure reference;
    final Activity activity;
    final int nodeCounter;
    final NavigatorActions actions;
    
    MoveResultHandler( NavigatorActions actions,
                       PersistenceNode psNode, List idList, PersistenceNode target, int nodeCounter, List nodeList,
                       PersistenceTransaction transaction,
                       PersistenceModelNavigator sourceNavigator,
                       PersistenceStructure reference, Activity activity )
    {
        this.actions = actions;
        this.psNode = psNode;
        this.idList = idList;
        this.target = target;
        this.nodeCounter = nodeCounter;
        this.nodeList = nodeList;
        this.transaction = transaction;
        this.sourceNavigator = sourceNavigator;
        this.reference = reference;
        this.activity = activity;
    }
    
    /**
     * The move returns no value, so the id collected is the source structure's own id, read from
     * psNode.
     */
    protected void handleResult()
    {
        String puid = psNode.getStructure().getId();
        idList.add( puid );
        actions.processNext( target, nodeCounter + 1, nodeList, idList, transaction, sourceNavigator, reference, activity );
    }
    
    protected void handleException( PersistenceException pe )
    {
        // The handler registered for the exception's class is cast to GuiExceptionHandler; a
        // handler of another type would throw ClassCastException.
        GuiExceptionHandler handler = ( GuiExceptionHandler ) actions.navigator.getExceptionHandlerRegister().getHandler( pe.getClass() );
        handler.showOperationFailedDialog( actions.treeModel.getComponent(), pe, "Move operation failed",
                                           "Could not move the object " + psNode.getStructure().getName() );
        // An OperationNotAllowedException passes nodeList.size() as the next index, which is past
        // the last node, so the remaining moves are skipped. With 3 nodes and a failure at index
        // 0, the next index is 3 instead of 1.
        if ( pe instanceof OperationNotAllowedException )
        {
            actions.processNext( target, nodeList.size(), nodeList, idList, transaction, sourceNavigator, reference, activity );
        } else
        {
            actions.processNext( target, nodeCounter + 1, nodeList, idList, transaction, sourceNavigator, reference, activity );
        }
    }
    
    
}
