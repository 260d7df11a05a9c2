/*
 * Receives the outcome of copying one node out of a list of nodes being copied into a target node,
 * then hands control back to NavigatorActions.processNext so the next node is copied. The counter,
 * node list, id list, transaction, source navigator, reference and activity are passed on
 * unchanged each time, so every handler in the chain works on the same shared state. On success
 * the id of the structure handed back is collected. On failure the copy is reported, and the batch
 * either skips this node or is ended.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureResultHandlerEventThread;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.util.List;

class CopyResultHandler extends PersistenceStructureResultHandlerEventThread
{
    final PersistenceNode psNode;
    final PersistenceNode target;
    final List          nodeList;
    final List idList;
    final PersistenceTransaction transaction ;
    final PersistenceModelNavigator sourceNavigator;
    final PersistenceStructure reference;
    final Activity activity;
    final int nodeCounter;
    final NavigatorActions actions;
    
    CopyResultHandler( NavigatorActions actions, PersistenceNode psNode, PersistenceNode target, int nodeCounter, List nodeList, List idList,
                       PersistenceTransaction transaction,
                       PersistenceModelNavigator sourceNavigator,
                       PersistenceStructure reference, Activity activity )
    {
        this.actions = actions;
        this.psNode = psNode;
        this.target = target;
        this.nodeCounter = nodeCounter;
        this.nodeList = nodeList;
        this.idList = idList;
        this. transaction = transaction;
        this. sourceNavigator = sourceNavigator;
        this.reference = reference;
        this.activity = activity;
    }
    
    /**
     * A failure whose cause is an InterruptedException ends the batch without a dialog or log
     * entry. Any other failure is logged and shown to the user first.
     */
    protected void handleException( PersistenceException pe )
    {
        boolean tryResume = true;
        if ( pe.getCause() != null && ( pe.getCause() instanceof InterruptedException ) )
        {
            tryResume = false;
        } else
        {
            String message = String.format( "Could not copy '%s' to '%s'.", PersistenceUtil.getPath( psNode.getStructure() ), PersistenceUtil.getPath( target.getStructure() ) );
            // The reason line is added only when DiskSpaceTools finds an I/O message for this
            // exception; otherwise the dialog shows only the source and target paths.
            String ioMsg = DiskSpaceTools.getIOExceptionMessage( pe );
            if ( ioMsg != null )
            {
                message += String.format( "%nReason: %s.", ioMsg );
            }
            actions.logger.error( String.format( "Error copying from '%s' (%s) to '%s' (%s)", PersistenceUtil.getPath( psNode.getStructure() ), psNode.getStructure().getPersistenceModel().getClass().getName(),
                            PersistenceUtil.getPath( target.getStructure() ), target.getStructure().getPersistenceModel().getClass().getName() ) );
            // The handler is looked up by the exception's class and cast to GuiExceptionHandler,
            // so a registered handler of another type would throw ClassCastException here.
            GuiExceptionHandler handler = ( GuiExceptionHandler ) actions.navigator.getExceptionHandlerRegister().getHandler( pe.getClass() );
            handler.showOperationFailedDialog( actions.treeModel.getComponent(), pe, "Copy operation failed", message );
            // An OperationNotAllowedException ends the whole batch after the dialog, while other
            // errors only skip the current node.
            if ( pe instanceof OperationNotAllowedException )
            {
                tryResume = false;
            }
        }
        if ( tryResume )
        {
            actions.processNext( target, nodeCounter + 1, nodeList, idList, transaction, sourceNavigator, reference, activity );
        } else
        {
            // The list size is an index one past the last node, so the rest of the list is
            // skipped: with 5 nodes and a failure at index 1, the next index is 5 rather than 2.
            actions.processNext( target, nodeList.size(), nodeList, idList, transaction, sourceNavigator, reference, activity );
        }
    }
    
    
    protected void handleResult( PersistenceStructure parent )
    {
        // When the user has stopped the activity, the transaction is committed with the copies
        // made so far, and processNext is not called, so no further nodes are copied.
        if ( actions.isStopped() )
        {
            transaction.commit();
        } else
        {
            // The collected ids build up across the chain in the order the copies completed.
            idList.add( parent.getId() );
            actions.processNext( target, nodeCounter + 1, nodeList, idList, transaction, sourceNavigator, reference, activity );
        }
    }
}
