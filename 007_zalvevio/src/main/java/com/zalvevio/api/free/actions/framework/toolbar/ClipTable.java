package com.zalvevio.api.free.actions.framework.toolbar;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * {@code JTable} with clipboard support and selection mode
 * 
 */
public abstract class ClipTable extends JTable implements ClipComponent {

   private static final long serialVersionUID = -815685596086570809L;

   /**
    * The main object for the application. If {@code null}, clipboard support is disabled.
    */
   protected final WorkbenchManager manager;

   public ClipTable(WorkbenchManager manager) {
      this(manager, null, null, null);
   }

   public ClipTable(WorkbenchManager manager, TableModel dm) {
      this(manager, dm, null, null);
   }

   public ClipTable(WorkbenchManager manager, TableModel dm, TableColumnModel cm) {
      this(manager, dm, cm, null);
   }

   /**
    * With a null manager no selection listener is attached and canDoClipOperation always returns
    * false.
    */
   public ClipTable(WorkbenchManager manager, TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
      super(dm, cm, sm);
      this.manager = manager;
      if (null != manager) {
         attachClipBoardUpdaterSelectionListener();
      }
   }

   @Override
   public boolean canDoClipOperation(String s) {
      if (null == manager) {
         return false;
      }

      // Cases involving number of items selected
      int selectedRowCount = getSelectedRowCount();

      TransferHandler handler = getTransferHandler();

      // Cut and copy need at least one selected row and a handler that offers MOVE or COPY
      // respectively.
      boolean canCutHere = selectedRowCount > 0 && null != handler
            && (handler.getSourceActions(this) & TransferHandler.MOVE) != 0;
      boolean canCopyHere = selectedRowCount > 0 && null != handler
            && (handler.getSourceActions(this) & TransferHandler.COPY) != 0 ;
     
      // Paste is offered whenever a handler exists, regardless of selection or clipboard content.
      boolean canPasteHere = null != handler;

      // Delete needs only a selection; the handler is not consulted.
      boolean canDeleteHere = selectedRowCount > 0;

      return ClipBoardSupport.getCanDoOperation(canCopyHere, canCutHere, canPasteHere, canDeleteHere, s);
   }

   /**
    * Empty method. To delete in implementing class, a {@link ClipBoardAction#KEYID_DELETE} action class can be added to the action map.
    */
   @Override
   public void deleteSelection() {
      // Do nothing
   }

   @Override
   public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // If orientation is SwingConstants.VERTICAL, returns height of the current rows.
      // If orientation is SwingConstants.HORIZONTAL, then an arbitrary 50 pixels is returned.
      return (SwingConstants.HORIZONTAL == orientation ? 50 : getRowHeight());
   }

   @Override
   public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // For horizontal scrolling, return full width
      // For vertical scrolling, return what currently is returned from the default implementation using row heights.
      return (SwingConstants.HORIZONTAL == orientation ? visibleRect.width : super.getScrollableBlockIncrement(
            visibleRect, orientation, direction));
   }

   protected final void attachClipBoardUpdaterSelectionListener() {
      // Guards subclasses that call this directly when built with a null manager.
      if (null == manager) {
         throw new IllegalStateException(
               "ClipTable initialized with null WorkbenchManager and clipboard support is disabled");
      } else {
         getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
               // Skips intermediate events while a selection is dragged, so clipboard actions
               // update once per finished change.
               if (!e.getValueIsAdjusting()) {
                  manager.getActionManager().updateClipBoardActions();
               }
            }
         });
      }
   }
}
