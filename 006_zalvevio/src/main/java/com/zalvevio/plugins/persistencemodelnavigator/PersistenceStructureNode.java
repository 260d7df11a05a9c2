package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.PermissionContainer;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.framework.navigation.PersistenceModelNavigatorImportableNode;
import com.zalvevio.api.free.framework.navigation.TypeRestrictors;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeModelEvent;

import org.slf4j.Logger;

/**
 * A tree node in the navigator tree that wraps either models, containers or elements.
 */
class PersistenceStructureNode implements Comparable<PersistenceStructureNode>, Cleanupable, PersistenceModelNavigatorImportableNode {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PersistenceStructureNode");

    private final PersistenceStructure pStructure;
    private List<PersistenceStructureNode> children = null;
    private final PersistenceListener modelListener;
    private PersistenceStructureNode parentNode;
    PersistenceModelTreeModel treeModel;
    private boolean isCut;

    private boolean isExpanded = false;
    /**
     * The navigator in which this node is used.
     */
    private final PersistenceModelNavigator navigator;
    /**
     * Tells whether the substructure has been listed at least once by
     * PersistenceStructureNode.refreshSubStructure(). It is set to true after processing the list result.
     */
    private boolean hasFlushedChildren = false;

    /**
     * The workbench manager.
     */
    private final WorkbenchManager manager;

    /**
     * Strategies to run once the contents have been listed.
     */
    private final List<Runnable> nodeReadyStrategies = new ArrayList<>();

    /**
     * Strategies to run on the next update of the contents.
     */
    private final List<Runnable> nextUpdateStrategies = new ArrayList<>();

    private String subIdToSelectOnNextInsert = null;

    private boolean canRead = true;
    private boolean canWrite = true;

    private boolean isListing = false;

    private boolean cleanedUp = false;

    private final List<Runnable> queuedListEvents = new ArrayList<>();


    public PersistenceStructureNode(final WorkbenchManager manager, final PersistenceStructureNode parent, final PersistenceStructure pStructure,
                                    final PersistenceModelTreeModel treeModel, final PersistenceModelNavigator navigator) {
        this.setParentNode(parent);
        // keep the object holder instead of the object itself, except for FileObjects
        if (pStructure instanceof ClcObject && !(pStructure instanceof FileObject)) {
            // The node keeps the object's holder, not the object; every later use of pStructure,
            // including dirtyChanged, must accept either a ClcObjectHolder or a FileObject.
            this.pStructure = ((ClcObject) pStructure).getObjectHolder();
        } else {
            this.pStructure = pStructure;
        }
        this.navigator = navigator;
        setTreeModel(treeModel);
        this.manager = manager;

        updatePrivileges();

        modelListener = new PersistenceListener() {


            @Override
            public void contentChanged() {
                SwingUtilities.invokeLater(() -> {
                    updatePrivileges();
                    // Listener callbacks may arrive on any thread, so all tree work is moved onto
                    // the event dispatch thread before it touches children or the tree model.
                    refreshSubStructure(false, true);
                });
            }


            @Override
            public void metaDataChanged() {
                SwingUtilities.invokeLater(() -> {
                    updatePrivileges();
                    fireUpdateEvent();
                });
            }


            @Override
            public void dirtyChanged(final boolean newDirtyValue) {
                PersistenceStructure ps = PersistenceStructureNode.this.pStructure;
                ClcObjectHolder holder = null;
                if (ps instanceof ClcObjectHolder) {
                    holder = (ClcObjectHolder) ps;
                }
                if (ps instanceof ClcObject) {
                    holder = ((ClcObject) ps).getObjectHolder();
                }
                // The holder's flag is only written when it differs, so a matching value causes no
                // extra write.
                if (holder != null && holder.isDirty() != newDirtyValue) {
                    holder.setDirty(newDirtyValue);
                }
                SwingUtilities.invokeLater(() -> fireUpdateEvent());
            }


            @Override
            public void structuresInserted(PersistenceStructure[] insertedStructures, PersistenceStructure beforeStructure) {
                // No children list means this node has never been listed; nothing is tracked yet,
                // and the next listing will pick up the change anyway.
                if (children != null) {
                    SwingUtilities.invokeLater(() -> {
                        // Deferred while a listing is in progress, because updateChildren clears
                        // and rebuilds children and would otherwise wipe out or duplicate this
                        // change.
                        queueEventForListDone(() -> {
                            // Skip structures that already have a node.
                            PersistenceStructure[] newStructures
                                    = Arrays.stream(insertedStructures)
                                    .filter(insertedStructure -> findChildNode(insertedStructure.getId()) == null).toArray(PersistenceStructure[]::new);
                            // Ids already present are skipped because the listing that just
                            // finished may already contain the inserted structures.
                            insertStructures(newStructures, beforeStructure);
                            fireUpdateEvent();
                        });
                    });
                }
            }


            @Override
            public void structuresRemoved(final PersistenceStructure[] removedStructures) {
                if (children != null) {
                    SwingUtilities.invokeLater(() -> {
                        queueEventForListDone(() -> {
                            removeStructures(removedStructures);
                            fireUpdateEvent();
                        });
                    });
                }
            }
        };

        if (this.pStructure != null) {
            this.pStructure.addListener(modelListener);
        }
    }

    /**
     * Returns a map containing all PersistenceTransactions (copy operations) pointing to this node.
     * They are grouped by transaction.
     *
     * @return map of copy operations pointing to this node
     */
    private Map<PersistenceTransaction, List<PersistenceModelTreeModel.CopyInfo>> fillTmpCopyNodeList() {
        Map<PersistenceTransaction, List<PersistenceModelTreeModel.CopyInfo>> tmpTrans2NodeMap;
        List<PersistenceModelTreeModel.CopyInfo> result = treeModel.getCopyInfo(pStructure.getId());
        // Groups the copy operations by transaction. A HashMap is used, so transactions come back
        // in no fixed order.
        tmpTrans2NodeMap = result.stream().collect(Collectors.groupingBy(copyInfo -> copyInfo.trans, HashMap::new, Collectors.toCollection(ArrayList::new)));
        return tmpTrans2NodeMap;
    }

    private void insertTmpCopyNodes(
            Map<PersistenceTransaction, List<PersistenceModelTreeModel.CopyInfo>> tmpCopyNodeMap) {

        for (Iterator<PersistenceTransaction> it = tmpCopyNodeMap.keySet().iterator(); it.hasNext(); ) {
            PersistenceTransaction trans = it.next();
            List<PersistenceModelTreeModel.CopyInfo> copyNodeList = tmpCopyNodeMap.get(trans);
            for (PersistenceModelTreeModel.CopyInfo info : copyNodeList) {
                String beforeStructId = info.beforeRef;
                // Stopped copies and copies at full progress (1) get no placeholder node.
                if (!info.activity.shouldStop() && info.activity.getProgress() != 1) {
                    insertCopyNode(beforeStructId, trans, info.activity, info.moveOperation);
                }
            }
        }
    }

    /**
     * Cleans the node for use.
     */
    @Override
    public void cleanup() {
        // Cleans up the whole subtree, so no descendant keeps a listener on its structure.
        if (children != null) {
            cleanChildren();
        }

        queuedListEvents.clear();
        nodeReadyStrategies.clear();
        nextUpdateStrategies.clear();
        isExpanded = false;
        isCut = false;

        if (pStructure != null) {
            pStructure.removeListener(modelListener);
        }
        // Once this is set, refreshSubStructure returns at once and a plain listing result that
        // arrives later is dropped.
        cleanedUp = true;
    }

    /**
     * Invokes a strategy when a the node gets ready (has been populated by the server side)
     * or immidiately if it is.
     */
    void invokeOnNodeReady(Runnable strategy) {
        // Elements are never listed, so they count as ready at once. Containers wait until
        // notifyStrategies runs after their first listing, or after a failed one.
        if (!hasFlushedChildren && !(pStructure instanceof PersistenceElement)) {
            nodeReadyStrategies.add(strategy);
        } else {
            strategy.run();
        }
    }

    /**
     * Invokes a given strategy as soon as the container is found to be updated.
     */
    void invokeOnNextUpdate(Runnable strategy) {
        // Only containers get listed, so only they ever reach a next update; elements are
        // rejected.
        if (isContainer()) {
            nextUpdateStrategies.add(strategy);
        } else {
            throw new PersistenceExceptionUnchecked("This method do not comply to PersistenceElements.");
        }
    }

    void invokeSubSelectionOnNextInsert(String id) {
        boolean found = false;
        if (children != null) {
            for (PersistenceStructureNode node : children) {
                // Every matching child is selected in turn, so if ids repeat the last match stays
                // selected.
                if (node.get() != null && id.equals(node.get().getId())) {
                    navigator.setSelection(new PersistenceStructureNode[]{node});
                    found = true;
                }
            }
        }
        if (!found) {
            // Remembered until insertStructures or updateChildren creates a child with this id.
            subIdToSelectOnNextInsert = id;
        } else {
            subIdToSelectOnNextInsert = null;
        }
    }

    private boolean isContainer() {
        return pStructure != null && pStructure instanceof PersistenceContainer;
    }

    /**
     * Sets the parent node.
     */
    private void setParentNode(final PersistenceStructureNode parentNode) {
        this.parentNode = parentNode;
    }

    /**
     * Closes open editors showing objects in the container this node represents.
     */
    public boolean checkUsage() {
        return manager.getWorkspaceManager().closeEditorsWhenObjectsAreInContainer(pStructure);
    }

    /**
     * Finds a direct child node for a given id.
     * <p>
     * Given id is equal to the persistenceStructure's id.
     */
    final PersistenceStructureNode findChildNode(String id) {
        // getChildren may start a listing. The placeholder it creates has no structure and never
        // matches.
        return getChildren().stream().filter(psNode -> psNode.get() != null && psNode.get().getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Finds a node recursively for a given id.
     * <p>
     * Given id is equal to the persistenceStructure's id.
     */
    public final PersistenceStructureNode findNodeRecursively(String id) {
        if (pStructure != null) {
            if (pStructure.getId().equals(id)) {
                return this;
            } else if (children != null) {
                // Iterates over a copy, so changes to children during the search cannot break the
                // iteration.
                List<PersistenceStructureNode> childs = new ArrayList<>(children);
                for (PersistenceStructureNode node : childs) {
                    if (node != null) {
                        PersistenceStructureNode res = node.findNodeRecursively(id);
                        if (res != null) {
                            return res;
                        }
                    }
                }
                return null;
            } else {
                return null;
            }
        } else {
            // A node without a structure is the "Fetching Data..." placeholder and has nothing to
            // search.
            LOGGER.info("Waiting node");
            return null;
        }

    }

    /**
     * Returns true if this node is expanded.
     *
     * @return true if this node is expanded
     */
    public final boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Set the node if the node is marked as expanded.
     *
     * @param expanded whether or not the node is marked as expanded
     */
    final void setExpanded(final boolean expanded) {
        isExpanded = expanded;
    }

    /**
     * Returns the parent node.
     *
     * @return the parent node
     */
    public PersistenceStructureNode getParent() {
        return parentNode;
    }

    /**
     * Returns the tree model this node belongs to.
     *
     * @return the tree model
     */
    private PersistenceModelTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * @param treeModel the tree model this node belongs to
     */
    public void setTreeModel(final PersistenceModelTreeModel treeModel) {
        this.treeModel = treeModel;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCut() {
        return isCut;
    }

    /**
     * Marks this node as cut or not.
     */
    public void setCut(final boolean cut) {
        isCut = cut;
    }

    /**
     * Cancels all the copy operations into this node.
     */
    public void cancelCopyOperations() {
        List<PersistenceModelTreeModel.CopyInfo> copyOperations = getTreeModel().getCopyInfo(pStructure.getId());
        copyOperations.forEach(copyInfo -> copyInfo.activity.stopProcess());
    }

    private void updatePrivileges() {
        // no need to update model privileges if the model is closed.
        if (pStructure instanceof PersistenceModel && !((PersistenceModel) pStructure).isActive()) {
            return;
        }

        // Only permission containers are checked. Other structures keep the default true for both
        // flags.
        if (pStructure instanceof PermissionContainer) {
            try {
                ((PermissionContainer) pStructure).checkReadPermission();
                canRead = true;
            } catch (PersistenceException e) {
                // Any PersistenceException from the check counts as no permission.
                canRead = false;
            }

            try {
                ((PermissionContainer) pStructure).checkWritePermission();
                canWrite = true;
            } catch (PersistenceException e) {
                canWrite = false;
            }
        }
    }

    /**
     * Fires an update event for this node if it is in the tree.
     */
    protected void fireUpdateEvent() {
        // This asks the parent for its children, which can start a listing on the parent if it has
        // none yet.
        final int childIndexOfThis = getChildIndexOfThis();
        if (childIndexOfThis >= 0) {
            getTreeModel().notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(parentNode), new int[]{childIndexOfThis}, new Object[]{this}),
                    TreeModelEventStrategy.NODES_CHANGED);
        } else {
            // A negative index means this node is no longer in its parent's list, so the parent
            // relists its whole substructure instead.
            SwingUtilities.invokeLater(() -> {
                        PersistenceStructureNode parent = this.getParent();
                        if (parent != null) {
                            LOGGER.info("Could not update the element " + this.get().getName() + ".\n\nElement appears to be out of sync with the tree component. "
                                    + "Requesting parent to update sub structure.");
                            parent.refreshSubStructure(true, true);
                        }
                    }
            );
        }
    }

    /**
     * Removes the given persistence structures.
     */
    private void removeStructures(PersistenceStructure[] removedStructures) {
        if (children != null) {
            List<Integer> indexList = new ArrayList<>();
            List<PersistenceStructureNode> removedNodes = new ArrayList<>();
            // Tree events for removal need positions from before any removal. Live indices shift
            // as nodes are removed, so positions are taken from the snapshot. Example: in [A,B,C],
            // removing A then C gives live indices 0 and 1 but event indices 0 and 2.
            List<PersistenceStructureNode> childCopy = new ArrayList<>(children);

            for (PersistenceStructure removedStructure : removedStructures) {

                int index = getChildIndex(removedStructure, children);
                int eventIndex = getChildIndex(removedStructure, childCopy);

                // A structure with no matching child is ignored.
                if (index != -1) {
                    removedNodes.add(children.get(index));
                    children.get(index).cleanup();
                    children.remove(index);
                    indexList.add(eventIndex);
                }
            }
            int[] indices = indexList.stream().mapToInt(Integer::intValue).toArray();
            // The removal event takes indices in ascending order.
            Arrays.sort(indices);
            Object[] nodes = removedNodes.toArray();
            treeModel.notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), indices, nodes), TreeModelEventStrategy.NODES_REMOVED);
            navigator.refreshDropLocation();
        }
    }

    /**
     * Inserts the given persistence structures.
     */
    private void insertStructures(PersistenceStructure[] insertedStructures, PersistenceStructure beforeStructure) {
        if (children != null) {
            TypeRestrictor typeRestrictor = navigator.getTypeRestrictor();
            List<Integer> indexList = new ArrayList<>();
            PersistenceStructureNode nodes[] = new PersistenceStructureNode[insertedStructures.length];

            for (int i = 0; i < insertedStructures.length; i++) {
                PersistenceStructure insertedStructure = insertedStructures[i];
                // && binds tighter than ||, so this passes shown containers, any structure when
                // the restrictor is ALL, or a structure the restrictor selects.
                if (insertedStructure instanceof PersistenceContainer && typeRestrictor.showContainer((PersistenceContainer) insertedStructure)
                        || typeRestrictor == TypeRestrictors.ALL
                        || typeRestrictor.persistenceStructureSelected(insertedStructure)) {

                    // The before-position is looked up again for each insert, so several
                    // structures keep their order ahead of it. Example: inserting X and Y before B
                    // in [A,B] puts X at 1, then Y at 2, giving [A,X,Y,B].
                    int index = getChildIndex(beforeStructure, children);
                    PersistenceStructureNode newNode = new PersistenceStructureNode(manager, this, insertedStructure, treeModel, navigator);
                    //Keep the recycle bin last in the PersistenceModel:
                    //If index == -1, and the last node IS a recyclebin - insert before the recycle bin.
                    if (index == -1 && this.get() instanceof PersistenceModel && children.size() > 0) {
                        PersistenceStructureNode lastNode = children.get(children.size() - 1);
                        if (lastNode.get() instanceof RecycleBin) {
                            index = children.size() - 1;
                        }
                    }

                    if (index == -1) {
                        children.add(newNode);
                        indexList.add(children.size() - 1);
                    } else {
                        children.add(index, newNode);
                        indexList.add(index);
                    }
                    nodes[i] = newNode;
                    if (subIdToSelectOnNextInsert != null && subIdToSelectOnNextInsert.equals(insertedStructure.getId())) {
                        navigator.setSelection(new PersistenceStructureNode[]{newNode});
                        subIdToSelectOnNextInsert = null;
                    }
                }
            }
            int[] indices = indexList.stream().mapToInt(Integer::intValue).toArray();
            treeModel.notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), indices, nodes), TreeModelEventStrategy.NODES_INSERTED);
        }

        // Runs even when the node has never been listed, which also marks it as flushed.
        notifyStrategies();
    }

    /**
     * Returns the child index based on the first matching Id in the list of children.
     *
     * @return index for the matching pStructure in the child node list
     */
    private static int getChildIndex(PersistenceStructure pst, List<PersistenceStructureNode> children) {
        if (pst == null) {
            return -1;
        }
        return getChildIndex(pst.getId(), children);
    }

    /**
     * Returns the child index based on the first matching Id in the list of children.
     *
     * @return index for the matching pStructure in the child node list
     */
    private static int getChildIndex(String persistenceId, List<PersistenceStructureNode> children) {
        if (children == null || persistenceId == null) {
            return -1;
        }

        // The first child with that id wins. Children without a structure, such as placeholders
        // and copy nodes, never match.
        return IntStream.range(0, children.size())
                .filter(i -> children.get(i).get() != null && children.get(i).get().getId().equals(persistenceId))
                .findFirst().orElse(-1);
    }

    /**
     * Inserts the copy node into the tree model at the index for the
     * given persistence structure id.
     *
     * @param persistenceId         id of the structure to insert the node before
     * @param trans                 transaction representing the copy operation
     * @param activity              activity representing the copy operation
     * @param moveInvolvedThePlugin whether the operation is a move
     */
    CopyNode insertCopyNode(String persistenceId, PersistenceTransaction trans, Activity activity, boolean moveInvolvedThePlugin) {
        if (children != null) {
            // A copy node has no structure of its own; persistenceId only places it.
            CopyNode node = new CopyNode(manager, this, null, treeModel, navigator, persistenceId, trans, activity, moveInvolvedThePlugin);
            int index = -1;
            if (persistenceId != null) {
                index = getChildIndex(persistenceId, children);
            }

            //Keep the recycle bin last in the PersistenceModel:
            //If index == -1, and the last node IS a recyclebin - insert before the recycle bin.
            if (index < 0 && this.get() instanceof PersistenceModel && children.size() > 0) {
                PersistenceStructureNode lastNode = children.get(children.size() - 1);
                if (lastNode.get() instanceof RecycleBin) {
                    index = children.size() - 1;
                }
            }

            if (index < 0) {
                children.add(node);
                getTreeModel().notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), new int[]{getChildren().size() - 1}, new Object[]{node}), TreeModelEventStrategy.NODES_INSERTED);
            } else {
                children.add(index, node);
                getTreeModel().notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), new int[]{index}, new Object[]{node}), TreeModelEventStrategy.NODES_INSERTED);
            }

            return node;
        }

        // Without a children list there is no place to show the copy, so null is returned.
        return null;
    }

    DeleteProgressNode substituteDeleteProgressNode(final PersistenceStructureNode nodeToBeDeleted, boolean expandedBefore) {
        DeleteProgressNode newDeleteProgressNode = new DeleteProgressNode(manager, this, treeModel, navigator, nodeToBeDeleted, expandedBefore);
        substituteNode(nodeToBeDeleted, newDeleteProgressNode);
        return newDeleteProgressNode;
    }

    public BeingEmptiedRecycleBinNode prepareEmptyRecycleBin(PersistenceStructureNode recycleBinNode) {
        BeingEmptiedRecycleBinNode newNode = new BeingEmptiedRecycleBinNode(manager, navigator, recycleBinNode);
        substituteNode(recycleBinNode, newNode);
        return newNode;
    }

    public void restoreNode(AbstractProgressBarNode node, PersistenceStructureNode orgNode) {
        substituteNode(node, orgNode);
        // Cleaned up only after it has left the tree, so the restored node takes its place first.
        node.cleanup();
    }

    /**
     * Swaps a node in place at the same index and reparents both nodes. The tree gets a removal
     * and then an insertion at that index.
     */
    private void substituteNode(PersistenceStructureNode oldNode, PersistenceStructureNode newNode) {
        int index = children.indexOf(oldNode);
        // A node that is not a direct child is only logged; nothing changes.
        if (index == -1) {
            LOGGER.warn("substituteNode(): Node to be substituted not found: " + oldNode);
        } else {
            newNode.setParentNode(this);
            oldNode.setParentNode(null);
            children.set(index, newNode);
            // Must run on the event dispatch thread, as the tree model events require.
            Edt.assertOn();
            getTreeModel().notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), new int[]{index}, new Object[]{oldNode}), TreeModelEventStrategy.NODES_REMOVED);
            getTreeModel().notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), new int[]{index}, new Object[]{newNode}), TreeModelEventStrategy.NODES_INSERTED);
        }
    }

    /**
     * Returns the index of this node in the list of it's parents children.
     */
    private int getChildIndexOfThis() {
        if (parentNode != null) {
            int i = parentNode.getChildren().indexOf(this);
            return i;
        }
        return -1;
    }

    /**
     * Notifies the strategies of change.
     */
    private void notifyStrategies() {
        // Set before the strategies run, so a strategy that calls invokeOnNodeReady runs at once
        // instead of being queued again.
        hasFlushedChildren = true;

        nodeReadyStrategies.forEach(Runnable::run);
        nodeReadyStrategies.clear();

        nextUpdateStrategies.forEach(Runnable::run);
        nextUpdateStrategies.clear();
        // The busy label is hidden 600 ms later, by a single non-repeating timer, so it stays
        // visible briefly even after a fast listing.
        Timer t = new Timer(600, (e) -> {
            navigator.getBusyLabel().setVisible(false);
        });
        t.setRepeats(false);
        t.start();
    }

    boolean isListing() {
        return isListing;
    }

    protected boolean isCleanedUp() {
        return cleanedUp;
    }

    private void setListing(boolean listing) {
        isListing = listing;
        if (!isListing) {
            // Replays the insert and remove events that arrived during the listing, in the order
            // they came, against the rebuilt children.
            queuedListEvents.forEach(Runnable::run);
            queuedListEvents.clear();
        }
    }

    private void queueEventForListDone(Runnable runnable) {
        if (!isListing()) {
            runnable.run();
        } else {
            queuedListEvents.add(runnable);
        }
    }

    /**
     * Refresh data from the model to let the tree model update.
     */
    void refreshSubStructure(final boolean createChildren, boolean setUserState) {
        if (!isContainer()) {
            return;
        }
        if (cleanedUp) {
            return;
        }
        final TypeRestrictor typeRestrictor = navigator.getTypeRestrictor();
        // The first expansion creates a single placeholder child, with no structure, which shows
        // "Fetching Data..." until the listing result replaces it.
        if (createChildren && children == null) {
            children = new ArrayList<>();
            children.add(new PersistenceStructureNode(manager, this, null, treeModel, navigator));
        }
        // With createChildren false and no children yet, nothing is listed; this node stays
        // unlisted.
        if (children != null) {

            navigator.getBusyLabel().setVisible(true);
            navigator.getBusyLabel().paintImmediately(navigator.getBusyLabel().getBounds());

            // memorize user state
            final Serializable us = navigator.getUserState();

            if (pStructure instanceof PersistenceContainer) {

                final Map<PersistenceTransaction, List<PersistenceModelTreeModel.CopyInfo>> tmpCopyNodeMap = fillTmpCopyNodeList();
                if (!canRead) {
                    // An unreadable container is not listed. Its children are rebuilt from an
                    // empty iterator, so it shows no contents.
                    updateChildren(new ArrayList<PersistenceStructure>().iterator(), typeRestrictor, setUserState, us, tmpCopyNodeMap);
                } else {
                    setListing(true);

                    // Models that show recycle bins list twice: first the ordinary contents, then
                    // the user recycle bins. Both results are merged into one iterator.
                    if (pStructure instanceof PersistenceModel && RecycleBinOptions.showRecycleBins((PersistenceModel) pStructure)) {
                        ((PersistenceContainer) pStructure).list(new IteratorResultHandlerEventThread() {

                            @Override
                            protected void handleResult(final Iterator it) {
                                if (pStructure instanceof HasUserRecycleBins) {
                                    ((HasUserRecycleBins) pStructure).listRecycleBins(new IteratorResultHandlerEventThread() {

                                        @Override
                                        protected void handleResult(final Iterator recycleBinsIt) {
                                            // Returns the ordinary contents first, then the user
                                            // recycle bins.
                                            final Iterator<PersistenceStructure> collatedIterator = new Iterator<PersistenceStructure>() {
                                                PersistenceStructure next = (PersistenceStructure) it.next();
                                                RecycleBin userRecycleBin = null;


                                                @Override
                                                public boolean hasNext() {
                                                    return next != null;
                                                }


                                                private void findNext() {
                                                    // Remembers the first recycle bin seen in the
                                                    // ordinary contents, so the same bin is not returned
                                                    // again from the user recycle bins.
                                                    if (userRecycleBin == null && next != null && next instanceof RecycleBin) {
                                                        userRecycleBin = (RecycleBin) next;
                                                    }
                                                    next = null;
                                                    if (it.hasNext()) {
                                                        next = (PersistenceStructure) it.next();
                                                    }
                                                    if (next == null && recycleBinsIt.hasNext()) {
                                                        next = (PersistenceStructure) recycleBinsIt.next();
                                                        // skip the recycle bin already listed with the ordinary contents
                                                        if (userRecycleBin != null && userRecycleBin.equals(next)) {
                                                            next = null;
                                                            if (recycleBinsIt.hasNext()) {
                                                                next = (PersistenceStructure) recycleBinsIt.next();
                                                            }
                                                        }
                                                    }
                                                }


                                                @Override
                                                public PersistenceStructure next() {
                                                    if (next == null) {
                                                        // next is null only once both sources are used up.
                                                        throw new IllegalStateException();
                                                    }
                                                    PersistenceStructure res = next;
                                                    findNext();
                                                    return res;
                                                }


                                                @Override
                                                public void remove() {
                                                    throw new UnsupportedOperationException();
                                                }
                                            };

                                            updateChildren(collatedIterator, typeRestrictor, setUserState, us, tmpCopyNodeMap);

                                            // List done.
                                            setListing(false);
                                        }


                                        @Override
                                        protected void handleException(PersistenceException e) {
                                            handleListException(e);
                                        }
                                    });
                                }
                            }


                            @Override
                            protected void handleException(PersistenceException e) {
                                handleListException(e);
                            }
                        });
                    } else {
                        ((PersistenceContainer) pStructure).list(new IteratorResultHandlerEventThread() {

                            @Override
                            protected void handleResult(final Iterator res) {
                                // A node cleaned up while its listing was running ignores the
                                // result.
                                if (!isCleanedUp()) {
                                    updateChildren(res, typeRestrictor, setUserState, us, tmpCopyNodeMap);
                                    setListing(false);
                                }
                            }


                            @Override
                            protected void handleException(PersistenceException e) {
                                handleListException(e);
                            }
                        });
                    }
                }
            }
        }
    }

    private void handleListException(PersistenceException e) {
        cleanChildren();
        // On failure the node shows no children at all.
        children.clear();
        GuiExceptionHandler handler = (GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass());
        handler.showOperationFailedDialog(navigator.getComponent(), e, "List failed",
                "Could not list content of " + pStructure.getName() + ".");
        hasFlushedChildren = true;
        // Pending strategies are dropped, not run. hasFlushedChildren stays true, so later
        // invokeOnNodeReady calls run at once.
        nodeReadyStrategies.clear();
        nextUpdateStrategies.clear();

        navigator.getBusyLabel().setVisible(false);
        notifyStrategies();

        // List done.
        setListing(false);

        getTreeModel().notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this)), TreeModelEventStrategy.NODE_STRUCTURE);
    }

    /**
     * Creates all the PersistenceStructureNode objects for iterator and adds
     * them to the current list of children.
     *
     * @param typeRestrictor restricts which structures are shown
     * @param setUserState   whether to restore the user state afterwards
     * @param userState      the user state to restore
     * @param tmpCopyNodeMap copy operations pointing to this node
     */
    private void updateChildren(final Iterator res, TypeRestrictor typeRestrictor, boolean setUserState, Serializable userState, Map<PersistenceTransaction, List<PersistenceModelTreeModel.CopyInfo>> tmpCopyNodeMap) {
        // Every listing rebuilds children from scratch. The old nodes are cleaned up first so
        // their listeners are removed.
        cleanChildren();
        children.clear();
        while (res.hasNext()) {
            PersistenceStructure newPst = (PersistenceStructure) res.next();
            // recycle bins are not shown in dialogs
            if (navigator.isDialogContext() && (newPst instanceof RecycleBin)) {
                continue;
            }
            if ((newPst instanceof PersistenceContainer && typeRestrictor.showContainer((PersistenceContainer) newPst)) || PersistenceModelNavigator.acceptedByRestrictor(typeRestrictor, newPst)) {
                PersistenceStructureNode node = new PersistenceStructureNode(manager, this, newPst, treeModel, navigator);
                // A recycle bin still being emptied is shown wrapped in its progress node.
                if (newPst instanceof RecycleBin && treeModel.isBeingEmptied(newPst.getId())) {
                    node = new BeingEmptiedRecycleBinNode(manager, navigator, node);
                }
                children.add(node);
                // The navigator's cache now points to the new node for this id, not the old one.
                navigator.replaceCachedNode(newPst.getId(), node);
            }
        }

        // Put unreadable nodes and then the recyclebins at the end of the list.
        Collections.sort(children, Comparator.comparingInt(PersistenceStructureNode::getNodeOrder));

        // The structure event comes before the copy nodes are added, so their later insert events
        // refer to the rebuilt list.
        treeModel.notifyNodesChanged(new TreeModelEvent(this, navigator.getPathForNode(this)), TreeModelEventStrategy.NODE_STRUCTURE);

        // reset user state
        if (setUserState) {
            navigator.setUserState(userState);
        }

        // Copy nodes are added after sorting, so they are placed by their before-id and the
        // recycle bin rule, not by getNodeOrder.
        insertTmpCopyNodes(tmpCopyNodeMap);

        notifyStrategies();
        if (subIdToSelectOnNextInsert != null) {
            // The nested invokeLater makes the selection run after events already queued, and
            // after the ones those queue in turn.
            SwingUtilities.invokeLater(() -> {
                SwingUtilities.invokeLater(() -> invokeSubSelectionOnNextInsert(subIdToSelectOnNextInsert));
            });
        }

        navigator.refreshDropLocation();
    }

    /**
     * Returns integer to order the persistence structures. In the navigator
     * recycle bins should be displayed as the last items.
     *
     * @param node the node to order
     * @return 0 for standard node, 2 for recycle bins, 1 for insufficient permissions
     *
     */
    private static int getNodeOrder(PersistenceStructureNode node) {
        if (node.get() instanceof RecycleBin) {
            return 2;
        }
        // canRead comes from the child's own permission check when it was created.
        if (!node.canRead) {
            return 1;
        }
        return 0;
    }

    private void cleanChildren() {
        if (children != null) {
            for (PersistenceStructureNode psNode : children) {
                psNode.cleanChildren();
                psNode.cleanup();
            }
        }
    }


    /**
     * Returns the list of children of this node.
     *
     * @return the list of children of this node
     */
    public List<PersistenceStructureNode> getChildren() {
        // Calling this on a container that was never listed creates a placeholder and starts a
        // listing. Callers may get back a list that holds only that placeholder.
        if (children == null) {
            refreshSubStructure(true, false);
        }
        return children;
    }

    /**
     * Returns true if children are null, meaning that the substructure
     * was not yet populated.
     */
    public boolean childrenAreNull() {
        return children == null;
    }

    /**
     * Returns true if this node is a placeholder, an element, or a container
     * without read permission.
     */
    public boolean isLeaf() {
        // A container without read permission is shown as a leaf, so it cannot be expanded.
        if (pStructure instanceof PersistenceContainer && !getCachedReadPermission()) {
            return true;
        }
        return pStructure == null || pStructure instanceof PersistenceElement;
    }

    /**
     * Returns the persistence structure associated with this node.
     */
    public PersistenceStructure get() {
        return pStructure;
    }

    /**
     * @return the string representation of this node.
     */
    public String toString() {
        if (pStructure == null) {
            return "Fetching Data...";
        }
        return pStructure.getName();
    }

    /**
     * Removes the copy nodes of the given transaction and clears its copy info.
     *
     * @param trans the transaction of the copy operation
     */
    void getRidOfTheCopyNode(PersistenceTransaction trans) {
        if (children != null) {
            int index = 0;
            boolean found = false;
            for (PersistenceStructureNode node : children) {
                if (node instanceof CopyNode) {
                    // Transactions are matched by identity.
                    if (((CopyNode) node).getTransaction() == trans) {
                        found = true;
                        break;
                    }
                }
                index++;
            }
            if (found) {
                children.remove(index);
                // Only the first copy node of the transaction is removed each time. The recursive
                // call below removes any others and clears their copy info.
                treeModel.notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), new int[]{index},
                        new Object[]{}), TreeModelEventStrategy.NODES_REMOVED);
                treeModel.clearCopyInfo(pStructure.getId(), trans);
                navigator.refreshDropLocation();
                getRidOfTheCopyNode(trans);
            }
        }
    }

    /**
     * Compares pStructure's ids.
     */
    public int compareTo(final PersistenceStructureNode object) {
        if (this == object) {
            return 0;
        }
        // Ordering is by structure id, so both nodes must have a structure.
        return pStructure.getId().compareTo(object.get().getId());
    }

    /**
     * Flushes the entire tree. Do not call (unless absolutely necessary).
     */
    public void flushRecursively() {
        // Children are flushed only after this node's own listing completes. A node that has never
        // been flushed just refreshes itself.
        if (hasFlushedChildren) {
            invokeOnNextUpdate(() -> {
                if (children != null) {
                    children.forEach(PersistenceStructureNode::flushRecursively);
                }
            });
        }
        refreshSubStructure(false, true);
    }

    /**
     * Fires update events on children (for their labels).
     */
    public void fireUpdateOnSubNodes() {
        if (children != null) {
            int[] allChildrenIndices = new int[children.size()];
            // Fills the indices 0 to n-1, so all current children are reported as changed.
            Arrays.setAll(allChildrenIndices, i -> i);
            treeModel.notifyNodesChanged(new TreeModelEvent(this, treeModel.getNodePath(this), allChildrenIndices, children.toArray()), TreeModelEventStrategy.NODES_CHANGED);
        }
    }

    /**
     * Updates the entire tree recursively. Do not call (unless absolutely necessary).
     */
    public void updateRecursively() {
        if (children != null) {
            fireUpdateOnSubNodes();
            children.forEach(PersistenceStructureNode::updateRecursively);
        }
    }

    /**
     * Cached check for read permission
     */
    public boolean getCachedReadPermission() {
        return canRead;
    }

    /**
     * Cached check for write permission
     */
    public boolean getCachedWritePermission() {
        return canWrite;
    }
}
