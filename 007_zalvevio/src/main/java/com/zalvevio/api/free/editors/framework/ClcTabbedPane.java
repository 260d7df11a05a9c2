/*
 * Provides an editor tab strip that paints a close cross on every tab, lets a tab be dragged out
 * as its editor, and accepts dropped objects as new tabs, a tab reorder, or a request to split the
 * area. Each paint rebuilds the close-box rectangles, which the mouse listeners then test to track
 * a hot (hovered) and an armed (pressed) close box; releasing over the armed one calls the
 * subclass's closeBoxHit. While a drag is over the pane, a listener on the default DragSource
 * sorts the pointer into a split zone or a tab insertion index and draws a translucent preview,
 * and the drop listener acts on that choice. The user object must be the EditorArea that owns
 * these tabs, since imports, drops and tab selection all cast it. cleanup() later removes the drop
 * listener and the shared drag-source listener on the event thread.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ClassUtil;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcXml;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.DatabaseDownloadProcess;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.ClcObjectTransferHandler;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.util.ScreenUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.plaf.TabbedPaneUI;

import org.slf4j.Logger;

/**
 * Tabbed pane with close buttons on the tabs; cleans up its drag and drop listeners in cleanup().
 *
 */
public abstract class ClcTabbedPane extends JTabbedPane implements Cleanupable {
   private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ClcTabbedPane");

    private static final long serialVersionUID = -1023533109075635702L;

    private final WorkbenchManager manager;
    
    /**
     * Close-box rectangles in tab order, rebuilt by every paintComponent call, so index i matches
     * tab i as of the last paint; empty until the first paint, so no box can be hot before then.
     */
    private final List<Rectangle> closeRects = new ArrayList<>();
    private final DragSourceMotionListener dragSourceMotionListener;
    private Object userObject;
    /**
     * Zone the pointer was last classified into during a drag over this pane; reset to null when
     * the drag enters, so the first classification always counts as a change.
     */
    private AreaSplitType splitType = null;
    /**
     * Tab insertion position in the signed form of getSignedDropIndex, valid only while splitType
     * is TABAREA; Integer.MIN_VALUE marks no position.
     */
    private int signedDropIndex = Integer.MIN_VALUE;
    private boolean isSelected = false;
    /**
     * Set by a successful import and read by the drop listener to decide whether to reorder or
     * split after the handler has imported the data.
     */
    private boolean doSplit = false;
    private TransferHandler tHandler;
    private DropTargetAdapter dropTargetAdapter;
    /**
     * Index of the close box pressed with button 1 and not yet released, or -1; while set, drags
     * are refused and drop previews are not started.
     */
    private int armedIconIndex =-1;
    /**
     * Index of the close box under the pointer, or -1; repainted in red by paintComponent.
     */
    private int hotIconIndex=-1;
    /**
     * True for about 50 ms after a close, so the second click of a fast double-click on a tab that
     * slid under the pointer does not fire the expand action.
     */
    private boolean preventDoubleClick = false;

    // records the last mouse press (in mousePressed from mouselistener) to see if a drag action occoured
    // reset to null in mousePressed if mouse press on hot close button
    private MouseEvent mousePressForDrag = null;

    /**
     * Sets up the transfer handler, the shared drag-source cursor listener, the hover and close
     * mouse listeners and the drop listener; a failure to add the drop listener is logged and
     * shown but does not stop construction.
     */
    public ClcTabbedPane(final WorkbenchManager manager) {

        this.manager = manager;

        // avoid the blue focus border around selected tabs
        setFocusable(false);

        // Handler kept in a field so setDropable can detach and reattach it; its import methods
        // work on the EditorArea held as this pane's user object.
        tHandler = new ClcObjectTransferHandler() {

            private static final long serialVersionUID = -9145749805308424036L;

            @Override
            public void cleanup(JComponent c, boolean remove) {
            }

            /*
             * Only starts a drag when button 1 is still held and the mouse has moved past the drag threshold
             * since the press on the tabbed pane.
             */
            @Override
            public void exportAsDrag(JComponent comp, InputEvent e, int action ) {
                if( isDrag(e)) {
                    super.exportAsDrag(comp, e, action);
                } else {
                    // Passing null data makes exportDone skip its tear-off branch, so a press that
                    // never moved far enough only finishes the export.
                    exportDone(comp, null, 0);
                }
            }

            private boolean isDrag( InputEvent e) {
                if( null == mousePressForDrag) return false;    // cant start a drag if mouse was not pressed on tabbedpane first
                if (!(e instanceof MouseEvent)) return false;   // other types not handles 

                // check still button 1 pressed
                if( (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != MouseEvent.BUTTON1_DOWN_MASK) {
                    return false;
                }

                // check if we moved past a drag threshhold
                final int dragThreshold = DragSource.getDragThreshold();
                // With a threshold of 5 pixels, a press at (10,10) and an event at (13,13) are
                // about 4.2 apart, so no drag starts yet.
                final Point mpPoint = mousePressForDrag.getPoint();
                final Point point = ((MouseEvent)e).getPoint();
                if( mpPoint.distance(point) < dragThreshold) {
                    return false;
                }
                
                return true;
            }
            
            @Override
            public int getSourceActions(JComponent c) {
                // Reporting NONE while a close box is armed keeps a press on the cross from
                // starting a tab drag.
                return 0 <= armedIconIndex ? NONE : super.getSourceActions(c);
            }

            @Override
            protected ClcObject[] exportCLCObjects(JComponent c) {

                // Get information to create the array.
                EditorArea thisArea = (EditorArea) ((ClcTabbedPane) c).getUserObject();

                // The current editor's editing objects are the export payload; null is returned
                // instead of an empty array when there are none.
                ClcObject models[] = thisArea.getCurrentEditor().getEditingObjects(true);

                if ((models == null) || (models.length <= 0)) {
                    return null;
                }

                return models;
            }

            @Override
            protected void importSpot(JComponent c, ClcDataFlavors.EditorDragSpot spot) {
                super.importSpot(c, spot);

                // Marks that the drop listener should go on to reorder or split once this import
                // returns.
                doSplit = true;
            }

            @Override
            @SuppressWarnings({"null", "unchecked"})
            protected void importCLCObjects(JComponent c, ClcObject models[], boolean fromEditor) {
                // Get information to create the array.
                final EditorArea thisArea = (EditorArea) ((ClcTabbedPane) c).getUserObject();

                if (models == null) {
                    return;
                }

                // Nulls, ClcXml objects and recycled objects are dropped; if nothing remains the
                // import ends without touching doSplit.
                final List<ClcObject> newModels = new ArrayList<ClcObject>();

                for (int i = 0; i < models.length; i++) {
                    ClcObject o = models[i];
                    if (o == null) {
                        continue;
                    }

                    if ((o instanceof ClcXml) || (PersistenceUtil.isRecycled(o))) {
                        // exclude Xmls and recycled objects
                        continue;
                    }

                    newModels.add(o);
                }

                if (newModels.isEmpty()) {
                    return;
                }

                models = newModels.toArray(new ClcObject[] {});

                // look for one editor that can show all the objects
                Editor thisEditor = thisArea.getManager().getEditorManager().getDefaultEditor(ClassUtil.getClasses(models));

                if (thisEditor != null) {
                    for (int i = 0; i < models.length; i++) {
                        ClcObject o = models[i];

                        // Only the first busy object is looked at; if its controlling process is
                        // not running it is started, and the loop stops after that object either
                        // way.
                        if (o instanceof BusyClcObject) {
                            ClcProcess cp = ((BusyClcObject) o).getControllingProcess();

                            if (!cp.isAlive()) {
                                if ((Object) cp instanceof DatabaseDownloadProcess) {
                                    String db = ((DatabaseDownloadProcess) (Object) cp).getDb();
                                    if (db != null) {
                                        // A stopped download process for the "structure" database
                                        // is flagged to open its result when it finishes, before
                                        // it is started.
                                        if (db.equals("structure")) {
                                            // when the object is completed it maybe undocked ! so set property
                                            ((DatabaseDownloadProcess) (Object) cp).setOpenAtEnd(true);
                                        }
                                    }
                                }

                                // start the process
                                cp.start();
                            }

                            // Need to update the editor.
                            break;
                        }
                    }

                    try {
                        // On failure the half-built editor is cleaned up, an error dialog is shown
                        // and the import returns, leaving doSplit as it was.
                        thisEditor.init(manager, models, manager.getWorkspaceManager().getCurrentWorkspace());
                    } catch (Exception e) {
                        thisEditor.cleanup();
                        final GuiExceptionHandler gui = (GuiExceptionHandler)manager.getExceptionHandlerRegister().getHandler(e.getClass());
                        gui.showOperationFailedDialog(manager.getCurrentMainFrame(),e, "Failed to open editor", "Could not open editor.");
                        return;
                    }

                    // One editor for all objects was found, so it becomes a new, selected tab and
                    // the drop may split or reorder.
                    thisArea.addEditor(thisEditor);
                    thisArea.setCurrentEditor(thisEditor);
                    doSplit = true;
                    return;
                }

                // multiple objects not supported in one editor try to see if all are supported
                int numEditable = 0;

                // Fallback when no single editor accepts every class: each object gets its own
                // default editor, a failure for one object is reported without stopping the rest,
                // and objects with no editor are skipped.
                for (int i = 0; i < models.length; i++) {
                    ClcObject[] model = {models[i]};

                    // see if there is a default editor
                    thisEditor = thisArea.getManager().getEditorManager().getDefaultEditor(ClassUtil.getClasses(model));

                    if (thisEditor != null) {
                        try {
                            thisEditor.init(manager, model, manager.getWorkspaceManager().getCurrentWorkspace());

                            thisArea.addEditor(thisEditor);
                            thisArea.setCurrentEditor(thisEditor);

                            numEditable++;
                        } catch (Exception e) {
                            thisEditor.cleanup();
                            final GuiExceptionHandler gui = (GuiExceptionHandler)manager.getExceptionHandlerRegister().getHandler(e.getClass());
                            gui.showOperationFailedDialog(manager.getCurrentMainFrame(), e, "Editor Error", "Could not open editor.");
                        }
                    }
                }

                // if someting was opened make sure the panes are split
                if (numEditable > 0) {
                    // doSplit ends true only if at least one editor opened, so a drop that opened
                    // nothing does not split.
                    doSplit = true;
                } else {
                    doSplit = false;
                }
            }

            // Dropped files are ignored by this pane.
            @Override
            protected void importFileList(JComponent c, List<File> fileList) {
            }

            @Override
            protected void exportDone(JComponent c, Transferable data, int action) {
                // NONE with non-null data means a real drag ended without any target accepting it;
                // only then is the pointer position checked for a tear-off.
                if ((action == NONE) && (data != null) && c instanceof ClcTabbedPane) {
                    Point dropPointOnScreen = MouseInfo.getPointerInfo().getLocation();
                    // A release over any workbench frame is left alone; only a release outside all
                    // of them moves the editor.
                    if (pointIsInsideWorkbenchWindows(dropPointOnScreen)) {
                        // Do nothing
                    } else {
                        ClcTabbedPane clcTabbedPane = (ClcTabbedPane) c;
                        if( Platform.getCurrentPlatform() == Platform.MAC) {
                            // On macOS the dragged tab is selected first, from the stored press
                            // location, so getCurrentEditor below returns the editor that was
                            // dragged.
                            clcTabbedPane.selectDraggedTab();
                        }
                        EditorArea editorArea = (EditorArea) clcTabbedPane.getUserObject();
                        Editor currentEditor = editorArea.getCurrentEditor();

                        EditorArea mainFrameEditorArea = manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().getEditorArea();
                        JFrame mainFrame = WorkbenchManager.getSharedInstance().getCurrentMainFrame();
                        Point relativeDropPoint = new Point(dropPointOnScreen);
                        SwingUtilities.convertPointFromScreen(relativeDropPoint, mainFrame);

                        // Add the editor to the main frame
                        if (mainFrame.contains(relativeDropPoint) && mainFrameEditorArea.getAllEditingObjects().size() == 0) {
                            // The main frame's editor area takes the editor only when the pointer
                            // lies within the main frame and that area shows no editing objects.
                            mainFrameEditorArea.addEditor(currentEditor);                         
                        } else {

                            // Detach and move the editor to the drop location.
                            if ((editorArea.getFrame() == manager.getMainFrame()) && (editorArea.getEditorList().size() == 1)) {
                                // Zoom is undone before detaching when this area lives in the main
                                // frame and holds only this editor.
                                manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
                            }

                            // Detach editorArea from workspace
                            JFrame detachedFrame = manager.getWorkspaceManager().getCurrentWorkspace().detachEditor(currentEditor);

                            // If the point is not visible on any screen, setBounds corrects that (may insert out of screen)
                            Rectangle newBoundsOnScreen = ScreenUtil.getBoundsWithinScreen(
                                    new Rectangle(dropPointOnScreen, detachedFrame.getSize()));

                            // setbounds relative the main workspace
                            Rectangle newBounds = new Rectangle(newBoundsOnScreen);
                            SwingUtilities.convertPointFromScreen(newBounds.getLocation(), detachedFrame);
                            detachedFrame.setBounds(newBounds);
                        }

                    }
                }
                // The base handler's exportDone runs in every case, after any tear-off.
                super.exportDone(c, data, action);

            }
        };

        // Installing the handler also makes the component's drop target, which the drop listener
        // below is added to.
        setTransferHandler(tHandler);

        // Cursor feedback for any drag in the application; kept in a field so cleanup can remove
        // it from the shared DragSource.
        dragSourceMotionListener = new DragSourceMotionListener() { // need to save this in order to be able to remove it again in cleanup

            @Override
            public void dragMouseMoved(DragSourceDragEvent dies) {

                // Drag event coordinates are screen coordinates, matching
                // pointIsInsideWorkbenchWindows; normal drop cursors are used inside workbench
                // frames or when the payload is not an editor.
                if (pointIsInsideWorkbenchWindows(new Point(dies.getX(), dies.getY()))
                        || (!dies.getDragSourceContext().getTransferable().isDataFlavorSupported(ClcDataFlavors.EditorFlavor))) {

                    // An accepted drop action picks the matching drop cursor; otherwise the
                    // target's supported action picks a no-drop cursor, defaulting to
                    // move-no-drop.
                    switch (dies.getDropAction()) {
                        case DnDConstants.ACTION_COPY:
                            dies.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
                            break;
                        case DnDConstants.ACTION_MOVE:
                            dies.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
                            break;
                        case DnDConstants.ACTION_LINK:
                            dies.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
                            break;
                        default:
                            switch (dies.getTargetActions()) {
                                case DnDConstants.ACTION_COPY:
                                    dies.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
                                    break;
                                case DnDConstants.ACTION_MOVE:
                                    dies.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
                                    break;
                                case DnDConstants.ACTION_LINK:
                                    dies.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
                                    break;
                                default:
                                    dies.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
                                    break;
                            }
                    }

                } else {
                    // Outside all workbench frames an editor drag shows a move-drop cursor even
                    // with no target, because releasing there detaches the editor in exportDone.
                    dies.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
                }

            }
        };
        // Registered on the JVM-wide default DragSource, so it fires for drags started from any
        // component, not only this pane.
        DragSource.getDefaultDragSource().addDragSourceMotionListener(dragSourceMotionListener);

        // To highlight the close button when the mouse enters the button's rectangle.
        addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging and moving both refresh the hot close box so its highlight follows the
                // pointer.
                updateHotCloseIcon(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                updateHotCloseIcon(e);
            }
        });

        // Defines what happens when the user presses the close button..
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A button-1 press on a hot close box arms it and clears the drag start, so isDrag
                // returns false; any other press is stored as the possible start of a tab drag.
                if( 0 <= hotIconIndex && e.getButton() == MouseEvent.BUTTON1) {
                    armedIconIndex = hotIconIndex;
                    mousePressForDrag = null;
                } else {
                    mousePressForDrag = e;
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                updateHotCloseIcon(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                updateHotCloseIcon(e);
            }

            // close
            @Override
            public void mouseReleased(MouseEvent e) {
                // A close happens only when the box armed by the press is still the one under the
                // pointer at release and the event is not a popup trigger; moving off the box
                // before release cancels.
                if( 0 <= armedIconIndex && armedIconIndex == hotIconIndex && !e.isPopupTrigger() ) {
                    // Tab count is read before closeBoxHit, which may remove the tab.
                    final int numTabs = getTabCount();

                    closeBoxHit(e);

                    // see if we removed the tab have to make sure the icon does not
                    // still look pressed and prevent double-clicks:
                    hotIconIndex = -1;
                    // When other tabs remained, hover is recomputed after 50 ms so the cross of
                    // the tab that moved under the pointer is redrawn, and double-click handling
                    // stays blocked until then.
                    if (numTabs > 1 ) {
                        Timer timer = new Timer(50, new ActionListener() {
                            @Override
                            public void actionPerformed (ActionEvent ae) {
                                updateHotCloseIcon(e);
                                // stop double-click from propagating
                                preventDoubleClick  = false;
                            }
                        });
                        preventDoubleClick = true;
                        timer.setRepeats(false);
                        timer.start();
                    }
                } else {
                    updateHotCloseIcon(e);
                }
                // The armed state always ends at release, whether or not a close happened.
                armedIconIndex = -1;            // no armed X
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Select expand action, not when the user clicks on the close button
                if( !preventDoubleClick && hotIconIndex==-1 && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 ) {
                    final ClcAction expandAction = manager.getActionManager().getAction("expand_action");

                    if (expandAction != null && expandAction.isEnabled()) {
                        // The action is fired with this pane as source and an empty command; a
                        // missing or disabled action is skipped silently.
                        expandAction.actionPerformed(new ActionEvent(ClcTabbedPane.this, 0, ""));
                    }
                }
            }

        });


        try {

            dropTargetAdapter = new DropTargetAdapter() {

                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    super.dragEnter(dtde);

                    // make sure the handler would be able to import the data
                    // no arm x pre-armed and we can import the data then do the paint.
                    if( armedIconIndex < 0 && tHandler.canImport(null, dtde.getTransferable().getTransferDataFlavors())) {
                        addMotionListener();
                    }
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    super.dragExit(dte);
                    // Leaving the pane stops the preview and repaints over it.
                    removeMotionListener();
                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    // signal exit
                    removeMotionListener();

                    // Nothing happens after the drop unless the import set doSplit.
                    if (doSplit == true) {
                        Point p = dtde.getLocation();

                        // try and see if this pane is with editors either itself or one of its children
                        ClcTabbedPane ctp = ClcTabbedPane.this;
                        EditorArea clcEA = (EditorArea) ctp.getUserObject();

                        // get number of editors in this area
                        int cnt = clcEA.getEditorList().size();

                        EditorArea useArea = clcEA;
                        // An area with no editors defers to its parent area and that parent's tab
                        // pane; with no parent the drop ends here.
                        if (cnt == 0) {
                            useArea = clcEA.getParentArea();

                            if (useArea == null) {
                                return;
                            }

                            ctp = useArea.getTabs();
                        }

                        Rectangle rect = ctp.getTabsAreaBounds();    // the bounds of the tab
                        int tabTop = rect.y;
                        int tabBot = tabTop + rect.height;
                        // A split needs a non-tab zone and a drop point below the bottom of the
                        // chosen tab strip; anything else is a reorder.
                        boolean split = (splitType != AreaSplitType.TABAREA) && (p.y > tabBot);

                        if( !split) {
                            // Math.abs(Integer.MIN_VALUE) stays negative, so a drop with no
                            // recorded tab position fails the range check below and does nothing.
                            int dropIndex = Math.abs(signedDropIndex);

                            // sanity check
                            if( !(0 <= dropIndex && dropIndex <= ctp.getTabCount()) ){
                                return;
                            }

                            // @todo this should be done externally in DnD mechanism!?:
                            // update index to reflect the state before the drag was started.
                            // when dropping in the same tabbed pane object "drag" has already been
                            // performed again and might update dropIndex = getSignedDropIndex(dx, dy)
                            // when the tab which is the dragged from change to the dropIndex
                            int fromIndex = getSelectedIndex();
                            // The selected tab is the one being moved, so a target beyond it is
                            // shifted left; with tab 1 selected and a drop after tab 2 (signed
                            // index 3), the new index is 2.
                            if( fromIndex != -1) {
                                if( dropIndex > fromIndex) {
                                    dropIndex--; // move relative also asked
                                }
                            }
                            useArea.setCurrentEditorTabIndex(dropIndex);
                            return;
                        }

                        // if splitting and editor & area count > 1
                        if ((split) && (useArea.getEditorList().size() > 1)) {
                            final EditorArea candArea = useArea;

                            // Zoom is undone before splitting an area that lives in the main
                            // frame.
                            if (useArea.getFrame() == manager.getMainFrame()) {
                                manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
                            }

                            // need SwingUtilites.later to avoid that this action occours while
                            // in scope of dnd
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs after the drop handling has returned, so the split does
                                    // not happen inside the drag-and-drop call.
                                    candArea.splitArea(splitType, true);
                                }
                            });
                        }
                    }
                }
            };

            // Throws TooManyListenersException when the drop target does not accept another
            // listener, which the catch below reports.
            getDropTarget().addDropTargetListener(dropTargetAdapter);
        } catch (TooManyListenersException e) {
            final String errorMsg = "Drag and drop error";
            LOGGER.error(errorMsg, e);
            ClcMessages.showError((JFrame)null, "Drag Error", errorMsg, e, null);
        }
    }
    
    /**
     * Selects the tab under the stored press location; if there is no stored press or no tab at
     * that point, nothing changes, and any exception is only logged.
     */
    public void selectDraggedTab(){
        try {
            TabbedPaneUI tabbedPaneUI = (TabbedPaneUI) ui;
                int index = tabbedPaneUI.tabForCoordinate(ClcTabbedPane.this, mousePressForDrag.getX(), mousePressForDrag.getY());
                if (index >= 0) {
                    getModel().setSelectedIndex(index);
                }
        } catch (Exception e) {
            LOGGER.warn("", e);
        }
    }
    
    /**
     * Converts the screen point into each editor area frame's coordinates in turn and returns true
     * at the first frame that contains it.
     */
    private boolean pointIsInsideWorkbenchWindows(Point pointOnScreen) {
        for (EditorArea nextFrameEditorArea : manager.getWorkspaceManager().getCurrentWorkspace().getEditorAreas()) {
            Point relativePointToFrame = new Point(pointOnScreen);
            SwingUtilities.convertPointFromScreen(relativePointToFrame, nextFrameEditorArea.getFrame());
            if (nextFrameEditorArea.getFrame().contains(relativePointToFrame)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first close box containing the pointer, and on a change repaints only the tab
     * newly hot and the tab that stopped being hot; indices beyond the current tab count are not
     * painted.
     */
    private void updateHotCloseIcon(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        int i = 0;
        int newHotIconIndex = -1;
        for (final Rectangle r : closeRects) {
            if (r.contains(x, y)) {
                newHotIconIndex = i;
                break;
            }
            i++;
        }

        int oldHotIconIndex = hotIconIndex;
        if (newHotIconIndex != oldHotIconIndex) {
            hotIconIndex = newHotIconIndex;
            if( 0 <= hotIconIndex && hotIconIndex < getTabCount()) {
                paintImmediately(getBoundsAt(hotIconIndex));
            }
            if( 0 <= oldHotIconIndex && oldHotIconIndex < getTabCount()) {
                paintImmediately(getBoundsAt(oldHotIconIndex));
            }
        }
    }

    /**
     * Attaches or detaches both the transfer handler and the drop listener together, so drops are
     * accepted or refused as a whole.
     */
    final public void setDropable(boolean isDropable) {
        if (isDropable) {
            setTransferHandler(tHandler);
            try {
                getDropTarget().addDropTargetListener(dropTargetAdapter);
            } catch (TooManyListenersException ex) {
                LOGGER.warn("", ex);
            }
        } else {
            getDropTarget().removeDropTargetListener(dropTargetAdapter);
            setTransferHandler(null);
        }

    }

    /**
     * Tests against the close boxes of the last paint, so results lag behind tab changes until the
     * next repaint.
     */
    public boolean isCoordinatesInCloseRect(int x, int y) {
        for (final Rectangle r : closeRects) {
            if (r.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on release over the armed close box, with that release event; the subclass decides
     * what closing means.
     */
    protected abstract void closeBoxHit(MouseEvent e);

    /**
     * Appends spaces to the title to leave room for the close button.
     *
     * @param index int
     * @param title String
     */
    @Override
    final public void setTitleAt(int index, String title) {
        // The five trailing spaces widen the tab so the label does not run under the close cross
        // painted at its right edge.
        super.setTitleAt(index, title + "     ");
    }

    @Override
    final protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        final int n = getTabCount(); // may be zero, but who cares

        Graphics2D g2 = (Graphics2D) g.create();
        // The list is rebuilt from scratch so removed or moved tabs leave no stale boxes.
        closeRects.clear(); // so we are ready to go again for next text update
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < n; ++i) {

            // +-----------+---+
            // |    label  | x |
            // |           |   |
            // +-----------+---+
            //  \_w_-_h  _/
            //
            // use y relative to tab area (y)  and height (h)
            // draw the close box near the right edge, vertically centered

            Rectangle r = getBoundsAt(i);

            int xR = 7;                         // right pad
            int w = r.width;
            int x = r.x;
            int y = r.y;

            int x_size = 12;
            int h = r.height;
            // For a tab at x=100, y=0, width 80, height 24 the box is x = 80-12-7+100 = 161, y =
            // (24-10)/2 = 7, size 12 by 12.
            int ux = w - x_size - xR + x;          // get upper left x for x
            int uy = (h - 10) / 2 + y ;            // get upper left y for x
            Rectangle rect = new Rectangle( ux, uy, x_size, x_size);

            closeRects.add(rect);

            // A hot box gets a filled circle, dark red while also armed and lighter red otherwise,
            // with a white cross; other boxes get only a gray cross readable on the tab
            // background.
            if( hotIconIndex == i ) {
                if( hotIconIndex == armedIconIndex) {
                    g2.setColor( new Color( 70, 0 , 0));
                } else {
                    g2.setColor( new Color( 200, 70 , 70));
                }
                g2.fillOval(ux, uy, x_size, x_size);
                g2.setColor(Color.WHITE);
            } else {
                g2.setColor(ColorTools.getGrayVisibleOn(getBackgroundAt(i)));
            }

            // close x
            g2.setStroke(new BasicStroke(1.5F,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER));
            // The two strokes run from 2 to 9 pixels inside the 12-pixel box, forming the cross.
            g2.drawLine(ux+2, uy+2,ux+9, uy+9);
            g2.drawLine(ux+9, uy+2,ux+2, uy+9);
        }
        g2.dispose();
    }

    /**
     * Reused listener that drives the split preview; created on the first drag entry and added to
     * the shared DragSource each time a drag enters.
     */
    private DragSourceMotionListener motionListener = null;

    private void addMotionListener() {
        if (motionListener == null) {
            motionListener = new DragSourceMotionListener() {

                @Override
                public void dragMouseMoved(DragSourceDragEvent dsde) {
                    drawArea(dsde.getX(), dsde.getY());
                }
            };
        }

        // Clearing the zone makes the next updateSplitAndDropIndex report a change, so the first
        // pointer move always draws a preview.
        splitType = null;

        // Add listener
        DragSource.getDefaultDragSource().addDragSourceMotionListener(motionListener);
    }

    /**
     * The repaint erases the preview, which is drawn straight onto the screen rather than in
     * paintComponent.
     */
    private void removeMotionListener() {
        // Remove listener
        DragSource.getDefaultDragSource().removeDragSourceMotionListener(motionListener);

        //NEEDED to paint over the split.
        repaint();
    }

    /**
     * draw areas
     *
     * @param x int
     * @param y int
     *
     */
    private void drawArea(int x, int y) {
        // Redraws the preview only when the zone or tab position changed since the last move; any
        // exception, such as the pane not being on screen, is ignored.
        try {            
            if( updateSplitAndDropIndex(x, y) ) {
                final int width = getWidth();
                final int height = getHeight();

                // Repaints the pane at once to wipe the previous preview before the new one is
                // drawn over it.
                paintImmediately(getBounds());       // to clear the old box
                Rectangle rect = getTabsAreaBounds();
                
                // if over tabs show tab insertion mark
                if (splitType == AreaSplitType.TABAREA) {
                    // Zero or negative means before tab -signedDropIndex, drawn as a 5-pixel bar
                    // at that tab's left edge; positive means after tab signedDropIndex-1, drawn
                    // at its right edge.
                    if( signedDropIndex <= 0) {
                        // drop before given index
                        Rectangle r = getBoundsAt(-signedDropIndex);
                        // Clamped to 0 so the bar before the first tab stays inside the pane.
                        int centerX = Math.max(0, r.x - 2);
                        drawBox(centerX, r.y, centerX + 5, r.y+r.height+1);
                    } else {
                        // insert add end
                        Rectangle r = getBoundsAt(signedDropIndex-1);
                        // Clamped to the last pixel column so the bar after the last tab stays
                        // inside the pane.
                        int centerX = Math.min( getWidth() - 1, r.x + r.width + 3);
                        drawBox(centerX - 5, r.y, centerX, r.y+r.height+1);
                    }
                }

                // Split previews cover a fifth of the pane: top from the tab strip bottom down one
                // fifth of the height, left and right a fifth of the width below the strip, bottom
                // the lowest fifth.
                if (splitType == AreaSplitType.TOPSPLIT) {
                    drawBox(0, (int) rect.getHeight() + (int) rect.getY(), width, height / 5 + (int) rect.getHeight() + (int) rect.getY());
                }
                if (splitType == AreaSplitType.LEFTSPLIT) {
                    drawBox(0, (int) rect.getHeight() + (int) rect.getY(), width / 5, height);
                }
                if (splitType == AreaSplitType.RIGHTSPLIT) {
                    drawBox(width * 4 / 5, (int) rect.getHeight() + (int) rect.getY(), width, height);
                }
                if (splitType == AreaSplitType.BOTTOMSPLIT) {
                    drawBox(0, height * 4 / 5, width, height);
                }
            }
        } catch (Exception e) {
            // ignore
       }
    }
    /**
     * Converts screen coordinates to pane coordinates, reclassifies the zone and, in the tab zone,
     * the insertion position, and returns true if either changed.
     */
    private boolean updateSplitAndDropIndex( int x, int y) {
        boolean updated = false;
        Point p = getLocationOnScreen();
        int dx = x - p.x;
        int dy = y - p.y;
        
        AreaSplitType s = getSplitType(new Point(dx,dy));
        // Compares enum constants by identity, so any zone change triggers a redraw.
        updated |= s != splitType;
        splitType = s;
        
        if( splitType == AreaSplitType.TABAREA ) {
            int n = getSignedDropIndex(dx, dy);
            updated |= n != signedDropIndex;
            signedDropIndex = n;
        } else {
            // Outside the tab zone the position is cleared; this alone does not count as a change.
            signedDropIndex = Integer.MIN_VALUE;
        }
        return updated;
    }
    
    /**
     * given position in tabbedpane coordinate return nearest index position either signed or unsigned
     * 
     * Positive values [1; count] mean drop after tab (value - 1).
     * 
     * Zero and negative values [-(count - 1); 0] mean drop before tab (-value).
     * 
     * When not over a tab, the position after the last tab covering y is used, else the tab count.
     * 
     * @param x int
     * @param y int
     * @return the signed drop index
     */
    private int getSignedDropIndex(int x, int y) {
        // Over tab 1 of three, a point left of its center gives -1 (before tab 1) and right of it
        // gives 2 (after tab 1); left of tab 0's center gives 0.
        final int tabIndex = indexAtLocation(x, y);
        if (tabIndex >= 0) {
            final Rectangle tabBounds = getBoundsAt(tabIndex);
            if (x < tabBounds.getCenterX()) { // drop before index
                return -tabIndex;
            } else {                            // drop after index
                return tabIndex + 1;
            }

        }
        // fallback: return size end of last tab if covered by last tab else return tabCount
        for (int i = getTabCount() - 1; i >= 0; --i) {
            Rectangle rtab = getBoundsAt(i);
            // Tests only the row: contains(rtab.x, y) is true when y falls in the tab's vertical
            // span, so a point beside a row of tabs maps to after the last tab of that row.
            if( null != rtab && rtab.contains(rtab.x, y)) {
                return i + 1;
            }
        }

        // after array
        return getTabCount();
    }

    /**
     * Union of all tab bounds; the starting zero-size rectangle at the origin is part of the
     * union, so the result also covers (0,0), and with no tabs it is the empty rectangle at the
     * origin.
     */
    private Rectangle getTabsAreaBounds() {
        Rectangle r = new Rectangle();
        for (int i = 0; i < getTabCount(); i++) {
            Rectangle t = getBoundsAt(i);
            if (t != null) {
                r = r.union(t);
            }
        }
        return r;
    }

    private Color createTranslucentColor(Color c, float alpha) {
        // Scales each channel to 0..1 for the float constructor; alpha 0.3 keeps the theme color
        // about 30 percent opaque.
        float r = c.getRed() / 255.0f;
        float g = c.getGreen() / 255.0f;
        float b = c.getBlue() / 255.0f;
        Color returnColor = new Color(r, g, b, alpha);
        return returnColor;
    }

    private void drawBox(int x1, int y1, int x2, int y2) {
        int height = y2 - y1;
        int width = x2 - x1;
        // Draws directly on the on-screen Graphics, outside paintComponent, so any later repaint
        // of the area removes the box.
        Graphics2D g = (Graphics2D) this.getGraphics();
        Color tColor = createTranslucentColor(ClcThemeColor.getThemeColor(), 0.3f);
        g.setPaint(tColor);
        g.fillRect(x1, y1, width, height);

    }

    /**
     * Inside the tab strip's vertical range the zone is TABAREA; otherwise the pane's two
     * diagonals pick the edge nearest the point.
     */
    private AreaSplitType getSplitType(Point p) {
        Rectangle rect = this.getBounds();
        int width = (int) rect.getWidth();
        int height = (int) rect.getHeight();
        rect = getTabsAreaBounds();
        
        int tabTop = (int) rect.getY();
        int tabBot = tabTop + (int)rect.getHeight();
        
        if (p.y <= (tabBot) && p.y >= 0) {
            return AreaSplitType.TABAREA;
        }
        
        AreaSplitType type;
        // For a 400 by 200 pane, point (50,150): 50*200/400 = 25, 150 is not below 25 and is below
        // 200-25 = 175, so LEFTSPLIT; point (350,100): below 175 but not below 25, so RIGHTSPLIT.
        if (p.y < ((p.x * height) / width)) {
            if (p.y < (height - (p.x * height) / width)) {
                type = AreaSplitType.TOPSPLIT;
            } else {
                type = AreaSplitType.RIGHTSPLIT;
            }
        } else if (p.y < (height - (p.x * height) / width)) {
            type = AreaSplitType.LEFTSPLIT;
        } else {
            type = AreaSplitType.BOTTOMSPLIT;
        }
        return type;
    }

    final public Object getUserObject() {
        return userObject;
    }

    /**
     * Must be the EditorArea owning these tabs before any selection, import or drop, since those
     * paths cast it.
     */
    final public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    final public boolean isSelected() {
        return isSelected;
    }

    /**
     * Repaints the pane and lets the action manager refresh its clipboard actions for the new
     * selection state.
     */
    final public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        this.repaint();
        this.manager.getActionManager().updateClipBoardActions();
    }

    @Override
    public void cleanup() {
        // Deferred to the event thread, so the removals happen after any event currently being
        // handled.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                getDropTarget().removeDropTargetListener(dropTargetAdapter);
                DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragSourceMotionListener);
            }
        });
    }

    /**
     * After the normal selection change, the editor shown in that tab becomes the editor manager's
     * current editor, so every selection path keeps the two in step.
     */
    @Override
    final public void setSelectedIndex(int index) {
        // call superclass' method
        super.setSelectedIndex(index);

        EditorArea ea = (EditorArea) getUserObject();
        Editor e = ea.getEditorForTab(index);
        manager.getEditorManager().setCurrentEditor(e);
    }
}
