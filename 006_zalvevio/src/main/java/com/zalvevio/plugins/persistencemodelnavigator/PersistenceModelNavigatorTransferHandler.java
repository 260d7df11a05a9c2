/*
 * Transfers persistence structures into and out of a navigator tree by drag-and-drop and the
 * clipboard, and imports dropped or pasted data of several flavors into the first selected
 * container. On export, the selected top-level nodes are recorded in clipBoardNodes, and on a move
 * they are marked cut; exportDone clears them unless a navigator-to-navigator transfer is under
 * way. On import, the highest-priority flavor from prioritizedFlavors is chosen and handled by one
 * import method. Node transfers and object insertions run inside one persistence transaction, one
 * item at a time: each asynchronous callback recurses with the next index until the end index is
 * reached and the transaction is committed. CopyTargetNodes counts running copies per target so a
 * timer can refresh progress and a workbench exit can be vetoed or can cancel them.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureResultHandlerEventThread;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.VoidResultHandlerEventThread;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.clc.framework.datatransfer.TrackDataFlavor;
import com.zalvevio.api.clc.framework.oshandlers.OpenFileHandler;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnException;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnUserException;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.framework.datatransfer.BusyClips;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.ClcTransferDataTools;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorInfo;
import com.zalvevio.api.free.framework.navigation.PersistenceModelNavigatorImportableClipboardSource;
import com.zalvevio.api.free.framework.navigation.PersistenceModelNavigatorImportableNode;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelperFacade;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.ExitVetoException;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.cloud.s3.browser.S3TransferHandler;
import com.zalvevio.persistence.operation.PersistenceCopyOrMoveHandler;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;

/**
 * Implements ClipboardOwner so that losing clipboard ownership clears the cut marks. Implements
 * Cleanupable so that cleanup detaches the exit listener and sets cleanedUp, which pending copy
 * callbacks check before continuing their chain.
 */
class PersistenceModelNavigatorTransferHandler extends TransferHandler implements ClipboardOwner, Cleanupable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, PersistenceModelNavigatorTransferHandler.class);
    private static final long serialVersionUID = -2606444168879638059L;
    private final WorkbenchManager manager;
    private final PersistenceModelNavigator navigator;
    private final JTree tree;
    /**
     * Nodes captured by createClips for the current cut or copy. Every access goes through methods
     * synchronized on this handler, and getClipBoardNodes hands out a copy of the list.
     */
    private final List<PersistenceStructureNode> clipBoardNodes = new ArrayList<>();
    /**
     * Set by the public moveOrCopyNodes and reset by createClips; while it is true, exportDone
     * leaves the clipboard nodes and their cut marks alone.
     */
    private boolean isExportingToNavigator = false;
    private static final DataFlavor UNIX_FILE_DATA_FLAVOR = new DataFlavor("text/uri-list;class=java.lang.String", "File URL");
    
    /**
     * Share of the progress activity reserved for the post-processing step after all nodes are
     * copied. Each of n copies gets (1 - 0.05) / n; for example, with 4 nodes each copy gets
     * 0.2375, and 4 × 0.2375 + 0.05 adds up to 1.
     */
    private static final double FIRE_COPY_OR_MOVE_FRACTION = 0.05;

    /**
     * The list order is the import priority: findBestFlavor returns the offered flavor with the
     * lowest index here. For example, a transferable offering both a string and a file list is
     * imported as files, and anything offering the navigator flavor is imported as a node
     * transfer.
     */
    private final List<DataFlavor> prioritizedFlavors = Arrays.asList(
            ClcDataFlavors.NavigatorFlavor,
            ClcDataFlavors.PersistenceStructureFlavor,
            DataFlavor.javaFileListFlavor,
            ClcDataFlavors.CLCObjectFlavor,
            ClcDataFlavors.EditorFlavor,
            UNIX_FILE_DATA_FLAVOR,
            S3TransferHandler.S3_URL_BEANS_FLAVOR,
            DataFlavor.stringFlavor);

    private final ExitListener exitListener;
    /**
     * Swing timer firing every 1000 ms on the event thread to refresh progress on every copy
     * target. It is started by the private moveOrCopyNodes and stopped only when
     * removeCopyOperation leaves no target with a running copy.
     */
    private final Timer copyProgressTimer;

    /**
     * Tracks, per target structure id, the target node and the number of copy chains currently
     * running into it. Each method is synchronized on the instance so the timer, the exit listener
     * and the copy callbacks see a consistent map.
     */
    final class CopyTargetNodes {

        private final Map<String, Pair<PersistenceStructureNode, Integer>> id2count = new HashMap<>();

        // Replaces the cached node for the id but keeps its copy count.
        public synchronized void replaceCached(String id, PersistenceStructureNode target) {
            // Ids without an entry are ignored, so only targets with a running copy are ever
            // cached; the copy count in right() is carried over unchanged.
            Pair<PersistenceStructureNode, Integer> pair = id2count.get(id);
            if(pair != null) {
                id2count.put(id, Pair.of(target, pair.right()));
            }
        }
        
        public synchronized boolean isEmpty() {
            return id2count.isEmpty();
        }

        public synchronized void cancelAll() {
            for (Pair<PersistenceStructureNode, Integer> pair : id2count.values()) {
                pair.left().cancelCopyOperations();
            }
        }

        public synchronized void updateAll() {
            for (Pair<PersistenceStructureNode, Integer> pair : id2count.values()) {
                pair.left().fireUpdateOnSubNodes();
            }
        }

        public synchronized void addCopyOperation(PersistenceStructureNode target) {
            // The first chain into a target stores that node with count 1; later chains only raise
            // the count and keep the first node. For example, two parallel copies into folder X
            // leave (node, 2).
            Pair<PersistenceStructureNode, Integer> pair = id2count.get(target.get().getId());
            Integer copyCount = pair == null ? null : pair.right();
            if (copyCount == null || copyCount == 0) {
                id2count.put(target.get().getId(), Pair.of(target, 1));
            } else {
                id2count.put(target.get().getId(), Pair.of(pair.left(), copyCount + 1));
            }

        }

        public synchronized void removeCopyOperation(PersistenceStructureNode target) {
            // Removes the entry and re-adds it with one less when more than one chain was running.
            // For example, (node, 2) becomes (node, 1), and (node, 1) disappears; a target without
            // an entry is simply left out.
            Pair<PersistenceStructureNode, Integer> pair = id2count.remove(target.get().getId());
            Integer copyCount = pair == null ? null : pair.right();
            if (copyCount != null && copyCount > 1) {
                id2count.put(target.get().getId(), Pair.of(pair.left(), copyCount - 1));
            }
            // The progress timer stops only when no target anywhere has a running copy, not when
            // one target finishes.
            if (id2count.size() == 0) {
                copyProgressTimer.stop();
            }

        }
    }

    /**
     * Volatile because it is written by cleanup and read in copy callbacks and in
     * SwingWorker.done, which stop their work once it is set.
     */
    private volatile boolean cleanedUp = false;
    private final CopyTargetNodes copyTargetNodes = new CopyTargetNodes();
    
    /**
     * Replaces the cached copy target node for the given id.
     */
    void replaceCached(String id, PersistenceStructureNode newNode) { 
        // Lets callers swap in a new node object for an id already being copied into, so updateAll
        // and cancelAll reach the current node while the running copy count is preserved.
        copyTargetNodes.replaceCached(id, newNode);
    }

    public PersistenceModelNavigatorTransferHandler(
            WorkbenchManager manager, PersistenceModelNavigator navigator, JTree tree) {
        this.manager = manager;
        this.navigator = navigator;
        this.tree = tree;
        // prepareExit throws a veto while any copy is tracked, passing the message to the
        // workbench. exit cancels the copy operations on every tracked target and then waits three
        // seconds for them to wind down; an interruption just ends the wait early.
        this.exitListener = new ExitListener() {
            @Override
            public void prepareExit() throws ExitVetoException {
                if (!copyTargetNodes.isEmpty()) {
                    throw new ExitVetoException("You are currently copying some elements. Are you sure you want to proceed with exit?");
                }
            }

            @Override
            public void exit() {
                if (!copyTargetNodes.isEmpty()) {
                    copyTargetNodes.cancelAll();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        };
        // Registered for the lifetime of the handler; only cleanup removes it, so cleanup must be
        // called when the navigator goes away.
        manager.addExitListener(exitListener);
        // Each tick asks every tracked target node to update its sub-nodes, which is how copy
        // progress becomes visible in the tree.
        copyProgressTimer = new javax.swing.Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyTargetNodes.updateAll();
            }
        });
    }

    @Override
    public void cleanup() {
        manager.removeExitListener(exitListener);
        cleanedUp = true;

    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Called when another owner replaces the contents set in exportToClipboard. It uncuts and
        // forgets the captured nodes, so a cut that is never pasted does not stay marked.
        clearClipboardObjects();
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        // The drag is started with the action Swing requested. The local copy is then overridden:
        // Control/Command, or Alt on macOS, forces COPY. This only affects the cut marks and the
        // cursor mode below.
        super.exportAsDrag(comp, e, action);
        if (Platform.isControlOrCommandDown(e)) {
            action = TransferHandler.COPY;
        }
        if (Platform.isMacOSX() && e.isAltDown()) {
            action = TransferHandler.COPY;
        }
        // With a forced COPY, createClips does not mark nodes as cut, so the drop is treated as a
        // copy.
        createClips(action);
        if (action == TransferHandler.COPY) {
            navigator.setCursorCopyMode();
        } else if (action == TransferHandler.MOVE) {
            navigator.setCursorMoveMode();
        }
    }

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action)
            throws IllegalStateException {
        // The workspace name is captured now because getTransferData may run much later, when
        // another workspace could be current; it looks the workspace up again by name.
        final String wsName = manager.getWorkspaceManager().getCurrentWorkspace().getName();
        Transferable tr = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{
                    ClcDataFlavors.NavigatorFlavor,
                    ClcDataFlavors.PersistenceStructureFlavor,
                    DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return (flavor == ClcDataFlavors.NavigatorFlavor) || (flavor == ClcDataFlavors.PersistenceStructureFlavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor)
                    throws UnsupportedFlavorException {

                if (flavor == ClcDataFlavors.NavigatorFlavor) {
                    return new NavigatorInfo(manager.getWorkspaceManager().getWorkspaceByName(wsName), navigator);
                } else if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
                    // Built from the clipboard nodes as they are when the data is requested, not
                    // from the current selection, so a later selection change does not alter a
                    // pending paste.
                    List<PersistenceStructureNode> nodes = getClipBoardNodes();
                    PersistenceStructure[] structs = new PersistenceStructure[nodes.size()];
                    for (int i = 0; i < structs.length; i++) {
                        structs[i] = nodes.get(i).get();
                    }
                    return structs;
                } else if (flavor == DataFlavor.stringFlavor) {
                    // The text form joins the object URLs of the currently selected structures
                    // with ", ". Structures without a persistence model are skipped.
                    StringBuilder sb = new StringBuilder();
                    try {
                        PersistenceStructure[] currentObjects = navigator.getSelectedStructures();
                        for (int i = 0; i < currentObjects.length; i++) {
                            PersistenceStructure cur = currentObjects[i];
                            PersistenceModel persistenceModel = cur.getPersistenceModel();
                            if (persistenceModel == null) {
                                continue;
                            }
                            ClcObjectUrl url = ClcUrlFactory.getObjectUrl(cur);
                            sb.append(url.asString());
                            if (i < currentObjects.length - 1) {
                                sb.append(", ");
                            }
                        }
                    } catch (RuntimeException rte) {
                        // Runtime failures while building URLs are logged, and whatever was
                        // appended so far is returned instead of failing the paste.
                        LOGGER.error("getTransferData(): ", rte);
                    }
                    return sb.toString();
                }
                throw new UnsupportedFlavorException(flavor);
            }
        };
        // This handler becomes the clipboard owner, so lostOwnership runs when the contents are
        // replaced. createClips then records the selection that the transferable will serve.
        clip.setContents(tr, this);
        createClips(action);
    }

    private synchronized void createClips(int action) {
        // Any new export starts a plain export, so exportDone will clear the clips unless
        // moveOrCopyNodes sets the flag again.
        isExportingToNavigator = false;
        PersistenceStructureNode[] nodes = navigator.getSelectedNodes(false);
        // Old clips are uncut before the list is rebuilt, so at most one set of nodes shows cut
        // marks.
        clearClipboardObjects();
        for (int i = 0; i < nodes.length; i++) {
            PersistenceStructureNode node = nodes[i];
            // Recycle bins are never captured, and a node is skipped when any ancestor is also
            // selected. For example, selecting folder A and A/b captures only A, because b's
            // parent chain reaches A.
            if (!(node.get() instanceof RecycleBin) && !isNodeParentInArray(nodes, node.getParent())) {
                clipBoardNodes.add(node);
                // Cut marks are set only for moves started while the tree has focus.
                if ((action == TransferHandler.MOVE) && navigator.isTreeInFocus()) {
                    node.setCut(true);
                }
            }
        }

        navigator.repaint();
    }

    /**
     * Walks up from node through getParent, comparing each step with the array entries by
     * identity. It returns true as soon as one matches and false when the chain reaches null.
     * Callers pass node.getParent(), so the node itself never counts as its own ancestor.
     */
    static boolean isNodeParentInArray(PersistenceStructureNode[] nodeArray,
            PersistenceStructureNode node) {
        if (node == null) {
            return false;
        }
        for (int i = 0; i < nodeArray.length; i++) {
            PersistenceStructureNode persistenceStructureNode = nodeArray[i];
            if (persistenceStructureNode == node) {
                return true;
            }
        }
        PersistenceStructureNode parent = node.getParent();
        return isNodeParentInArray(nodeArray, parent);
    }

    private synchronized void clearClipboardObjects() {
        // Cut flags are reset while the list still holds the nodes; clearing first would leave
        // them marked.
        setClipboardObjectsUncut();
        clipBoardNodes.clear();
        navigator.setCursorNormalMode();
        navigator.repaint();
    }

    public synchronized void setClipboardObjectsUncut() {
        for (PersistenceStructureNode persistenceStructureNode : clipBoardNodes) {
            persistenceStructureNode.setCut(false);
        }
        navigator.repaint();
    }

    /**
     * Uncuts and forgets only the given nodes and leaves any other captured nodes in place.
     */
    public synchronized void clearClipboardObjects(List<PersistenceStructureNode> nodeList) {
        for (PersistenceStructureNode persistenceStructureNode : nodeList) {
            persistenceStructureNode.setCut(false);
            clipBoardNodes.remove(persistenceStructureNode);
        }
        navigator.repaint();
    }

    public synchronized List<PersistenceStructureNode> getClipBoardNodes() {
        // A copy is returned so callers can iterate while the clipboard list is replaced.
        return new ArrayList<>(clipBoardNodes);
    }

    private void insertObjects(PersistenceStructureNode node, PersistenceStructure[] objects, PersistenceStructure reference, boolean showBusyMessage) {
        // Nothing is inserted when the target node is a recycle bin.
        if (!(node.get() instanceof RecycleBin)) {

            // One transaction covers all objects. It is committed by the recursive overload once
            // its index reaches the end.
            final PersistenceTransaction trans = node.get().getPersistenceModel().
                    beginTransaction();

            BusyWindow bwin = null;
            Activity activity = new ProgressMeasurer();
            if (showBusyMessage) {
                // The busy window is modal and shares the progress activity that is split among
                // the inserts.
                bwin = new BusyWindow("Saving...", manager.getCurrentMainFrame(), false, activity);
                bwin.setModal(true);
            }

            // The insert chain is started before the window is shown, because setVisible on a
            // modal dialog blocks until the chain disposes it.
            insertObjects(node, objects, 0, new ArrayList<String>(), trans, reference, bwin, activity);
            if (showBusyMessage) {
                bwin.setVisible(true);
            }

        }


    }

    /**
     * Processes objects[counter] and continues through callbacks with counter + 1. Passing
     * objects.length jumps straight to the final branch, which selects the inserted ids, commits
     * the transaction and disposes the busy window. idList collects the ids of the successfully
     * inserted objects.
     */
    private void insertObjects(final PersistenceStructureNode node,
                               final PersistenceStructure[] objects,
                               final int counter,
                               final List<String> idList,
                               final PersistenceTransaction transaction,
                               final PersistenceStructure reference,
                               final BusyWindow busyWin,
                               final Activity activity) {
        if (counter < objects.length) {

            final PersistenceStructure obj = objects[counter];
            final PersistenceStructure persistenceStructure = node.get();

            // A target inside the recycle bin rejects the whole batch with a message and jumps to
            // the end.
            if (!PersistenceUtil.isRecycled(persistenceStructure)) {
                final PersistenceContainer persistenceContainer = (PersistenceContainer) persistenceStructure;

                // Busy objects are not inserted here: they get their destination and the busy
                // window is disposed later on the event thread. This branch does not call the next
                // step of the chain.
                if (obj instanceof BusyClcObject) {

                    ((BusyClcObject) obj).setDestination(persistenceContainer);

                    if (busyWin != null) {
                        SwingUtilities.invokeLater(() -> busyWin.dispose());
                    }
                } else {
                    // Each object is inserted before reference and gets 1 / n of the progress. For
                    // example, with 4 objects each insert reports into a 0.25 child activity.
                    persistenceContainer.insertBefore(new PersistenceStructureResultHandlerEventThread() {
                        @Override
                        protected void handleException(PersistenceException exception) {
                            ((GuiExceptionHandler) manager.getExceptionHandlerRegister().
                                    getHandler(exception.getClass())).
                                    showOperationFailedDialog(navigator.getComponent(),
                                            exception, "Insert operation failed", "Could not insert the object "
                                            + obj.getName());
                            // OperationNotAllowedException ends the batch by jumping to the end.
                            // Any other failure skips only this object, and the rest are still
                            // tried.
                            if (exception instanceof OperationNotAllowedException) {
                                insertObjects(node, objects, objects.length, idList, transaction, reference, busyWin, activity);
                            }
                            else {
                                insertObjects(node, objects, counter + 1, idList, transaction, reference, busyWin, activity);
                            }
                        }

                        @Override
                        protected void handleResult(final PersistenceStructure res) {
                            // Strip HTML tags from the name of the inserted object.
                            String afterRemovalOfHtml = StringTools.removeHtmlTag(res.getName());
                            // The rename is done only when removing HTML changed the name, to
                            // avoid a needless rename call.
                            if (!res.getName().equals(afterRemovalOfHtml)) {
                                res.getParent().renameChild(res, afterRemovalOfHtml);
                            }

                            // The id is collected so that the inserted objects are selected once
                            // the container updates.
                            idList.add(res.getId());
                            insertObjects(node, objects, counter + 1, idList, transaction, reference, busyWin, activity);
                        }
                    }, obj, transaction, reference, activity.getChildActivity(1d / objects.length));
                }


            } else {
                ClcMessages.showInformation(navigator.getComponent(),
                        "You cannot insert in the Recycle Bin", "Insert");
                insertObjects(node, objects, objects.length, idList, transaction, reference, busyWin, activity);
            }

        } else {
            // Selection is deferred to the container's next update, because the new children may
            // not have tree nodes yet.
            setSelectionOnNextUpdate(node, idList);

            transaction.commit();
            if (busyWin != null) {
                busyWin.dispose();
            }

        }
    }

    /**
     * Moves or copies the provided nodes to the provided target.
     *
     * This is the API method to be accessed by any component that wishes to move
     * or copy a set of nodes of clipboard to a target node.
     *
     */
    void moveOrCopyNodes(final PersistenceStructureNode target, final List<? extends PersistenceModelNavigatorImportableNode> nodeList,
                         final PersistenceModelNavigatorImportableClipboardSource nav, final PersistenceStructure reference) {
        // Keeps exportDone from clearing the clipboard objects.
        isExportingToNavigator = true;
        // Skip temporary copy nodes.
        Iterator<? extends PersistenceModelNavigatorImportableNode> iterator = nodeList.iterator();
        // Removal happens on the caller's list, so the list must support Iterator.remove and is
        // changed in place.
        while (iterator.hasNext()) {
            PersistenceModelNavigatorImportableNode node = iterator.next();
            if (node instanceof CopyNode) {
                iterator.remove();
            }
        }

        // When every node was a CopyNode, nothing happens, and isExportingToNavigator stays set
        // until the next createClips.
        if (nodeList.size() > 0) {
            final Runnable doIt = new Runnable() {
                @Override
                public void run() {
                    PersistenceStructure targetPs = target.get();
                    final PersistenceTransaction trans = targetPs.getPersistenceModel().beginTransaction();
                    Activity activity = new ProgressMeasurer();
                    // The first node's cut flag sets the move or copy mode of the placeholder copy
                    // node and of the registered copy process. The recursion still decides move or
                    // copy separately for each node from its own snapshot.
                    boolean moveOperation = nodeList.size() > 0 ? nodeList.get(0).isCut() : false;
                    
                    // A temporary copy node is shown at the reference position (or with a null id
                    // when there is no reference) and the copy process is registered with the
                    // navigator. The final step of the private moveOrCopyNodes removes the
                    // placeholder with getRidOfCopyNode.
                    target.insertCopyNode(reference==null ? null : reference.getId(), trans, activity, moveOperation);
                    navigator.registerCopyProcess(targetPs.getId(), reference, trans, activity, moveOperation);
                    // Each node is snapshotted with its cut flag and usage check against the
                    // target, so later changes to cut marks or the clipboard do not affect a
                    // running transfer.
                    List<CopyNodePersistenceStructure> nodeListCopy = new ArrayList<>();
                    for (PersistenceModelNavigatorImportableNode node : nodeList) {
                        nodeListCopy.add(new CopyNodePersistenceStructure(node, targetPs));
                    }
                    moveOrCopyNodes(target, 0, nodeListCopy, new ArrayList<String>(), trans, nav, reference, activity);
                }
            };
            // A container target runs the transfer once its node is ready.
            if (target.get() instanceof PersistenceContainer) {
                target.invokeOnNodeReady(doIt);
                // Expanding the container makes it load, which is what eventually runs the
                // deferred doIt.
                navigator.expandNode(target);
            } else {
                doIt.run();
            }

        }
    }

    /**
     * Handles nodeList[nodeCounter] by moving, copying or skipping it, then continues through
     * callbacks with nodeCounter + 1. Passing nodeList.size() skips to the final branch. That
     * branch fires the copy/move post-processing off the event thread and then, on the event
     * thread, removes the copy node, selects the moved or copied ids, notifies the source
     * navigator and commits.
     */
    private void moveOrCopyNodes(final PersistenceStructureNode target, final int nodeCounter, final List<CopyNodePersistenceStructure> nodeList,
                                 final List<String> idList, final PersistenceTransaction trans,
                                 final PersistenceModelNavigatorImportableClipboardSource sourceNavigator,
                                 final PersistenceStructure reference, final Activity activity) {
        if (nodeCounter < nodeList.size()) {
            // Registered only at index 0, so each chain adds exactly one count, which the single
            // removeCopyOperation in done takes back.
            if (nodeCounter == 0) {
                    copyTargetNodes.addCopyOperation(target);
            }
            if (!copyProgressTimer.isRunning()) {
                copyProgressTimer.start();
            }

            final CopyNodePersistenceStructure psNode = nodeList.get(nodeCounter);
            // Entries whose snapshot has no structure are skipped.
            if (psNode.get() != null) {
                if (psNode.isCut()) {
                    // A move goes ahead only when the usage check passes and the node is not the
                    // reference itself, since a node cannot be moved before itself; otherwise the
                    // node is skipped silently.
                    boolean usageOK = psNode.checkUsage();     //only move if we can get node usage
                    if (usageOK && reference != psNode.get()) {
                        PersistenceContainer persistenceContainer = (PersistenceContainer) target.get();
                        // On success the moved id is recorded and the chain continues. On failure
                        // a dialog is shown; OperationNotAllowedException then ends the chain, and
                        // any other failure skips only this node.
                        persistenceContainer.moveBefore(new VoidResultHandlerEventThread() {

                            @Override
                            protected void handleResult() {
                                String id = psNode.get().getId();
                                idList.add(id);
                                moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
                            }

                            @Override
                            protected void handleException(PersistenceException exception) {
                                ((GuiExceptionHandler) manager.getExceptionHandlerRegister().
                                        getHandler(exception.getClass())).
                                        showOperationFailedDialog(navigator.getComponent(),
                                                exception, "Move operation failed", "Could not move the object "
                                                + psNode.get().getName());
                                if (exception instanceof OperationNotAllowedException) {
                                    moveOrCopyNodes(target, nodeList.size(), nodeList, idList, trans, sourceNavigator, reference, activity);
                                }
                                else {
                                    moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
                                }
                            }

                        }, psNode.get(), trans, reference);
                    } else {
                        moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
                    }
                } else {
                    // Copies into a recycle bin target are skipped silently and the chain moves
                    // on.
                    if (!(target.get() instanceof RecycleBin)) {
                        //copy
                        PersistenceContainer persistenceContainer = (PersistenceContainer) target.get();
                        persistenceContainer.insertBefore(new PersistenceStructureResultHandlerEventThread() {

                            @Override
                            protected void handleException(PersistenceException e) {
                                //continueCopying should normally be true, but not for
                                //e.g. an InterruptedException
                                boolean continueCopying = true;
                                if (e.getCause() != null && e.getCause() instanceof InterruptedException) {
                                    // do not show dialog if the copy process 
                                    // has just been interrupted by the user.
                                    continueCopying = false;
                                }
                                else {
                                    String msg = String.format("Could not copy \'%s\' to \'%s\'.", PersistenceUtil.getPath(psNode.get()), PersistenceUtil.getPath(target.get()));
                                    // When the failure has a disk or I/O explanation, it is
                                    // appended as a Reason line to the dialog text.
                                    String ioExceptionMessage = DiskSpaceTools.getIOExceptionMessage(e);
                                    if (ioExceptionMessage != null) {
                                        msg += String.format("%nReason: %s.", ioExceptionMessage);
                                    }
                                    LOGGER.error(String.format("Error copying from '%s' (%s) to '%s' (%s)",
                                            PersistenceUtil.getPath(psNode.get()), psNode.get().getPersistenceModel().getClass().getName(),
                                            PersistenceUtil.getPath(target.get()), target.get().getPersistenceModel().getClass().getName()));

                                    ((GuiExceptionHandler) manager.getExceptionHandlerRegister().
                                            getHandler(e.getClass())).
                                            showOperationFailedDialog(navigator.getComponent(),
                                                    e, "Copy operation failed", msg);
                                    if (e instanceof OperationNotAllowedException) {
                                        continueCopying = false;
                                    } 
                                }

                                if (continueCopying) {
                                    moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
                                } else {
                                    moveOrCopyNodes(target, nodeList.size(), nodeList, idList, trans, sourceNavigator, reference, activity);
                                }

                            }

                            @Override
                            protected void handleResult(final PersistenceStructure res) {
                                // If the handler was cleaned up while this copy ran, the
                                // post-processing is fired synchronously with no progress
                                // reporting and the transaction is committed right here. The chain
                                // then ends, so the remaining nodes and the done step are not
                                // reached.
                                if (cleanedUp) {
                                    try {
                                        PersistenceCopyOrMoveHandler.fireCopyOrMove((PersistenceTransactionImpl) trans, manager, NullActivity.INSTANCE);
                                    } catch (PersistenceOperationAddOnException ex) {
                                        LOGGER.warn("Problem firing copy/move", ex);
                                    }
                                    trans.commit();
                                } else {
                                    idList.add(res.getId());
                                    moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
                                }

                            }

                        }, psNode.get(), trans, reference, activity.getChildActivity((1 - FIRE_COPY_OR_MOVE_FRACTION) / nodeList.size()));

                    } else {
                        moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
                    }
                }
            } else {
                moveOrCopyNodes(target, nodeCounter + 1, nodeList, idList, trans, sourceNavigator, reference, activity);
            }
        } else {

            // Post-processing of the whole transaction runs in doInBackground with the reserved 5%
            // progress share, off the event thread; done then runs on the event thread.
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws PersistenceOperationAddOnException {
                    Activity subActivity = activity.getChildActivity(FIRE_COPY_OR_MOVE_FRACTION);
                    PersistenceCopyOrMoveHandler.fireCopyOrMove((PersistenceTransactionImpl) trans, manager, subActivity);
                    return null;
                }

                @Override
                protected void done() {
                    // After cleanup, done returns before reporting errors or running any of the
                    // cleanup steps below.
                    if (cleanedUp) {
                        return;
                    }

                    // get rethrows a background failure wrapped in ExecutionException. User-facing
                    // add-on exceptions show their own headline and details, while other causes
                    // get a generic dialog. An interrupt restores the thread's interrupt flag.
                    try {
                        get();
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        LOGGER.error("Could not fire copy/move operations: "+e.getMessage(), cause);
                        GuiExceptionHandler exceptionHandler = (GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(cause.getClass());
                        JComponent owner = navigator.getComponent();
                        if (cause instanceof PersistenceOperationAddOnUserException userException) {
                            exceptionHandler.showOperationFailedDialog(owner, userException, userException.getHeadline(), userException.getDetails());
                        } else {
                            exceptionHandler.showOperationFailedDialog(owner, (Exception) cause, "Failed to post-process copy/move operation", cause.getMessage());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // These steps run whether or not post-processing failed. Removing the copy
                    // operation may stop the progress timer, and the transaction is committed
                    // last, after the placeholder is gone and the selection is scheduled.
                    copyTargetNodes.removeCopyOperation(target);
                    navigator.getRidOfCopyNode(target.get().getId(), trans);
                    setSelectionOnNextUpdate(target, idList);
                    sourceNavigator.transferExportDone();
                    trans.commit();
                }

            };
            worker.execute();

        }
    }

    /**
     * The start value 10000 is above any index in the list. Each offered flavor is looked up with
     * equals, and the lowest index wins. The instance returned comes from prioritizedFlavors,
     * which is what makes the == comparisons in callers work. For example, offered [stringFlavor,
     * javaFileListFlavor] gives indexes 7 then 2, so the result is javaFileListFlavor. The result
     * is null when nothing matches.
     */
    private DataFlavor findBestFlavor(DataFlavor[] candidateFlavors) {
        DataFlavor candidate = null;
        int candidatePriority = 10000;

        for (int i = 0; i < candidateFlavors.length; i++) {
            DataFlavor candidateFlavor = candidateFlavors[i];
            int tmp = prioritizedFlavors.indexOf(candidateFlavor);
            if (tmp <= candidatePriority && tmp >= 0) {
                candidatePriority = tmp;
                candidate = prioritizedFlavors.get(candidatePriority);
            }
        }

        return candidate;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        // Only drops are checked here; a non-drop transfer such as a paste is always accepted.
        if (support.isDrop()) {
            DataFlavor[] flavors = support.getTransferable().getTransferDataFlavors();

            DataFlavor canditateFlavor = findBestFlavor(flavors);

            PersistenceStructureNode nodeParent = navigator.getFirstSelectedContainer(true);
            // A drop is refused when no flavor is known or the model of the target container is
            // not active.
            if (canditateFlavor == null || !(nodeParent.get().getPersistenceModel().isActive())) {
                return false;
            }

            int sourceDropActions = support.getSourceDropActions();
            // Tests whether the source permits COPY among its offered drop actions.
            boolean copySupported = ((sourceDropActions & TransferHandler.COPY) == TransferHandler.COPY);

            // Node, object and navigator drops keep the drop action the user chose, so they can
            // still be moves.
            if ((canditateFlavor == ClcDataFlavors.PersistenceStructureFlavor)
                    || (canditateFlavor == ClcDataFlavors.CLCObjectFlavor)
                    || (canditateFlavor == ClcDataFlavors.NavigatorFlavor)) {
                // drop action left unchanged
            }
            else if (DataFlavor.javaFileListFlavor.equals(canditateFlavor)) {
                // Files and editor contents can only be copied into the model, so the drop action
                // is forced to COPY when the source allows it.
                if (copySupported) {
                    support.setDropAction(TransferHandler.COPY);
                }
            } else if (canditateFlavor == ClcDataFlavors.EditorFlavor) {
                if (copySupported) {
                    support.setDropAction(TransferHandler.COPY);
                }
            } else if (canditateFlavor == UNIX_FILE_DATA_FLAVOR || canditateFlavor.equals(DataFlavor.stringFlavor)) {
            //default drop mode
            }
        }
        return true;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        Transferable t = support.getTransferable();
        if (support.isDrop()) {
            // The drop path is selected first, so that getFirstSelectedContainer below resolves to
            // the drop target rather than the old selection.
            JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
            tree.setSelectionPath(dropLocation.getPath());
        }
        navigator.focusOnPersistenceTree();
        DataFlavor[] flavors = t.getTransferDataFlavors();
        DataFlavor canditateFlavor = findBestFlavor(flavors);
        PersistenceStructureNode nodeParent = navigator.getFirstSelectedContainer(true);

        if (canditateFlavor != null && nodeParent.get().getPersistenceModel().isActive()) {
            if (canditateFlavor == ClcDataFlavors.PersistenceStructureFlavor) {
                return importPersistenceFlavor(t);
            } else if (canditateFlavor == ClcDataFlavors.CLCObjectFlavor) {
                return importClcObjectFlavor(t);
            } else if (canditateFlavor == ClcDataFlavors.NavigatorFlavor) {
                return importNavigatorFlavor(support);
            } else if (DataFlavor.javaFileListFlavor.equals(canditateFlavor)) {
                return importJFileListFlavor(t);
            } else if (canditateFlavor == ClcDataFlavors.EditorFlavor) {
                return importEditorFlavor();
            } else if (canditateFlavor == UNIX_FILE_DATA_FLAVOR) {
                if (importUnixFileDataFlavor(t)) {
                    return true;
                }
                return importStringFlavor(t, nodeParent.get());
            } else if (canditateFlavor == S3TransferHandler.S3_URL_BEANS_FLAVOR) {
                return importClcCloudFileUrls(t, nodeParent.get());
            } else if (canditateFlavor.equals(DataFlavor.stringFlavor)) {
                return importStringFlavor(t, nodeParent.get());
            }

            // A flavor that is found but has no branch here is still reported as imported.
            return true;
        }

        return false;
    }
    
    private boolean importClcCloudFileUrls(Transferable t, PersistenceStructure ps) {
        // Cloud items can only be downloaded into a container. Any failure is logged and reported
        // as not imported.
        if (ps instanceof PersistenceContainer targetFolder) {
            try {
                S3TransferHandler.S3TransferContents s3Contents = (S3TransferHandler.S3TransferContents) t.getTransferData(S3TransferHandler.S3_URL_BEANS_FLAVOR);
                OpenFileHandler.handleDownloadFileUrls(s3Contents.selectedFileItems, s3Contents.isServerContext, targetFolder);
                return true;
            } catch (Exception e) {
                LOGGER.error("ImportClcCloudFileUrls failed", e);
            }            
        }
        return false;

    }

    private boolean importNavigatorFlavor(TransferHandler.TransferSupport support) {
        Transferable t = support.getTransferable();
        try {
            Object object = t.getTransferData(ClcDataFlavors.NavigatorFlavor);
            NavigatorInfo navigatorInfo = (NavigatorInfo) object;
            Navigator sourceNav = navigatorInfo.getNavigator(manager);
            // The IllegalStateException is not caught by this method, so it reaches the caller.
            if (!(sourceNav instanceof PersistenceModelNavigatorImportableClipboardSource)) {
                throw new IllegalStateException("Trying to copy from navigator " + sourceNav + ", but it does not implement " + PersistenceModelNavigatorImportableClipboardSource.class.getSimpleName());
            }
            var nav = (PersistenceModelNavigatorImportableClipboardSource) sourceNav;
            List<? extends PersistenceModelNavigatorImportableNode> nodeList = nav.getClipboardNodes();
            PersistenceStructureNode nodeParent = navigator.getFirstSelectedContainer(true);
            PersistenceStructure ref = null;
            if (support.isDrop()) {
                JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
                TreePath dropPath = dropLocation.getPath();
                var lastNode = (PersistenceStructureNode) dropPath.getLastPathComponent();
                if (lastNode.get() instanceof PersistenceModelManager) {
                    // nothing can be dropped directly on the model manager
                    return false;
                }
                // A drop between children gives a child index: the child at that index becomes the
                // reference, so items are inserted before it. For example, a drop between the
                // second and third child gives index 2, so the reference is the third child. An
                // index of -1 or past the end makes the drop node itself the reference.
                int dropIndex = dropLocation.getChildIndex();
                if ((0 <= dropIndex) && (dropIndex < lastNode.getChildren().size())) {
                    ref = ((PersistenceStructureNode) lastNode.getChildren().get(dropIndex)).get();
                } else {
                    ref = lastNode.get();
                }
            } else {
                // For a paste, the reference is the selected node, but only when it is not the
                // container itself.
                PersistenceStructureNode selectedNode = navigator.getFirstSelectedNode(true);
                if ((selectedNode != null) && (selectedNode != nodeParent)) {
                    ref = selectedNode.get();
                }
            }
            moveOrCopyNodes(nodeParent, nodeList, nav, ref);
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            LOGGER.error("", e);
            return false;
        }
    }

    private boolean importUnixFileDataFlavor(Transferable t) {
        // Uses a separate logger category from the class's own LOGGER.
        Logger logger = ClcLogger.getLogger(ClcLogger.Core, PersistenceModelNavigatorTransferHandler.class);
        
        try {
            String data = (String)t.getTransferData(UNIX_FILE_DATA_FLAVOR);
            // A null value or a non-file URI returns false, so importData falls back to
            // importStringFlavor.
            if (data == null || !data.startsWith("file://")) {
                return false;
            }

            File[] files = fileArrayFromString(data);
            navigator.importFiles(files, null, false);
            return true;
        } catch (IOException e) {
            logger.warn("Importing of unix file data flavor gave an exception: " + e.getMessage());
        } catch (UnsupportedFlavorException e) {
            logger.warn("Importing of unix file data flavor gave an exception: " + e.getMessage());
        }
        return false;
    }

    private boolean importStringFlavor(Transferable t, PersistenceStructure ps) {
        String data = null;
        try {
            data = (String)t.getTransferData(DataFlavor.stringFlavor);
            List<FileItem> fileItems = getCloudFileItems(data);
            if ((!fileItems.isEmpty()) && (ps instanceof PersistenceContainer targetFolder)) {
                OpenFileHandler.handleDownloadFileUrls(fileItems, false, targetFolder);
            } else if (data.startsWith("file://")) {
                File[] files = fileArrayFromString(data);
                navigator.importFiles(files, null, false);
            } else {
                // Insert data as a text file
                File f = File.createTempFile(SequenceImportPlugin.CLC_PREFIX, null);
                try {
                    // FileWriter(File) writes using the platform default charset.
                    FileWriter fw = new FileWriter(f);
                    fw.write(data);
                    fw.flush();
                    fw.close();
                    File[] files = new File[]{f};
                    // Unlike the other file imports, this call passes an extra Boolean.FALSE
                    // argument.
                    navigator.importFiles(files, null, false, Boolean.FALSE);
                } finally {
                    f.deleteOnExit();
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("", e);
        }

        return false;
    }

    private static List<FileItem> getCloudFileItems(String data) {
        List<FileItem> result = new ArrayList<>();
        // Each line is checked on its own; lines that are not cloud file URLs are left out, so
        // mixed text yields only the cloud entries.
        String[] dataLines = data.split("\\r?\\n");
        for (String line : dataLines) {
            Optional<ClcCloudFileUrl> optionalCloudUrl = getCloudUrl(line);
            if (optionalCloudUrl.isPresent()) {
                ClcCloudFileUrl fileUrl = optionalCloudUrl.get();
                // Directory status is asked from the cloud provider registry; the name comes from
                // the URL.
                FileItem fi = new FileItem(fileUrl, fileUrl.getName(), CloudFileProviderRegistry.isDirectory(fileUrl),
                    0, 0, -1);
                result.add(fi);
            }                
        }
        return result;
    }
    private static Optional<ClcCloudFileUrl> getCloudUrl(String data) {
        try {
            // A line that parses as a cloud file URL is used directly. A line that is not a valid
            // URL is still accepted when its protocol is one the file transfer manager supports.
            ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(data);
            if (clcUrl instanceof ClcCloudFileUrl cfu) {
                return Optional.of(cfu);
            }
        } catch (InvalidClcUrlException e) {
            if (supportedCloudProtocol(data)) {
                return Optional.of(ClcUrlFactory.getCloudFileUrl(data));
            }
        }
        return Optional.empty();
    }

    private static boolean supportedCloudProtocol(String data) {
        int index = data.indexOf(':');
        try {
            if (index > 0) {
                String protocol = data.substring(0, index);
                FileTransferManager ftm = CloudFileTransferWorkbenchHelperFacade.getInstance().getFileTransferManager();
                return ftm.supportsProtocol(protocol);
            }
        } catch (ServiceException e) {
            // no cloud browser available, don't try to handle ClcCloudFileUrls
        }
        return false;
    }

    private static File[] fileArrayFromString(String data) throws UnsupportedEncodingException {
        
        String[] filenames = data.split("\\r?\\n");
        
        List<File> filesList = new ArrayList<>(filenames.length);
        for (String filename : filenames) {
            if (filename.startsWith("file://") && filename.length() > 7) {
                filesList.add(new File(URLDecoder.decode(filename.substring(7), "UTF-8")));
            }
        }
        return filesList.toArray(new File[filesList.size()]);
    }

    private boolean importEditorFlavor() {
        // When every object being edited has a parent and a node in this navigator, the existing
        // nodes are moved or copied. If any does not, all objects are inserted as new structures.
        ClcObject[] objs = navigator.getManager().getEditorManager().getCurrentEditor().getEditingObjects(true);
        PersistenceStructureNode nodeParent = navigator.getFirstSelectedContainer(true);
        PersistenceStructureNode selNode = navigator.getFirstSelectedNode(true);
        PersistenceStructure ref = null;
        // The reference is the selected node, but only when it differs from the target container.
        if (nodeParent != selNode) {
            ref = selNode.get();
        }

        List<PersistenceStructureNode> nodeList = CreateList.of();

        boolean allFound = true;

        for (ClcObject o : objs) {
            // The first object without a parent or a node stops the search, and the whole set
            // falls back to insertion.
            if (o.getParent() == null) {
                allFound = false;
                break;
            }
            PersistenceStructureNode node = navigator.getNode(o);
            if (node == null) {
                allFound = false;
                break;
            } else {
                nodeList.add(node);
            }
        }
        if (allFound) {
            moveOrCopyNodes(nodeParent, nodeList, navigator, ref);
        } else {
            insertObjects(nodeParent, objs, ref, true);
        }

        return true;
    }

    private boolean importJFileListFlavor(Transferable t) {
        try {
            // Get the List of all dropped files
            List<?> fList = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
            // The dropped list is converted to a File array and imported into the navigator's
            // target.
            File[] files = fList.toArray(new File[fList.size()]);
            navigator.importFiles(files, null, false);
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            LOGGER.error("", e);
        }
        return false;
    }

    private boolean importClcObjectFlavor(Transferable t) {
        try {

            Object o = t.getTransferData(ClcDataFlavors.CLCObjectFlavor);
            PersistenceStructureNode pNode = navigator.getFirstSelectedContainer(true);
            PersistenceStructureNode nodeParent = navigator.getFirstSelectedContainer(true);
            PersistenceStructureNode selNode = navigator.getFirstSelectedNode(true);
            PersistenceStructure ref = null;
            if (nodeParent != selNode) {
                ref = selNode.get();
            }
            // A "busy_object" drag spot takes its objects from BusyClips and clears it, without a
            // busy window; any other drag spot shows one.
            if ((o instanceof ClcDataFlavors.ClcObjectDragSpot)) {

                ClcDataFlavors.ClcObjectDragSpot clcObjectDragSpot = (ClcDataFlavors.ClcObjectDragSpot) o;
                ClcObject[] objs;
                boolean showBusyWin = false;
                if (clcObjectDragSpot.getType().equals("busy_object")) {
                    objs = BusyClips.getObjects();
                    BusyClips.clear();
                } else {
                    objs = clcObjectDragSpot.getObjects();
                    showBusyWin = true;
                }

                insertObjects(pNode, objs, ref, showBusyWin);

            } else if (o instanceof ClcObject[]) {
                // Plain object arrays are inserted with a busy window.
                insertObjects(pNode, (ClcObject[]) o, ref, true);
            }

            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            LOGGER.error("", e);
        }
        return false;
    }

    private boolean importPersistenceFlavor(Transferable t) {
        try {
            // Structures are inserted as new children through insertObjects. When nothing is
            // extracted, or there is no target container, nothing happens and true is still
            // returned.
            PersistenceStructure[] structs = ClcTransferDataTools.getPersistenceStructureFlavorData(t);
            PersistenceStructureNode selNode = navigator.getFirstSelectedNode(true);

            if (structs != null) {
                PersistenceStructureNode pNode = navigator.getFirstSelectedContainer(true);
                if (pNode != null) {

                    PersistenceStructure ref = null;
                    if (pNode != selNode) {
                        ref = selNode.get();
                    }

                    insertObjects(pNode, structs, ref, true);

                }
            }

            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            LOGGER.error("", e);
        }
        return false;
    }

    private void setSelectionOnNextUpdate(final PersistenceStructureNode nodeParent, final List<String> idList) {
        // With no ids there is nothing to select, so no callback is registered.
        if (!idList.isEmpty()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    PersistenceStructureNode[] nodeArray = new PersistenceStructureNode[idList.size()];
                    int cnt = 0;
                    Iterator<String> iterator = idList.iterator();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        // Ids are resolved against the container after its next update, so the new
                        // children exist as nodes. The array keeps whatever findChildNode returns
                        // for each id.
                        PersistenceStructureNode node = nodeParent.findChildNode(id);
                        nodeArray[cnt] = node;
                        cnt++;
                    }
                    try {
                        // Selection failures are only logged, since the transfer itself has
                        // already finished.
                        navigator.setSelection(nodeArray);
                    } catch (Exception e) {
                        LOGGER.error("", e);
                    }
                }
            };
            nodeParent.invokeOnNextUpdate(r);
        }
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {

        // Accepts as soon as any one of the listed flavors is offered; other flavors are left to
        // the superclass.
        for (int i = 0; i < transferFlavors.length; i++) {
            DataFlavor transferFlavor = transferFlavors[i];
            if (transferFlavor == ClcDataFlavors.EditorFlavor) {
                return true;
            } else if (transferFlavor == ClcDataFlavors.CLCObjectFlavor) {
                return true;
            } else if (transferFlavor == ClcDataFlavors.NavigatorFlavor) {
                return true;
            } else if (DataFlavor.javaFileListFlavor.equals(transferFlavor)) {
                return true;
            } else if (DataFlavor.stringFlavor.equals(transferFlavor)) {
                return true;
            } else if (transferFlavor == ClcDataFlavors.PersistenceStructureFlavor) {
                return true;
            }
        }

        return super.canImport(comp, transferFlavors);
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Every drag from the tree may be a copy or a move.
        return (COPY | MOVE);
    }

    @Override
    public Icon getVisualRepresentation(Transferable t) {
        try {
            // The drag image is the icon of the first selected item in the source navigator, which
            // is cast to PersistenceModelNavigator.
            Object o = t.getTransferData(ClcDataFlavors.NavigatorFlavor);

            if (o != null && o instanceof NavigatorInfo) {
                Navigator nav = ((NavigatorInfo) o).getNavigator(manager);
                PersistenceModelNavigator pNav = (PersistenceModelNavigator) nav;
                Icon firstSelectedIcon = pNav.getFirstSelectedIcon();
                return firstSelectedIcon;
            }
        } catch (UnsupportedFlavorException | IOException e) {
            LOGGER.error("", e);
        }

        return super.getVisualRepresentation(t);
    }

    /**
     * Transferable for drags from the tree. Its flavor list is fixed at construction from the
     * selection, while the data itself is read from the selection when requested.
     */
    private class PersistenceModelNavigatorTransferable implements Transferable {


        private DataFlavor[] supportedFlavors;
        private TrackDataFlavor trackDataFlavor;

        public PersistenceModelNavigatorTransferable() {

            boolean isSelectionOfTracksOfSameGenome = true;
            // A file list flavor is offered only when some selected structure holds a FileObject.
            boolean anyExternalFiles = Stream.of(navigator.getSelectedStructures())
                    .anyMatch(p -> (p.getObject() instanceof FileObject));

            List<DataFlavor> supportedFlavorsList = new ArrayList<>(List.of(
                    ClcDataFlavors.NavigatorFlavor,
                    ClcDataFlavors.PersistenceStructureFlavor));

            if (anyExternalFiles) {
                supportedFlavorsList.add(DataFlavor.javaFileListFlavor);
            }

            Genome genome = null;
            // Every selected object must be a track whose genome is compatible with the first
            // track's genome. The first non-track or incompatible genome ends the check.
            for (PersistenceStructure selectedStructure : navigator.getSelectedStructures()) {
                ClcObject selectedObject = selectedStructure.getObject();
                if (!(selectedObject instanceof Track<?> track)) {
                    isSelectionOfTracksOfSameGenome = false;
                    break;
                } else if (genome == null) {
                    genome = track.getGenome();
                } else if (!genome.isCompatible(track.getGenome())) {
                    isSelectionOfTracksOfSameGenome = false;
                    break;
                }
            }
            // The length check matters because an empty selection leaves the flag true without
            // ever setting a genome. When the check passes, the track flavor is put at index 0 so
            // it is listed first.
            if (isSelectionOfTracksOfSameGenome && navigator.getSelectedStructures().length > 0) {
                trackDataFlavor = new TrackDataFlavor(genome);
                supportedFlavorsList.add(0, trackDataFlavor);
            }

            supportedFlavors = supportedFlavorsList.toArray(new DataFlavor[0]);
        }


        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return supportedFlavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor supportedFlavor : supportedFlavors) {
                if (flavor.equals(supportedFlavor)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) {
            // Returns data for the current selection at call time; a flavor not matched here
            // yields null.
            if (flavor == ClcDataFlavors.NavigatorFlavor) {
                return new NavigatorInfo(manager.getWorkspaceManager().getCurrentWorkspace(), navigator);
            } else if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
                return navigator.getSelectedStructures();
            } else if (flavor.equals(trackDataFlavor)) {
                List<Track<?>> tracks = new ArrayList<>();
                for (PersistenceStructure persistenceStructure : navigator.getSelectedStructures()) {
                    ClcObject object = persistenceStructure.getObject();
                    if (object instanceof Track) {
                        tracks.add((Track<?>) object);
                    }
                }
                return tracks.toArray(new Track[0]);
            } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                List<File> files = new ArrayList<>();
                for (PersistenceStructure persistenceStructure : navigator.getSelectedStructures()) {
                    if (persistenceStructure instanceof FileObject fo) {
                        files.add(fo.getFile());
                    }
                }
                return files;
            } else {
                return null;
            }
        }
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // A new transferable is built for each drag, so its flavors follow the selection at drag
        // start.
        return new PersistenceModelNavigatorTransferable();
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        super.exportDone(source, data, action);
        // Skipped while a transfer into a navigator is under way; otherwise clearing here would
        // drop the cut marks that the target is still using.
        if (!isExportingToNavigator) {
            clearClipboardObjects();

            if (action == TransferHandler.MOVE) {
                // Refresh folders where file objects have been moved, after a short pause.
                Set<PersistenceStructureNode> fileFoldersForRefresh = new HashSet<>();
                // Parents of the selected file objects are collected so their folders can be
                // refreshed after the move.
                for (PersistenceStructureNode psn : navigator.getSelectedNodes(false)) {
                    if (psn.get() instanceof FileObject) {
                        fileFoldersForRefresh.add(psn.getParent());
                    }
                }

                if (!fileFoldersForRefresh.isEmpty()) {
                    // A background thread waits 1.5 seconds, then hands the refresh of each folder
                    // to Edt.execute. An interruption skips the refresh.
                    new Thread(() -> {
                        try {
                            Thread.sleep(1500);
                            Edt.execute(() -> {
                                for (PersistenceStructureNode fileFolder : fileFoldersForRefresh) {
                                    fileFolder.refreshSubStructure(false, true);
                                }
                            });
                        } catch (InterruptedException e1) {
                        }
                    }).start();
                }
            }

        }

    }

    // Snapshot of a node to copy or move, taken when the transfer starts.
    private static final class CopyNodePersistenceStructure {
        /**
         * Cut flag taken from the node when the snapshot is made.
         */
        private final boolean cut;
        private final PersistenceStructure node;
        /**
         * Decides whether the snapshotted node may be moved, built once by the constructor.
         */
        private Supplier<Boolean> checkUsageFunction;

        CopyNodePersistenceStructure(PersistenceModelNavigatorImportableNode node, PersistenceStructure target) {
            cut = node.isCut();
            this.node = node.get();
            if (node instanceof PersistenceStructureNode) {
                // For tree nodes the usage check runs only when the target is recycled; otherwise
                // it is true. Other importable node types always pass.
                checkUsageFunction = () -> !PersistenceUtil.isRecycled(target)
                        || ((PersistenceStructureNode) node).checkUsage();
            } else {
                checkUsageFunction = () -> true;
            }
        }

        PersistenceStructure get() {
            return node;
        }

        boolean isCut() {
            return cut;
        }

        boolean checkUsage() {
            return checkUsageFunction.get();
        }
    }

}
