/*
 * Receives the outcome of inserting one object from an array of objects into a node, then calls
 * NavigatorActions.insertNext so the following object is inserted. The index, id list,
 * transaction, reference, busy window and activity are passed on unchanged, so all handlers share
 * one insertion run. A successful insert has HTML tags removed from its name and its id collected.
 * A failed insert is shown to the user and either skipped or ends the run.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureResultHandlerEventThread;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.util.List;

class InsertResultHandler extends PersistenceStructureResultHandlerEventThread
{
   final PersistenceStructure object;
   final PersistenceNode node;
   final PersistenceStructure[] objects;
   final List idList;
   final PersistenceTransaction transaction;
   final PersistenceStructure reference;
   final BusyWindow busyWindow;
   final Activity activity;
   final int counter;
   final NavigatorActions actions;
   
   InsertResultHandler( NavigatorActions actions,
                        PersistenceStructure object, PersistenceNode node, PersistenceStructure[] objects,
                        List idList, PersistenceTransaction transaction, PersistenceStructure reference, BusyWindow busyWindow, Activity activity, int counter )
   {
      this.actions = actions;
      this.object = object;
      this.node = node;
      this.objects = objects;
      this.idList = idList;
      this.transaction = transaction;
      this.reference = reference;
      this.busyWindow = busyWindow;
      this.activity = activity;
      this.counter = counter;
   }
   
   protected void handleException( PersistenceException pe )
   {
      // The handler for the exception's class must be a GuiExceptionHandler; another type would
      // fail the cast.
      GuiExceptionHandler handler = ( GuiExceptionHandler ) actions.navigator.getExceptionHandlerRegister().getHandler( pe.getClass() );
      handler.showOperationFailedDialog(  actions.treeModel.getComponent(), pe, "Insert operation failed",
                                "Could not insert the object " + object.getName() );
      
      // Passing objects.length as the index moves past the last object, ending the run. For
      // example, with 4 objects and a failure at index 0, the next index is 4. Any other error
      // skips only this object (index 1).
      if ( pe instanceof OperationNotAllowedException )
      {
         actions.insertNext( node, objects, objects.length, idList , transaction, reference, busyWindow, activity );
      } else
      {
         actions.insertNext( node, objects, counter + 1, idList , transaction, reference, busyWindow, activity );
      }
   }
   
   
   protected void handleResult( PersistenceStructure child )
   {
      // The child is renamed through its parent only when stripping HTML tags actually changed its
      // name, so names without tags cause no extra rename call.
      String strippedName = StringTools.removeHtmlTag( child.getName() );
      if ( !child.getName().equals( strippedName ) )
      {
         child.getParent().renameChild( child, strippedName );
      }
      // The id is collected after any rename, and then the next object at counter + 1 is inserted.
      idList.add( child.getId() );
      actions.insertNext( node, objects, counter + 1, idList, transaction, reference, busyWindow, activity );
   }
}
