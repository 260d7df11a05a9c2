/*
 * Shows remote storage locations listed through SafeFilesApi as a lazily loaded Swing tree. Folder
 * listings, content-type lookups and folder creation run on the executor, and their results are
 * applied to the tree model on the Swing event thread. A node's listing starts when it is first
 * added to a shared set of processed nodes, and it is not listed again until a collapse, refresh
 * or reload puts a single placeholder child back and removes the node from that set. Listings that
 * come in batches end with a continuation node, which the renderer loads once it is drawn in a
 * row. Selecting by path walks the tree asynchronously, retrying with growing delays while
 * placeholders remain, and it stops once the tree's selection no longer matches what the walk last
 * set.
 */
package com.zalvevio.cloud.s3.browser;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.icon.MixedIcon;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.framework.HiDPIScalingUtil;
import com.zalvevio.api.clc.gui.process.FileItemIconHelper;
import com.zalvevio.api.free.gui.components.FileBrowser;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Registered as its own TreeWillExpandListener so that expanding a folder starts its listing and
 * expanding a file is vetoed.
 */
public class SafeFileBrowserTreeGeneric implements TreeWillExpandListener {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, SafeFileBrowserTreeGeneric.class);

    /**
     * User object of the top node; its path and item name getters throw, so path matching only
     * ever inspects the top node's children.
     */
    private final TreeLocationObject rootObject;
    private final DefaultMutableTreeNode top;
    private final JTree tree;
    private FileBrowser.SelectionMode selectionType;
    private FileFilter fileFilter;
    private final SafeFilesApi safeFilesApi;
    private final ExecutorService executorService;
    /**
     * Folder nodes and continuation nodes whose listing has been started. Set.add returning true
     * is the check that a listing is submitted only once. Entries are dropped by
     * replaceCollapsedNodeWithLoadingNode and after a continuation batch has been inserted.
     */
    private Set<TreeNode> nodesWhereInsertsAreAlreadyProcessed = new HashSet<>();
    /**
     * Selection most recently applied by the asynchronous path walk. Each step of the walk
     * compares it with the tree's current selection and stops when they differ, for example after
     * the user clicks another row. It is null when no selection has been applied, which matches
     * JTree's null for an empty selection.
     */
    private TreePath[] prevSelectDuringSetSelectedPath;

    /**
     * selectionModel is a TreeSelectionModel mode constant. The top node gets a placeholder child
     * first, so it is shown as expandable before its listing arrives.
     */
    protected SafeFileBrowserTreeGeneric(ExecutorService executorService, int selectionModel, SafeFilesApi safeFilesApi) {
        super();

        selectionType = FileBrowser.SelectionMode.FILES_ONLY;
        this.executorService = executorService;
        this.safeFilesApi = safeFilesApi;

        rootObject = new RootTreeLocationObject();

        top = new DefaultMutableTreeNode(rootObject, true);
        top.add(new LoadingChild());
        // Starts listing the top level at once, so the top-level locations appear without the user
        // expanding the root.
        insertChildren(top);

        tree = new JTree(top);
        tree.setCellRenderer(new SafeFileLocationRenderer());
        tree.getSelectionModel().setSelectionMode(selectionModel);
        tree.setRootVisible(true);
        tree.addTreeWillExpandListener(this);

        // On collapse the children are dropped and replaced by a placeholder, and the node leaves
        // the processed set, so the next expansion lists the folder again from the server.
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                replaceCollapsedNodeWithLoadingNode(event);
            }
        });
        // Registration is needed for the tooltips that the renderer sets to be shown at all.
        ToolTipManager.sharedInstance().registerComponent(tree);
    }


    /**
     * Applies only to listings inserted from now on; nodes already in the tree are not filtered
     * again. With DIRECTORIES_ONLY files are hidden, otherwise a non-null filter decides for each
     * file.
     */
    void setFileAcceptance(FileBrowser.SelectionMode selectionType, FileFilter fileFilter) {
        this.selectionType = selectionType;
        this.fileFilter = fileFilter;
    }

    /**
     * Insert all children of folder
     */
    protected void insertChildren(DefaultMutableTreeNode parent) {
        insertChildren(parent, () -> {});
    }

    /**
     * Only a node that has already been listed is reset and listed again; a node that was never
     * listed keeps its placeholder, because expanding it will load it anyway.
     */
    protected void refresh(DefaultMutableTreeNode node) {
        if (nodesWhereInsertsAreAlreadyProcessed.contains(node)) {
            replaceCollapsedNodeWithLoadingNode(node);
            insertChildren(node);
        }
    }

    /**
     * Looks up the content type only for .clc, .json and .xml items that have none yet, using a
     * cache keyed by ETag first. A null content type means "not looked up yet". An empty string
     * means a lookup is pending or produced nothing.
     */
    protected void addContentType(DefaultMutableTreeNode node) {
        TreeLocationObject userObj = (TreeLocationObject) node.getUserObject();
        if (userObj instanceof SafeFileLocationObject) {
            SafeFileLocationObject safeFileObj = (SafeFileLocationObject)userObj;
            SafeFileLocation location = safeFileObj.getSafeFileLocation();
            if (safeFileObj.getContentType() == null
                    && (location.getItemName().endsWith(".clc") || location.getItemName().endsWith(".json") || location.getItemName().endsWith(".xml"))) {
                String cachedContentType = S3ContentCache.getInstance().getContentType(location.getETag());
                if (cachedContentType != null) {
                    safeFileObj.setContentType(cachedContentType);
                } else {
                    // Setting the empty string before submitting means later calls see a non-null
                    // value, so one object never gets a second metadata request, even after the
                    // lookup fails.
                    safeFileObj.setContentType("");
                    executorService.submit(() -> {
                        try {
                            Map<String, String> metadata = safeFilesApi.getMetadata(location).getMetadata();
                            String contentType = metadata.get("Content-Type");
                            // The result is passed to the cache even when the metadata has no
                            // Content-Type entry.
                            S3ContentCache.getInstance().addContentType(location.getETag(), contentType);
                            if (contentType != null) {
                                safeFileObj.setContentType(contentType);
                                // nodeChanged is called on the event thread so the renderer
                                // repaints the row with an icon chosen from the new content type.
                                SwingUtilities.invokeLater( () -> ((DefaultTreeModel) tree.getModel()).nodeChanged(node) );
                            }
                        } catch (ServiceException e1) {
                            // Ignore failures to get content type
                        }
                    });
                }
            }
        }
    }


    /**
     * Used by path selection. If the folder was already listed but some expected paths match none
     * of its children, the folder is reset to a placeholder so insertChildren lists it again. If
     * nothing is missing, insertChildren sees the processed entry and runs onLoaded right away.
     */
    private void insertChildrenReloadFolderIfMissing(DefaultMutableTreeNode folder, Collection<String> expectedChildPaths, Runnable onLoaded) {
        if (nodesWhereInsertsAreAlreadyProcessed.contains(folder)) {
            boolean allChildrenAreInFolder = allChildrenInFolder(folder, expectedChildPaths);
            if (!allChildrenAreInFolder) {
                replaceCollapsedNodeWithLoadingNode(folder);
            }
        }
        insertChildren(folder, onLoaded);
    }

    /**
     * A target path counts as present when it starts with some child's path, so a target lying
     * deeper inside a child folder is satisfied by that folder. Placeholder children have no
     * location object and match nothing. An empty collection returns true at once, and the loop
     * stops early once every path has been matched.
     */
    private boolean allChildrenInFolder(DefaultMutableTreeNode folder, Collection<String> pathsToTraverseForChild) {
        Enumeration<?> children = folder.children();
        Set<String> remainingPaths = new HashSet<>(pathsToTraverseForChild);
        while (children.hasMoreElements() && !remainingPaths.isEmpty()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            TreeLocationObject nodeInfo = TreeLocationObject.tryGetFromNode(child);
            if (nodeInfo != null) {
                Iterator<String> iterator = remainingPaths.iterator();
                while (iterator.hasNext()) {
                    String path = iterator.next();
                    if (path.startsWith(nodeInfo.getPath())) {
                        iterator.remove();
                    }
                }
            }
        }
        return remainingPaths.isEmpty();
    }

    /**
     * The first request for a node lists it on the executor. Later requests only run onLoaded, and
     * they do so immediately even while the first listing is still in flight. This is why the
     * selection walk retries when it finds a placeholder. On failure the node stays in the
     * processed set with no children, and onLoaded is not run.
     */
    protected void insertChildren(DefaultMutableTreeNode parent, Runnable onLoaded) {
        LOGGER.debug("Inserting childs for " + parent);
        TreeLocationObject parentFolder = (TreeLocationObject) parent.getUserObject();

        if (nodesWhereInsertsAreAlreadyProcessed.add(parent)) {
            executorService.submit(() -> {
                // Stays empty for the top node, which selects the generic wording of the error
                // message below.
                String locationName = "";
                try {
                    SafeFileLocation safeFileLocation;

                    if (parentFolder instanceof RootTreeLocationObject) {
                        safeFileLocation = null;
                    } else if (parentFolder instanceof SafeFileLocationObject) {
                        safeFileLocation = ((SafeFileLocationObject) parentFolder).getSafeFileLocation();
                        locationName = safeFileLocation.getItemName();
                    } else {
                        // Thrown inside the task, so it is caught below and reported like any
                        // other listing failure.
                        throw new UnsupportedOperationException("Unexpected parent folder: " + parentFolder);
                    }

                    // A null location asks for the top-level locations.
                    SafeFileLocations children = safeFilesApi.listSafeFilesIn(safeFileLocation);

                    // at the root, filter out the CCE system buckets (only marked in debug mode)
                    if(safeFileLocation == null) {
                        // Mutates the listing before it is handed to the event thread, so the tree
                        // never sees the filtered entries.
                        filterCceSystemBuckets(children);
                    }

                    SwingUtilities.invokeLater(() -> {
                        // Removing every child, including the placeholder, before inserting means
                        // a reload never shows duplicate entries.
                        removeAllChildren(parent);
                        insertChildren(parent, children);
                        expandAfterAddingChildren(parent);
                        onLoaded.run();
                    });

                } catch (NotAuthorizedException e) {
                    showInformation(e.getMessage(), "Permission");
                    SwingUtilities.invokeLater(() -> removeAllChildren(parent));
                    LOGGER.warn("insertChildren(): ", e);
                } catch (Exception e) {
                    // For an item named "reports" the message reads: Could not list the contents
                    // of "reports".
                    String msg = "Could not list the contents of " + (locationName.isEmpty() ? "remote files location." : "\"" + locationName + "\".");
                    showError(msg, "Remote files error", e);
                    SwingUtilities.invokeLater(() -> removeAllChildren(parent));
                    LOGGER.warn("insertChildren(): ", e);
                }
            });
        } else {
            onLoaded.run();
        }
    }

    /**
     * expandPath fires treeWillExpand again, but the node is already in the processed set, so that
     * call only runs an empty callback and starts no second listing.
     */
    private void expandAfterAddingChildren(TreeNode parent) {
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        TreePath path = new TreePath(treeModel.getPathToRoot(parent));
        tree.expandPath(path);
        tree.repaint();
    }

    /** Load the next batch of children in place of the continuation node */
    protected void continueInsertChildren(ContinueLoadingChild continueNodeToReplace) {
        continueInsertChildren(continueNodeToReplace, () -> {});
    }

    /**
     * The guard is keyed on the continuation node itself, because the renderer calls this on every
     * paint of that row. If the node has been detached in the meantime, for example by a collapse,
     * the batch is dropped and only onLoaded runs. Otherwise the batch is appended to the parent,
     * which can end with another continuation node. On errors the node stays both in the tree and
     * in the set, so later paints do not request it again, and onLoaded is not run.
     */
    protected void continueInsertChildren(ContinueLoadingChild continueNodeToReplace, Runnable onLoaded) {
        LOGGER.debug("Continue inserting childs for " + continueNodeToReplace.getParent());
    	// The parent is captured now because removing the node from the tree later clears its
    	// parent reference.
    	MutableTreeNode parent = (MutableTreeNode)continueNodeToReplace.getParent();
        if (nodesWhereInsertsAreAlreadyProcessed.add(continueNodeToReplace)) {
            executorService.submit(() -> {

                try {
                    SafeFileLocations children = safeFilesApi.listSafeFilesIn(continueNodeToReplace.getContinuationLocation());

                    SwingUtilities.invokeLater(() -> {
                        if (!tryRemoveFromParent(continueNodeToReplace)) {
                            onLoaded.run();
                            return;
                        }

                        insertChildren(parent, children);
                        expandAfterAddingChildren(parent);
                        // The entry is dropped only after the node has left the tree, so no paint
                        // in between can start a second request for it.
                        nodesWhereInsertsAreAlreadyProcessed.remove(continueNodeToReplace);

                        onLoaded.run();
                    });

                } catch (NoFilePermissionException e) {
                    showInformation(e.getMessage(), "File permission");
                    LOGGER.error("insertChildren(): ", e);
                } catch (SafeFileNotFoundException e) {
                    showInformation(e.getMessage(), "File not found");
                    LOGGER.error("insertChildren(): ", e);
                } catch (Exception e) {
                    showError("Could not list contents of server safe location", "Server error", e);
                    LOGGER.error("insertChildren(): ", e);
                }
            });
        } else {
            onLoaded.run();
        }
    }
	
    /** Get the tree component for this browser */
    public JComponent getComponent() {
    	return tree;
    }

    /** Get the paths currently selected */
    public TreePath[] getSelectionPaths() {
        return tree.getSelectionPaths();
    }    

    /**
     * Expand a child of the currNode if none-empty currNode is specified.
     * Selects the currNode if itemName does not match.
     *
     * @param currNode    currNode the parent
     * @param itemName    itemName relative to current node
     * @return the child node or null if not matching
     */
    protected DefaultMutableTreeNode expandChildByItemName(DefaultMutableTreeNode currNode, String itemName) {
    	if (currNode!=null) {
            @SuppressWarnings("rawtypes")
    		Enumeration children = currNode.children();
            while (children.hasMoreElements()) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
                if (!(child instanceof LoadingChild)) {
                    TreeLocationObject nodeInfo = (TreeLocationObject) child.getUserObject();
                    String curItemName = nodeInfo.getItemName();
                    if (curItemName.equals(itemName)) {
                        TreePath pathTo = new TreePath(child.getPath());
                        if (nodeInfo.isDirectory()) {
                            tree.expandPath(pathTo);
                        } else {
                            tree.setSelectionPath(pathTo);
                            tree.scrollPathToVisible(pathTo);
                        }
                        return child;
                    }
                }
            }
            TreePath pathTo = new TreePath(currNode.getPath());
            tree.setSelectionPath(pathTo);
            tree.scrollPathToVisible(pathTo);
    	}
    	return null;
    }
  
    /**
     * Utility for getting the node path
     * @return the selected tree path or null if none selected
     */
	public TreePath getSelectionPath() {
		return tree.getSelectionPath();
	}
    
    /** Implements TreeWillExpandListener */
	@Override
	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {
        // Directories, including the root, start loading on their first expansion. Expanding a
        // file node is refused by throwing the veto.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
        if (node == null) {
            return;
        }
    	
        TreeLocationObject nodeInfo = (TreeLocationObject) node.getUserObject();

        if (nodeInfo.isDirectory()) {
            insertChildren(node);
        } else {
            throw new ExpandVetoException(event);
        }
    }
    
	/** Implements TreeWillExpandListener */
	@Override
	public void treeWillCollapse(TreeExpansionEvent event) {
	}

	//// listeners

	/** 
	 * Add a tree selection listener to the tree
	 */
	public void addTreeSelectionListener(TreeSelectionListener tsl) {
		tree.addTreeSelectionListener(tsl);
	}

	/**
	 * Add a mouse listener to the tree
	 */
	public void addMouseListener(MouseListener ml) {
		tree.addMouseListener(ml);
	}

	public void addKeyListener(KeyListener listener) {
		tree.addKeyListener(listener);
	}

    /**
     * Create a new folder as a child of the given folder
	 */
	public void createNewFolder(DefaultMutableTreeNode selectedFolder, String newFolderName) {
		SafeFileLocationObject parent = (SafeFileLocationObject) selectedFolder.getUserObject();
		SafeFileLocation safeFileLocation = parent.getSafeFileLocation();

		CreatingFolderChild createChild = new CreatingFolderChild(newFolderName);
		insertChildFirst(selectedFolder, createChild);

		executorService.submit(() -> {
			SafeFileLocation newSafeLocation;
			try {
				newSafeLocation = safeFilesApi.createSafeFileDirectory(safeFileLocation, newFolderName);
			} catch (SafeFileAlreadyExistsException e) {
				SwingUtilities.invokeLater(() -> tryRemoveFromParent(createChild));
				showInformation(e.getMessage(), "The folder already exists");
				return;
			} catch (NotAuthorizedException e) {
				SwingUtilities.invokeLater(() -> tryRemoveFromParent(createChild));
				showInformation(e.getMessage(), "Permission");
				return;
			} catch (ServiceException | RuntimeException e) {
				SwingUtilities.invokeLater(() -> tryRemoveFromParent(createChild));
				showInformation(e.getMessage(), "Failed to create folder");
				LOGGER.error("createNewFolder(): ", e);
				return;
			}
			
			// Successfully created folder
			SwingUtilities.invokeLater(() -> {
				tryRemoveFromParent(createChild);
				
				SafeFileLocationObject newSafeFileLocationObject = new SafeFileLocationObject(newSafeLocation);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(newSafeFileLocationObject, true);
				node.add(new LoadingChild());
				insertChildFirst(selectedFolder, node);
				// The parent is already listed and now contains the new node, so the selection
				// walk finds its path without reloading the parent.
				setSelectedPath(newSafeFileLocationObject.getPath());
				expandAfterAddingChildren(selectedFolder);
			});
		});
	}

    protected void replaceCollapsedNodeWithLoadingNode(TreeExpansionEvent event) {
        replaceCollapsedNodeWithLoadingNode((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
    }
    
    /**
     * Children are removed through the model so the JTree receives removal events. Index 0 is
     * removed repeatedly until none remain. Continuation requests still in flight for removed
     * nodes are dropped later, when tryRemoveFromParent fails.
     */
    protected void replaceCollapsedNodeWithLoadingNode(DefaultMutableTreeNode collapsedNode) {
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        while (collapsedNode.getChildCount() != 0) {
            treeModel.removeNodeFromParent((MutableTreeNode) collapsedNode.getChildAt(0));
        }
        insertChild(collapsedNode, new LoadingChild());
        nodesWhereInsertsAreAlreadyProcessed.remove(collapsedNode);
    }
    
    /**
     * Each name is looked up among the current node's children. A miss returns null, which makes
     * every later step a no-op. For example, for ["a", "b"] the lookup of "b" happens in "a" right
     * after "a" is expanded.
     */
    public void setSelectedElement(List<String> elementPath) {
    	DefaultMutableTreeNode currNode = top;
    	for (String itemName:elementPath) {
    		currNode = expandChildByItemName(currNode, itemName);
    	}
    }

    public void selectByMouseEvent(MouseEvent e) {
    	TreePath tp = tree.getClosestPathForLocation(e.getX(), e.getY());
    	tree.setSelectionPath(tp);
    }
    
    /**
     * Keeps the existing selection and adds the row nearest to the mouse; nothing changes when the
     * tree has no rows.
     */
    public void addToSelectionByMouseEvent(MouseEvent e) {
        TreePath mousePath = tree.getClosestPathForLocation(e.getX(), e.getY());
        if (mousePath == null) {
            return;
        }

        List<TreePath> currentlySelectedPaths = new ArrayList<>();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths != null) {
            currentlySelectedPaths.addAll(List.of(selectionPaths));
        }
        currentlySelectedPaths.add(mousePath);

        tree.setSelectionPaths(currentlySelectedPaths.toArray(new TreePath[0]));
    }
    
    public void setSelectedPath(String path) {
    	setSelectedPaths(Collections.singleton(path));
    }

    /**
     * Paths are full path names as returned by getPath. Clearing the selection and resetting the
     * tracked selection to null lets the first staleness check pass. The walk starts only after
     * the top level has been listed.
     */
    public void setSelectedPaths(Collection<String> paths) {
        prevSelectDuringSetSelectedPath = null;
        tree.clearSelection();
        insertChildren(top, () -> setSelectedPaths(top, paths));
    }
	
    private void setSelectedPaths(DefaultMutableTreeNode rootedAt, Collection<String> paths) {
        setSelectedPaths(rootedAt, paths, 0);
    }

    /**
     * Scans the children of rootedAt with a copy of the pending paths. Exact matches are added to
     * the selection, and targets below a directory child are sent on to that folder recursively.
     * retryOnLoadingCount counts waits on placeholders and gives up at 5. Already handled paths
     * are left out of every rescan.
     */
    private void setSelectedPaths(DefaultMutableTreeNode rootedAt, Collection<String> paths, int retryOnLoadingCount) {
        if (!Arrays.equals(prevSelectDuringSetSelectedPath, tree.getSelectionPaths())) {
            return;
        }

        int maxRetryOnLoadingCount = 5;

        @SuppressWarnings("rawtypes")
        Enumeration children = rootedAt.children();
        // A copy is used so that removing handled paths never changes the caller's collection,
        // which may be shared with a pending callback.
        Collection<String> unhandledPaths = new ArrayList<>(paths);

        while (children.hasMoreElements()) {
            if (unhandledPaths.isEmpty()) {
                return;
            }

            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();

            // Still loading children, must delay and retry afterwards
            if (child instanceof LoadingChild) {
                if (maxRetryOnLoadingCount==retryOnLoadingCount) {
                    return;
                }
                // With counts 0 to 4 the waits are 100, 200, 400, 800 and 1600 ms, after which the
                // scan of this folder is abandoned.
                waitAndRetry(retryOnLoadingCount, () -> setSelectedPaths(rootedAt, paths, retryOnLoadingCount + 1));
                return;
            }

            if (child instanceof ContinueLoadingChild) {
                if (nodesWhereInsertsAreAlreadyProcessed.contains(child)) {
                    if (maxRetryOnLoadingCount==retryOnLoadingCount) {
                        return;
                    }
                    // That batch is already in flight, so continueInsertChildren only runs the
                    // callback. This means the folder is rescanned after the delay, with the retry
                    // count raised.
                    waitAndRetry(retryOnLoadingCount, () -> continueInsertChildren((ContinueLoadingChild) child,
                            () -> setSelectedPaths(rootedAt, unhandledPaths, retryOnLoadingCount + 1)));
                } else {
                    // Starts the next batch and rescans once it has been inserted, with the retry
                    // count back at 0. Scanning stops here because the batch changes the children.
                    continueInsertChildren((ContinueLoadingChild) child,
                            () -> setSelectedPaths(rootedAt, unhandledPaths));
                }
                return;
            }

            TreeLocationObject nodeInfo = TreeLocationObject.tryGetFromNode(child);
            if (nodeInfo == null) {
                continue;
            }

            // check whether the node path matches, but ignore folder matching now (we need to complete insertChildren on the folder first)
            String curPath = nodeInfo.getPath();
            Iterator<String> it = unhandledPaths.iterator();
            Collection<String> pathsToTraverseForChild = new ArrayList<>();
            while (it.hasNext()) {
                String path = it.next();
                if (path.equals(curPath)) {
                    // select perfect match immediately
                    TreePath[] currentSelectionPaths = tree.getSelectionPaths();
                    TreePath newSelectionPath = new TreePath(child.getPath());
                    final TreePath[] newSelectionPaths;
                    if (currentSelectionPaths == null || currentSelectionPaths.length == 0) {
                        newSelectionPaths = new TreePath[]{newSelectionPath};
                    } else {
                        // The new path is appended, so paths selected earlier in the same walk
                        // stay selected.
                        newSelectionPaths = Arrays.copyOf(currentSelectionPaths, currentSelectionPaths.length + 1);
                        newSelectionPaths[currentSelectionPaths.length] = newSelectionPath;
                    }

                    // Recorded before setSelectionPaths so the next staleness check sees the
                    // walk's own change as expected.
                    prevSelectDuringSetSelectedPath = newSelectionPaths;
                    tree.setSelectionPaths(newSelectionPaths);
                    tree.scrollPathToVisible(newSelectionPath);

                    it.remove();
                } else if (path.startsWith(curPath) && nodeInfo.isDirectory()) {
                    // queue for recursive folder matching (i.e. call setSelectedPaths recursively for this child)
                    pathsToTraverseForChild.add(path);
                    it.remove();
                }
            }

            // go into folder to try finding more matching paths, reload the folder to ensure that children are correct / missing
            if (pathsToTraverseForChild.size() > 0) {
                TreePath newSelectionPath = new TreePath(child.getPath());
                tree.scrollPathToVisible(newSelectionPath);
                // The folder is listed, or reloaded if a target is missing, before the recursion
                // looks at its children.
                insertChildrenReloadFolderIfMissing(child, pathsToTraverseForChild,
                        () -> setSelectedPaths(child, pathsToTraverseForChild));
            }
        }
    }

    /**
     * Sleeps for 100 * 2^retryOnLoadingCount ms on an executor thread, not the event thread, so
     * the UI stays responsive. An interrupt only cuts the wait short. The runnable then runs on
     * the event thread.
     */
    private void waitAndRetry(int retryOnLoadingCount, Runnable runnable) {
        executorService.submit(() -> {
            try {
                long toSleep = 100 * (1 << (retryOnLoadingCount));
                Thread.sleep(toSleep);
            } catch (InterruptedException e) {
                // ignore
            }
            SwingUtilities.invokeLater(runnable);
        });
    }

    /**
     * Placeholder child with a String user object, so tryGetFromNode returns null for it. It makes
     * an unlisted folder show as expandable.
     */
    private static class LoadingChild extends DefaultMutableTreeNode {
    	private static final long serialVersionUID = 3403012493638376802L;

		private LoadingChild() {
            super("Loading...");
        }
    }

    /**
     * Temporary node shown at the top of the parent while a folder is being created.
     */
    private static class CreatingFolderChild extends DefaultMutableTreeNode {
    	private static final long serialVersionUID = 1984566285645373163L;

    	private CreatingFolderChild(String folderName) {
            super(folderName + " (creating)");
        }		
	}

    /**
     * Node that is replaced by the next batch of children when it is rendered
     */
    private static class ContinueLoadingChild extends DefaultMutableTreeNode {
    	private static final long serialVersionUID = 2309608498112668450L;

    	/**
    	 * Location passed to listSafeFilesIn to fetch the next batch.
    	 */
    	private SafeFileLocation continuationLocation;

        public ContinueLoadingChild(SafeFileLocation continuationLocation) {
            super("loading...");
            this.continuationLocation = continuationLocation;
        }
        
		public SafeFileLocation getContinuationLocation() {
			return continuationLocation;
		}
    }
    
    /**
     * Removes through the model, one child at index 0 at a time, so the tree gets an event for
     * each removal.
     */
    private void removeAllChildren(DefaultMutableTreeNode parent) {
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		while (parent.getChildCount() != 0) {
			treeModel.removeNodeFromParent((MutableTreeNode) parent.getChildAt(0));
		}
	}

    /**
     * The node allows children only for directories. Directories are always shown, each with a
     * placeholder child. Files are dropped under DIRECTORIES_ONLY and otherwise pass unless a
     * filter rejects them. A content-type lookup starts only for inserted nodes. A continuation
     * node, if any, is appended after the batch.
     */
    private void insertChildren(MutableTreeNode parent, SafeFileLocations children) {
        for (SafeFileLocation childSfl : children.getSafeFileLocations()) {
            TreeLocationObject userObj = new SafeFileLocationObject(childSfl);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(userObj, childSfl.isDirectory());

            boolean isDirectory = childSfl.isDirectory();

            boolean passesFilters;
            if (isDirectory) {
                node.add(new LoadingChild());
                passesFilters = true;
            } else if (selectionType == FileBrowser.SelectionMode.DIRECTORIES_ONLY) {
                passesFilters = false;
            } else if (fileFilter == null) {
                passesFilters = true;
            } else {
                // The filter receives a java.io.File built from the remote path name.
                passesFilters = fileFilter.accept(new File(childSfl.getPathname()));
            }

            if (passesFilters) {
                addContentType(node);
                insertChild(parent, node);
            }
        }

        SafeFileLocation continuationLocation = children.getContinuationLocation();
        if (continuationLocation != null) {
            insertChild(parent, new ContinueLoadingChild(continuationLocation));
        }
    }

    /**
     * Appends at the end through the model so the JTree is notified.
     */
    private void insertChild(MutableTreeNode parent, MutableTreeNode child) {
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        treeModel.insertNodeInto(child, parent, parent.getChildCount());
    }

	/**
	 * Inserts at index 0 through the model so the JTree is notified.
	 */
	private void insertChildFirst(MutableTreeNode parent, MutableTreeNode child) {
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        treeModel.insertNodeInto(child, parent, 0);
	}

    /**
     * Returns false when the node is already detached, for example because a collapse or reload
     * cleared its parent while a request was pending.
     */
    private boolean tryRemoveFromParent(MutableTreeNode node) {
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        TreeNode parent = node.getParent();
        if (parent == null) {
            return false;
        }
        treeModel.removeNodeFromParent(node);
        return true;
    }

    /**
     * Posted to the event thread so it can be called from executor tasks.
     */
    private void showInformation(String message, String title) {
        SwingUtilities.invokeLater(() ->
                ClcMessages.showInformation(tree, message, title));
    }

    /**
     * Posted to the event thread like showInformation, and passes the exception on to the error
     * dialog.
     */
    private void showError(String message, String title, Exception e) {
        SwingUtilities.invokeLater(() -> ClcMessages.showError(tree, title, message, e, BugSubmission.CLC_URL));
    }


    /**
     * User object of every real location node. The default renderer shows toString, which here is
     * the caption.
     */
    protected static abstract class TreeLocationObject {

        public abstract String getCaption();

        public abstract String getPath();

        public abstract String getItemName();

        public abstract boolean isDirectory();

        @Override
        public String toString() {
        	return getCaption();
        }

        /** Makes this work with hashed collections */
        @Override
        public abstract int hashCode();

        /** Makes this work with hashed collections */
        @Override
        public abstract boolean equals(Object obj);

        /**
         * Returns null for placeholder nodes, whose user objects are plain strings.
         */
        public static TreeLocationObject tryGetFromNode(DefaultMutableTreeNode node) {
            Object object = node.getUserObject();
            if (object instanceof TreeLocationObject) {
                return (TreeLocationObject) object;
            }
            return null;
        }
    }

    /**
     * Unique object used for top selection without path in {@link SafeFileBrowserTreeGeneric#top}.
     */
    protected static class RootTreeLocationObject extends TreeLocationObject {
        public String getCaption() {
            return "buckets@S3";
        }

        public boolean isDirectory() {
            return true;
        }

        @Override
        public String getPath() {
            throw new UnsupportedOperationException("Did not expect this to be called for the root");
        }

        @Override
        public String getItemName() {
            throw new UnsupportedOperationException("Did not expect this to be called for the root");
        }

        @Override
        public int hashCode() {
            // All root objects are equal, so they share one hash code.
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof RootTreeLocationObject;
        }
    }

    /**
     * Equality and hashing delegate to the wrapped location.
     */
    protected static class SafeFileLocationObject extends TreeLocationObject {
        private final SafeFileLocation safeFileLocation;

        /**
         * Null until a lookup starts, empty while a lookup is pending or when it found nothing,
         * otherwise the type reported by the server.
         */
        private String contentType;

        public SafeFileLocationObject(SafeFileLocation safeFileLocation) {
            this.safeFileLocation = safeFileLocation;
            this.contentType = null;
        }

        public boolean isDirectory() {
            return safeFileLocation.isDirectory();
        }

		@Override
        public String getItemName() {
            return safeFileLocation.getItemName();
        }

		@Override
        public String getPath() {
            return safeFileLocation.getPathname();
        }

		@Override
        public String getCaption() {
            return safeFileLocation.getItemName();
        }

		@Override
        public int hashCode() {
            return safeFileLocation.hashCode();
        }

		public SafeFileLocation getSafeFileLocation() {
			return safeFileLocation;
		}

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SafeFileLocationObject) {
                SafeFileLocationObject that = (SafeFileLocationObject) obj;
                return safeFileLocation.equals(that.safeFileLocation);
            }
            return false;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }
    }

	/**
	 * One renderer instance draws every row, so the per-row state (overlay, tooltip and leaf icon)
	 * is reset at the start of each call. The icon getters below are consulted by the superclass
	 * call, which is how the overlay reaches the chosen icon.
	 */
	private class SafeFileLocationRenderer extends DefaultTreeCellRenderer {
    	private static final long serialVersionUID = -1128478072950808793L;

    	private Icon overlayIcon = null;

        private final Icon permissionNoRead = IconLoader.loadIcon("navigator/noaccess.png");
        private final Icon permissionNoWrite = IconLoader.loadIcon("navigator/haengelaas.png");

        private final Icon sfClosedIcon = new HiDPIScalingUtil.ClcIcon16HiRes("navigator/folder_closed_flat");
        private final Icon sfOpenIcon = new HiDPIScalingUtil.ClcIcon16HiRes("navigator/folder_open_flat");

        @Override
        public Icon getLeafIcon() {
            return potentialOverlay(super.getLeafIcon());
        }

        @Override
        public Icon getDefaultLeafIcon() {
            return potentialOverlay(super.getDefaultLeafIcon());
		}

        @Override
        public Icon getClosedIcon() {
            return potentialOverlay(sfClosedIcon);
        }

        @Override
		public Icon getOpenIcon() {
			return potentialOverlay(sfOpenIcon);
		}

        /**
         * Builds a new combined icon on each call while an overlay is set.
         */
        private Icon potentialOverlay(Icon foregroundIcon) {
			if (overlayIcon == null) {
				return foregroundIcon;
			} else {
				return new MixedIcon(foregroundIcon, overlayIcon);
			}
		}

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {            
            ////// lets handle icons first
            overlayIcon = null;
            setToolTipText(null);
            setLeafIcon(null);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object userObject = node.getUserObject();
            
            if (userObject instanceof TreeLocationObject) {
                if (userObject instanceof SafeFileLocationObject) {
                    SafeFileLocationObject safeLocationObject = (SafeFileLocationObject) userObject;
                    SafeFileLocation sfl = safeLocationObject.getSafeFileLocation();
                    if (sfl != null) {
                        if (!sfl.isPermissionWrite()) {
                            overlayIcon = permissionNoWrite;
                        }
                        // Checked after the write flag, so a location lacking both permissions
                        // shows the no-read overlay.
                        if (!sfl.isPermissionRead()) {
                            overlayIcon = permissionNoRead;
                        }

                        String fileName = sfl.getItemName();
                        String contentType = safeLocationObject.getContentType();
                        // An icon chosen from the content type wins. For files without one, the
                        // icon is chosen from the file name's extension.
                        Icon contentTypeIcon = FileItemIconHelper.getIconFromContentType(contentType);
                        if (contentTypeIcon != null) {
                            setLeafIcon(contentTypeIcon);
                        } else if (!sfl.isDirectory() && fileName != null) {
                            String extension = FilenameUtils.getExtension(fileName);
                            Icon localIconForType = IconUtils.file2Icon(extension);
                            if (localIconForType != null) {
                                setLeafIcon(localIconForType);
                            }
                        }

                        setToolTipText(createToolTipText(tree, node, sfl));
                    }
                }
            } else if (node instanceof ContinueLoadingChild) {
                // The guard in continueInsertChildren makes repeated paints of the same
                // continuation row start only one request.
                if (row != -1) { // only load more when the node is shown in a row
                    continueInsertChildren((ContinueLoadingChild)node);
                }
            }
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            // folder icon for folders without children
            if (leaf && node.getChildCount() == 0 && node.getAllowsChildren()) {
            	setIcon(getOpenIcon());
            }

            return this;
        }

        private String createToolTipText(JTree tree, TreeNode node, SafeFileLocation location) {
            if (isImportExportLocationRoot(tree, node)) {
                String url = location.getClcUrlParameter().getClcUrl();
                Matcher matcher = Pattern.compile("clc://[^/]+/", Pattern.CASE_INSENSITIVE).matcher(url);
                String path = matcher.find() ? matcher.replaceAll("") : url;
                return String.format("%s [%s]", location.getItemName(), path);
            } else if (location.isDirectory()) {
                return location.getItemName();
            } else {
                try {
                    String humanReadableSizeFromBytes = StringTools.humanReadableSizeFromBytes(location.getSize());
                    return location.getItemName() + " - " + humanReadableSizeFromBytes;
                } catch (Exception e) {
                    return location.getItemName();
                }
            }
        }

        /**
         * True only for nodes whose parent is the model root, that is, the top-level locations.
         */
        private boolean isImportExportLocationRoot(JTree tree, TreeNode node) {
            return node.getParent() != null &&
                    node.getParent().equals(tree.getModel().getRoot());
        }
    }

    /**
     * In debug mode, locations whose names start with the prefix are kept but renamed with a
     * "[debug] " prefix. Otherwise they are removed by replacing the listing's location list.
     */
    private static void filterCceSystemBuckets(SafeFileLocations buckets) {
        if (ApplicationContext.DEBUGMODE) {
            buckets.getSafeFileLocations().stream()
                    .filter(loc -> loc.getItemName().startsWith("cgc-system-"))
                    .forEach(loc -> loc.setItemName("[debug] " + loc.getItemName()));
        } else {
            List<SafeFileLocation> nonCceSystemLocations = buckets.getSafeFileLocations().stream()
                    .filter(loc -> !loc.getItemName().startsWith("cgc-system-"))
                    .collect(Collectors.toList());

            buckets.setSafeFileLocations(nonCceSystemLocations);
        }

    }

    int getRowCount() {
        return tree.getRowCount();
    }

    /**
     * Collapsing fires the collapse listener, which swaps the row's children for a placeholder.
     */
    void collapseRow(int row) {
        tree.collapseRow(row);
    }

    /**
     * The handler is installed on the JTree itself.
     */
    void setTransferHandler(TransferHandler handler) {
        tree.setTransferHandler(handler);
    }
}
