/*
 * Shows S3 safe file locations as a Swing tree backed by a SafeFilesApi, and turns tree selection,
 * keys and mouse events into folder, copy, delete and refresh operations against that API. Every
 * tree selection change makes the new folder, refresh and delete actions recompute their
 * enablement, and the first two cache the folder they will act on. Copying either sends cloud URLs
 * through browserApi.copy inside a busy dialog, or hands local files and persistence structures to
 * a CloudUploadProcess. Both copy paths first ask the user to confirm a single writable
 * destination folder. A static map holds the last path per browser, keyed by the value of
 * getDescription.
 */
package com.zalvevio.cloud.s3.browser;

import com.amazonaws.services.s3.AmazonS3URI;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.FolderContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.clc.base.transfer.cloud.CloudUploadProcess;
import com.zalvevio.api.clc.cloud.aws.S3ClientFactory;
import com.zalvevio.api.clc.graphics.framework.HiDPIScalingUtil;
import com.zalvevio.api.clc.gui.framework.event.KeyDispatchTools;
import com.zalvevio.api.clc.gui.process.FileItemDoubleClickHandler;
import com.zalvevio.api.clc.gui.process.FileItemMenuProvider;
import com.zalvevio.api.clc.gui.process.ProcessActionRegistry;
import com.zalvevio.api.clc.util.CombinedFileFilter;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.FileBrowser;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.SingleSourceFileSelector;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.transfer.CloudFileTransferWorkbenchHelperFacade;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.cloud.s3.browser.SafeFileBrowserTreeGeneric.RootTreeLocationObject;
import com.zalvevio.cloud.s3.browser.SafeFileBrowserTreeGeneric.SafeFileLocationObject;
import com.zalvevio.cloud.s3.browser.SafeFileBrowserTreeGeneric.TreeLocationObject;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * A file browser for safe file locations in S3.
 */
public abstract class AbstractSafeFileBrowserS3 extends JPanel implements SingleSourceFileSelector {

	/**
	 * Used only for warnings when copy, upload setup or deletion fails; those failures are logged
	 * rather than shown to the user.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, AbstractSafeFileBrowserS3.class);

	/**
	 * Passed to each CloudUploadProcess created by the upload variant of copy.
	 */
	private static final Icon ICON_UPLOAD = new HiDPIScalingUtil.ClcIcon16HiRes("cloud/cloud_up");

	private static final long serialVersionUID = 1L;

	/**
	 * Most recently selected folders globally, keyed by browser description.
	 */
	private static Map<String, String> globalCurrentPath = new HashMap<>();

	/**
	 * Returned by getDescription, so it is also the key into the shared globalCurrentPath map.
	 */
	private String name;
	/**
	 * Exposed through getDetailedDescription, which turns a blank value into null.
	 */
	private String description;
	/**
	 * Backend for every listing, copy and delete; its runtime type also sets isServerContext.
	 */
	private final SafeFilesApi browserApi;

	/**
	 * Shared by all inner actions; its selection is the only input to their enablement and
	 * targets.
	 */
	protected final SafeFileBrowserTreeGeneric tree;

	/**
	 * Notified in registration order by fireSelectionChangedEvent; a listener added twice is
	 * called twice.
	 */
	protected List<FileSelectionChangedListener> selectionListeners = new ArrayList<>();

	/**
	 * Read by canAccept and isAllowCreateFolder; changed only through setFileAcceptance.
	 */
	protected FileBrowser.SelectionMode selectionType = FileBrowser.SelectionMode.FILES_ONLY;

	protected final NewS3FolderAction newS3FolderAction;
	protected final RefreshAction refreshAction;
	protected final CollapseAllAction collapseAllAction;
	/**
	 * Taken from the workbench ActionManager rather than created here, and always added to the
	 * popup whatever their enablement.
	 */
	protected final ClcAction copyAction;
	protected final ClcAction pasteAction;
	protected final DeleteAction deleteAction;

	/**
	 * True only for file browsers belonging to a free browsing context.
	 */
	protected final boolean isFreeBrowsingContext;

	/**
	 * Forwarded to upload processes, menu providers and double-click handlers so they can tell
	 * server-backed browsing from other browsing.
	 */
	private boolean isServerContext;

	/**
	 * Creates a new safe file browser on the S3 asynchronous executor service.
	 *
	 * @param name        used as a key for the most recently used setting
	 * @param treeSelectionModel a constant from {@link javax.swing.tree.TreeSelectionModel}
	 */
	public AbstractSafeFileBrowserS3(String name, String description, SafeFilesApi browserApi,
			int treeSelectionModel, boolean isFreeBrowsingContext) {
		this.name = name;
		this.description = description;
		this.browserApi = browserApi;
		// Decided once from the API type; replacing the API later would not update it.
		this.isServerContext = browserApi instanceof SafeFilesApiServerDelegate;
		// Listing work for the tree runs on the shared S3 asynchronous executor rather than on the
		// calling thread.
		tree = new SafeFileBrowserTreeGeneric(S3ClientFactory.getS3AsyncExecutor(), treeSelectionModel, browserApi);
		tree.addMouseListener(new BrowserTreePopupListener());

		ActionManager actionManager = WorkbenchManager.getSharedInstance().getActionManager();
		this.copyAction = actionManager.getCopyAction();
		this.pasteAction = actionManager.getPasteAction();

		this.collapseAllAction = new CollapseAllAction();
		this.newS3FolderAction = new NewS3FolderAction();
		this.deleteAction = new DeleteAction();
		this.refreshAction = new RefreshAction();

		// Keeps the cached targets in sync: NewS3FolderAction and RefreshAction store the folder
		// chosen here and act on it in execute, so without this listener they would act on a stale
		// selection.
		tree.addTreeSelectionListener((e) -> {
			newS3FolderAction.updateEnablement();
			refreshAction.updateEnablement();
			deleteAction.updateEnablement();
		});

		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				super.keyPressed(keyEvent);
				// F5 calls refresh even when it is disabled; execute then does nothing because no
				// folder is cached. Delete, by contrast, fires only when enabled.
				if (keyEvent.getKeyCode() == KeyEvent.VK_F5) {
					refreshAction.actionPerformed(
							new ActionEvent(AbstractSafeFileBrowserS3.this.tree, 0, ""));
				} else if (KeyDispatchTools.isDeletePressed(keyEvent) && deleteAction.isEnabled()) {
					deleteAction.actionPerformed(
							new ActionEvent(AbstractSafeFileBrowserS3.this.tree, 0, ""));
				}
			}
		});

		this.isFreeBrowsingContext = isFreeBrowsingContext;

		// The transfer handler receives this browser, which makes the package-private copy methods
		// reachable from it.
		tree.setTransferHandler(new S3TransferHandler(this));
	}

	@Override
	public String getDescription() {
		// Returns the name, not the description field; the description is exposed through
		// getDetailedDescription.
		return name;
	}

	@Override
	public String getDetailedDescription() {
		String desc = this.description;
		// Null, empty and whitespace-only descriptions are all reported as null.
		if (StringUtils.isBlank(desc)) {
			return null;
		} else {
			return desc;
		}
	}

	protected void fireSelectionChangedEvent() {
		selectionListeners.forEach((listener) -> listener.selectionChanged());
	}

	@Override
	public void addSelectionChangedListener(FileSelectionChangedListener selectionListener) {
		selectionListeners.add(selectionListener);
	}

	@Override
	public void removeSelectionChangedListener(FileSelectionChangedListener selectionListener) {
		selectionListeners.remove(selectionListener);
	}

	public void setFileAcceptance(FileBrowser.SelectionMode selectionType, FileFilter... fileFilters) {
		// The mode is stored here for canAccept and isAllowCreateFolder, while the tree gets both
		// the mode and a single filter combined from all given filters.
		this.selectionType = selectionType;
		tree.setFileAcceptance(selectionType, CombinedFileFilter.getFileFilter(fileFilters));
	}

	/**
	 * Returns true if the selection type allows the user to select the node represented by {@code nodeInfo}. Ignores
	 * any file filter.
	 */
	protected boolean canAccept(TreeLocationObject nodeInfo) {
		// The root is never selectable. Example: with DIRECTORIES_ONLY a file node gives false and
		// a folder node gives true; any unlisted mode gives false.
		if (nodeInfo == null) {
			return false;
		} else if (nodeInfo instanceof RootTreeLocationObject) {
			return false;
		} else if (this.selectionType == FileBrowser.SelectionMode.DIRECTORIES_ONLY) {
			return nodeInfo.isDirectory();
		} else if (this.selectionType == FileBrowser.SelectionMode.FILES_ONLY) {
			return !nodeInfo.isDirectory();
		} else if (this.selectionType == FileBrowser.SelectionMode.FILES_AND_DIRECTORIES) {
			return true;
		} else {
			return false; // selection is not enabled
		}
	}

	protected TreeLocationObject getNodeInfo(DefaultMutableTreeNode node) {
		// Null-safe wrapper, so callers can pass nodes straight from the selection.
		if (node != null) {
			return TreeLocationObject.tryGetFromNode(node);
		} else {
			return null;
		}
	}

	@Override
	public boolean canView(List<ClcUrl<?>> files) {
		// Every URL must be a cloud file URL whose resource starts with "s3". The URLs are then
		// reduced to distinct bucket URLs, and each bucket must resolve through a backend listing,
		// so the cost is one remote call per bucket. An empty list passes both allMatch checks and
		// gives true.
		Predicate<ClcUrl<?>> s3Predicate =
				(url) -> url instanceof ClcCloudFileUrl && ((ClcCloudFileUrl) url).getResource().startsWith("s3");
		if (files.stream().allMatch(s3Predicate)) {
			try {
				return files.stream().map((url) -> ((ClcCloudFileUrl) url).getResource()).map((s3Url) -> getBucketUrl(s3Url)).distinct().map(ClcUrlFactory::getCloudFileUrl).allMatch((bucketClcUrl) -> tryGetTreeLocationObject(bucketClcUrl) != null);
			} catch (IllegalArgumentException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	private String getBucketUrl(String s3Url) {
		int afterBucketIndex = s3Url.indexOf("/", "s3".length() + 3); //find the slash that ends the bucket name
		if (afterBucketIndex > 0) {
			return s3Url.substring(0, afterBucketIndex + 1);
		}
		return s3Url;
	}

	/**
	 * Returns a {@link TreeLocationObject} that will be sufficient to get a file listing and maybe get general
	 * information about the location.
	 *
	 * @return the location object, or {@code null} if one not was found.
	 */
	protected TreeLocationObject tryGetTreeLocationObject(String url) {
		ClcUrl<?> clcUrl;
		try {
			// Strings that cannot be parsed, or that parse to a non-cloud URL, give null instead
			// of an exception.
			clcUrl = ClcUrlFactory.createClcUrl(url);
		} catch (InvalidClcUrlException e) {
			return null;
		}
		if (clcUrl instanceof ClcCloudFileUrl) {
			ClcCloudFileUrl cloudFileUrl = (ClcCloudFileUrl) clcUrl;
			return tryGetTreeLocationObject(cloudFileUrl);
		} else {
			return null;
		}
	}

	private TreeLocationObject tryGetTreeLocationObject(ClcCloudFileUrl cloudFileUrl) {
		SafeFileLocations sfl;
		try {
			// The location is probed by listing its contents under an empty label; the listing's
			// super location becomes the tree object. A service error or a missing super location
			// gives null.
			SafeFileLocation safeFileLocation = new SafeFileLocation();
			safeFileLocation.setClcUrlParameter(new ClcUrlParameter("", cloudFileUrl.asString()));
			sfl = browserApi.listSafeFilesIn(safeFileLocation);
		} catch (ServiceException e) {
			return null;
		}

		if (sfl != null && sfl.getSuperLocation() != null) {
			SafeFileLocation safeFileLocation = sfl.getSuperLocation();
			return new SafeFileBrowserTreeGeneric.SafeFileLocationObject(safeFileLocation);
		} else {
			return null;
		}
	}

	protected Collection<DefaultMutableTreeNode> getSelectedNodes() {
		// Each selected path contributes its last component. When the tree reports no paths, an
		// immutable empty set is returned, so callers must not add to it.
		TreePath[] selection = tree.getSelectionPaths();
		if (selection != null) {
			Collection<DefaultMutableTreeNode> result = new ArrayList<>(selection.length);
			for (int i = 0; i < selection.length; i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection[i].getLastPathComponent();
				result.add(node);
			}
			return result;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Creates a parameter bean that has the URL of the specified object and the object name as the label.
	 */
	protected ClcUrlBean createClcCloudUrl(TreeLocationObject treeLocationObject) {
		// The label is the item name and the URL is a cloud file URL built from the object's path.
		ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
		String path = treeLocationObject.getPath();
		String itemName = treeLocationObject.getItemName();
		ClcUrlBean cloudFileUrl = parameterFactory.createClcUrl(itemName, ClcUrlFactory.getCloudFileUrl(path).asString());
		return cloudFileUrl;
	}

	protected String getGlobalCurrentPath() {
		// The map is static, so all browsers with the same name share one remembered path.
		return globalCurrentPath.get(this.getDescription());
	}

	protected void setGlobalCurrentPath(String path) {
		globalCurrentPath.put(this.getDescription(), path);
	}

	boolean copy(List<ClcCloudFileUrl> urls) {
		// The destination comes from the single selected writable folder, after the user confirms.
		// Null means there was nothing to copy, no valid destination, or the user declined.
		DefaultMutableTreeNode destinationNode = askProceedWithCopy(urls, List.of(), List.of());

		if (destinationNode != null) {
			BusyDialog.showBusyMessage("Copying", WorkbenchManager.getSharedInstance().getCurrentMainFrame(), true, () -> {
				SafeFileLocation destinationFolder =
						((SafeFileLocationObject) destinationNode.getUserObject()).getSafeFileLocation();
				String destinationFolderUrl = destinationFolder.getClcUrlParameter().getClcUrl();
				// URLs are copied one by one; a failing URL is logged and the loop continues. The
				// method still returns true once the user has confirmed.
				for (ClcCloudFileUrl url : urls) {
					try {
						AmazonS3URI s3Uri = new AmazonS3URI(url.getResource());
						// A URL that names only a bucket has no key and is skipped.
						if (!Null.isEmpty(s3Uri.getKey())) {
							SafeFileLocation source = new SafeFileLocation();
							source.setClcUrlParameter(new ClcUrlParameter(url.getName(), url.asString()));

							SafeFileLocation destination = new SafeFileLocation();
							String name = url.getName();
							String destinationUrl = destinationFolderUrl + name;
							if (url.getResource().endsWith("/")) {
								destinationUrl += "/";
							}
							destination.setClcUrlParameter(new ClcUrlParameter(name, destinationUrl));

							browserApi.copy(source, destination);
						}
					} catch (ServiceException | IllegalArgumentException e) {
						LOGGER.warn("Copy failed: {}", e.getMessage());
					}
				}
			}, false);
			// Refreshes the destination so copied items appear in the tree.
			tree.refresh(destinationNode);
			return true;
		} else {
			return false;
		}
	}

	boolean copy(Collection<PersistenceStructure> structures, Collection<File> files) {
		// Uploads local files and persistence structures to the confirmed folder as a background
		// process; returns true once confirmed, even if setup fails and is only logged.
		DefaultMutableTreeNode destinationNode = askProceedWithCopy(List.of(), structures, files);

		if (destinationNode != null) {
			try {
				SafeFileLocation destinationFolder =
						((SafeFileLocationObject) destinationNode.getUserObject()).getSafeFileLocation();
				ClcCloudFileUrl destinationFolderUrl =
						(ClcCloudFileUrl) ClcUrlFactory.createClcUrl(destinationFolder.getClcUrlParameter().getClcUrl());

				WorkbenchManager manager = WorkbenchManager.getSharedInstance();
				// Only the objects inside the structures are uploaded, in the collection's
				// iteration order.
				List<ClcObject> objectsToCopy = structures.stream().map(PersistenceStructure::getObject).toList();
				CloudUploadProcess uploadProcess = new CloudUploadProcess(manager,
						CloudFileTransferWorkbenchHelperFacade.getInstance().getFileTransferManager(),
						objectsToCopy, files, destinationFolderUrl, isServerContext, ICON_UPLOAD);
				manager.getProcessManager().addProcess(uploadProcess);
				// The callback is set before start so it is in place when the process finishes,
				// and it moves the tree refresh onto the EDT.
				uploadProcess.setProcessDoneCallBack(() -> Edt.execute(() -> tree.refresh(destinationNode)));
				uploadProcess.start();
			} catch (IOException e) {
				LOGGER.warn("Unable to create temp dir: {}", e.getMessage());
			} catch (ServiceException e) {
				LOGGER.warn("Unable to get a file transfer manager: {}", e.getMessage());
			} catch (InvalidClcUrlException e) {
				LOGGER.warn("Unable to parse destination as a cloud URL: {}", e.getMessage());
			}
			return true;
		} else {
			return false;
		}
	}

	private DefaultMutableTreeNode askProceedWithCopy(List<ClcCloudFileUrl> urls,
			Collection<PersistenceStructure> structures, Collection<File> localFiles) {
		// FolderContainer structures and local directories count as folders, and everything else
		// counts as a file. Example: two cloud files and one local directory give files=2 and
		// folders=1.
		long folders = urls.stream().filter((u) -> CloudFileProviderRegistry.isDirectory(u)).count();
		folders += (long) structures.stream().filter((s) -> s instanceof FolderContainer).count();
		folders += localFiles.stream().filter((f) -> f.isDirectory()).count();
		long files = urls.stream().filter((u) -> !CloudFileProviderRegistry.isDirectory(u)).count();
		files += (long) structures.stream().filter((s) -> !(s instanceof FolderContainer)).count();
		files += localFiles.stream().filter((f) -> !f.isDirectory()).count();
		return askProceedWithCopy(files, folders);
	}

	private DefaultMutableTreeNode askProceedWithCopy(long numberOfFiles, long numberOfFolders) {
		// An empty request returns null before any dialog appears.
		if (numberOfFiles == 0 && numberOfFolders == 0) {
			return null;
		}
		DefaultMutableTreeNode destinationNode = getFolderForNewFolder();
		if (destinationNode == null) {
			return null;
		}
		// Builds "files", then " and ", then "folders", leaving out any part whose count is zero.
		String selectionDescription = "";
		if (numberOfFiles > 0) {
			selectionDescription = StringTools.getCountString(numberOfFiles, "file");
		}
		if (numberOfFolders > 0) {
			selectionDescription += (numberOfFiles > 0 ? " and " : "") + StringTools.getCountString(numberOfFolders, "folder");
		}

		WorkbenchManager manager = WorkbenchManager.getSharedInstance();
		// Only the return value 3 from the confirm dialog yields the destination; any other value
		// cancels.
		if (ClcMessages.showConfirm(manager.getCurrentMainFrame(),
				String.format("You are about to copy %s.%n%nProceed?", selectionDescription), "Copy",
				0) == 3) {
			return destinationNode;
		}
		return null;
	}

	private DefaultMutableTreeNode getFolderForNewFolder() {
		// Succeeds only when exactly one selected node is a directory that passes
		// isAllowCreateFolder; selected files are ignored. Two selected folders give null. Also
		// used to choose the copy destination.
		Collection<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
		Collection<DefaultMutableTreeNode> selectedFolders = new ArrayList<>();
		for (DefaultMutableTreeNode selectedNode : selectedNodes) {
			TreeLocationObject nodeInfo = getNodeInfo(selectedNode);
			if (nodeInfo == null || !nodeInfo.isDirectory()) {
				continue;
			}
			selectedFolders.add(selectedNode);
		}

		if (selectedFolders.size() == 1) {
			DefaultMutableTreeNode selectedFolder = selectedFolders.iterator().next();
			if (isAllowCreateFolder(selectedFolder)) {
				return selectedFolder;
			}
		}
		return null;
	}

	/**
	 * Shows a popup menu with suitable actions at the specified location.
	 *
	 * @param x coordinate
	 * @param y coordinate
	 */
	private void triggerBrowserTreePopup(int x, int y) {
		// New folder, delete and refresh appear only when enabled. In a free browsing context,
		// items from the registered providers follow, with a separator only if at least one item
		// was provided.
		JPopupMenu popupMenu = new JPopupMenu();
		if (newS3FolderAction.isEnabled()) {
			popupMenu.add(new JMenuItem(newS3FolderAction));
		}
		popupMenu.add(new JMenuItem(copyAction));
		popupMenu.add(new JMenuItem(pasteAction));
		if (deleteAction.isEnabled()) {
			popupMenu.add(new JMenuItem(deleteAction));
		}
		if (refreshAction.isEnabled()) {
			popupMenu.add(new JMenuItem(refreshAction));
		}

		if (isFreeBrowsingContext) {
			List<FileItem> selectedFileItems = getSelectedFileItems();
			List<JMenuItem> providedMenus = new ArrayList<>();
			List<FileItemMenuProvider> fileItemMenuProviders = ProcessActionRegistry.getFileItemMenuProviders();
			for (FileItemMenuProvider fileItemMenuProvider : fileItemMenuProviders) {
				List<JMenuItem> menuItems = fileItemMenuProvider.createFileMenuItemsFor(selectedFileItems, isServerContext, WorkbenchManager.getSharedInstance());
				providedMenus.addAll(menuItems);
			}
			if (!providedMenus.isEmpty()) {
				popupMenu.add(new JSeparator());
			}
			for (JMenuItem providedMenu : providedMenus) {
				popupMenu.add(providedMenu);
			}			
		}
		popupMenu.show(tree.getComponent(), x, y);
	}

	/**
	 * Only SafeFileLocationObject nodes contribute, so root and other nodes are skipped. Each URL
	 * is built from the location's pathname.
	 */
	List<ClcCloudFileUrl> getSelectedUrls() {
		List<ClcCloudFileUrl> result = new ArrayList<>();

		Collection<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
		for (DefaultMutableTreeNode selectedNode : selectedNodes) {
			TreeLocationObject nodeInfo = getNodeInfo(selectedNode);
			if (nodeInfo instanceof SafeFileLocationObject) {
				SafeFileLocationObject sflo = (SafeFileLocationObject) nodeInfo;
				result.add(ClcUrlFactory.getCloudFileUrl(sflo.getSafeFileLocation().getPathname()));
			}
		}

		return result;
	}

	@Override
	public List<FileItem> getSelectedFileItems() {
		// Items follow the order of the selection paths; nodes other than SafeFileLocationObject
		// are skipped.
		List<FileItem> selectedFileItems = new ArrayList<>();
		Collection<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
		for (DefaultMutableTreeNode selectedNode : selectedNodes) {
			TreeLocationObject nodeInfo = getNodeInfo(selectedNode);
			if (nodeInfo instanceof SafeFileLocationObject) {
				SafeFileLocationObject sflo = (SafeFileLocationObject) nodeInfo;
				FileItem fileItem = createFileItem(sflo);
				selectedFileItems.add(fileItem);
			}
		}
		return selectedFileItems;
	}

	private FileItem createFileItem(SafeFileLocationObject sflo) {
		SafeFileLocation slo = sflo.getSafeFileLocation();
		ClcCloudFileUrl cloudFileUrl = ClcUrlFactory.getCloudFileUrl(slo.getPathname());
		FileItem fileItem = new FileItem(cloudFileUrl, slo.getItemName(), 
				slo.isDirectory(), slo.getCreationTime(), slo.getLastModifiedTime(), slo.getSize());
		// The content type comes from the shared S3 content cache keyed by ETag; with no ETag it
		// is left unset.
		String eTag = slo.getETag();
		if (eTag != null) {
			fileItem.setContentType(S3ContentCache.getInstance().getContentType(eTag));
		}
		return fileItem;
	}

	/**
	 * Validates new folder name.
	 *
	 * @return an error message, or <code>null</code> if the name is valid.
	 */
	private String validateCreateNewFolderUnder(DefaultMutableTreeNode selectedFolder, String newFolderName) {
		// Rejects names that are null, empty or whitespace-only, and any name containing "/". For
		// example, "a/b" is refused because the slash would split it into two S3 key segments.
		if (StringUtils.isBlank(newFolderName)) {
			return "The folder name cannot be blank";
		}
		Collection<String> invalidStrings = Arrays.asList("/");
		for (String each : invalidStrings) {
			if (newFolderName.contains(each)) {
				return "The folder cannot contain '" + each + "'";
			}
		}

		return null;
	}

	private boolean isAllowCreateFolder(DefaultMutableTreeNode selectedFolder) {
		// Requires a TreeLocationObject that is not the root. Safe file locations also need write
		// permission; other location kinds skip that check. Outside free browsing, only
		// DIRECTORIES_ONLY mode allows folder creation.
		Object userObject = selectedFolder.getUserObject();
		if (!(userObject instanceof TreeLocationObject)) {
			return false;
		}
		TreeLocationObject treeLocationObject = (TreeLocationObject) userObject;
		if (treeLocationObject instanceof RootTreeLocationObject) {
			return false;
		}
		if (treeLocationObject instanceof SafeFileLocationObject) {
			SafeFileLocation safeFileLocation = ((SafeFileLocationObject) treeLocationObject).getSafeFileLocation();
			if (!safeFileLocation.isPermissionWrite()) {
				return false;
			}
		}
		if (isFreeBrowsingContext) {
			return true;
		} else {
			if (FileBrowser.SelectionMode.DIRECTORIES_ONLY != selectionType) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Listens for mouse events and exposes popup triggers.
	 */
	private class BrowserTreePopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// Pressed and released are both checked because Swing reports the popup trigger on
			// different events on different platforms.
			checkPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			checkPopup(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);
			// Selects the clicked node first, so the handlers see it in the selection.
			if (e.getClickCount() > 1) {
				tree.selectByMouseEvent(e);
				handleDoubleClick(e);
			}
		}

		private void checkPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// Adds the clicked node to the selection before the menu is built from the
				// selection-dependent actions.
				tree.addToSelectionByMouseEvent(e);
				triggerBrowserTreePopup(e.getX(), e.getY());
			}
		}
	}

	private void handleDoubleClick(MouseEvent e) {
		// Every registered handler gets the same selected items; outside free browsing, double
		// clicks do nothing here.
		if (isFreeBrowsingContext) {
			List<FileItem> selectedFileItems = getSelectedFileItems();
			List<FileItemDoubleClickHandler> handlers = ProcessActionRegistry.getFileItemDoubleClickHandlers();
			for (FileItemDoubleClickHandler handler : handlers) {
				handler.handleDoubleClickFor(e, selectedFileItems, isServerContext, WorkbenchManager.getSharedInstance());
			}
		}
	}

	private class NewS3FolderAction extends DefaultClcAction {
		private static final long serialVersionUID = -3176608496299153489L;
		public static final String CLASSKEY = "s3_new_folder";
		/**
		 * Set by updateEnablement and read later by execute, so it reflects the selection at the
		 * last selection event.
		 */
		private DefaultMutableTreeNode selectedFolder;

		public NewS3FolderAction() {
			super();
			init(WorkbenchManager.getSharedInstance());
			updateEnablement();
		}

		@Override
		public String getName() {
			return "New Folder";
		}

		@Override
		public String getClassKey() {
			return CLASSKEY;
		}

		@Override
		public String getToolTip() {
			return "Create New Folder";
		}

		@Override
		public ClcIcon createIcon() {
			return new DefaultClcIcon("actions/new_folder");
		}

		protected void execute(ActionEvent ae) {
			JComponent component = tree.getComponent();
			String[] defaultAnswers = new String[]{"New Folder"};
			// StringUtils.strip trims surrounding whitespace and keeps null, so cancelling the
			// dialog skips creation.
			String newFolderName = StringUtils.strip(ClcMessages.showInputDialog(component, "Name of folder:", "Create Folder", defaultAnswers));
			if (newFolderName != null) {
				// Validation and creation run in the callback handed to tree.insertChildren for
				// the cached folder; a rejected name only shows an error.
				tree.insertChildren(selectedFolder, () -> {
					String validateMessage = validateCreateNewFolderUnder(selectedFolder, newFolderName);
					if (validateMessage == null) {
						tree.createNewFolder(selectedFolder, newFolderName);
					} else {
						ClcMessages.showError(component, "Failed to create folder", validateMessage);
					}
				});
			}
		}

		public void updateEnablement() {
			selectedFolder = getFolderForNewFolder();
			setEnabled(selectedFolder != null);
		}

	}

	private class RefreshAction extends DefaultClcAction {
		private static final long serialVersionUID = -5349441020023004864L;
		public static final String CLASSKEY = "refresh";
		private DefaultMutableTreeNode selectedFolder;

		public RefreshAction() {
			super();
			init(WorkbenchManager.getSharedInstance());
			putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			updateEnablement();
		}

		@Override
		public String getName() {
			return "Update Folder";
		}

		@Override
		public String getClassKey() {
			return CLASSKEY;
		}

		@Override
		public String getToolTip() {
			return getName();
		}

		@Override
		public ClcIcon createIcon() {
			return new DefaultClcIcon("navigator/refresh");
		}

		protected void execute(ActionEvent ae) {
			// Null when no selected node is a directory, for example after F5 with only the root's
			// non-directory nodes selected.
			if (selectedFolder != null) {
				tree.refresh(selectedFolder);
			}
		}

		public void updateEnablement() {
			this.selectedFolder = null;
			// Picks the first directory in selection order; selected files never count as refresh
			// targets.
			for (DefaultMutableTreeNode selectedNode : getSelectedNodes()) {
				TreeLocationObject nodeInfo = getNodeInfo(selectedNode);
				if (nodeInfo != null && nodeInfo.isDirectory()) {
					this.selectedFolder = selectedNode;
					break;
				}
			}
			setEnabled(this.selectedFolder != null);
		}

	}

	private class DeleteAction extends DefaultClcAction {
		private static final long serialVersionUID = -5349441020023004864L;
		public static final String CLASSKEY = "delete";

		public DeleteAction() {
			super();
			init(WorkbenchManager.getSharedInstance());
			updateEnablement();
		}

		@Override
		public String getName() {
			return "Delete";
		}

		@Override
		public String getClassKey() {
			return CLASSKEY;
		}

		@Override
		public String getToolTip() {
			return null;
		}

		@Override
		public ClcIcon createIcon() {
			return new HiDPIScalingUtil.ClcIcon16HiRes("actions/delete_document_2");
		}

		protected void execute(ActionEvent ae) {
			Collection<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
			if (selectedNodes.isEmpty()) {
				return;
			}
			Set<DefaultMutableTreeNode> nodesToRefresh = new LinkedHashSet<>();
			Set<SafeFileLocation> folders = new LinkedHashSet<>();
			Set<SafeFileLocation> files = new LinkedHashSet<>();

			for (DefaultMutableTreeNode selectedNode : selectedNodes) {
				Object userObject = selectedNode.getUserObject();
				// Only SafeFileLocationObject nodes are deleted; the parent of each is collected
				// so that it can be refreshed afterwards.
				if (userObject != null && userObject instanceof SafeFileLocationObject) {
					SafeFileLocationObject location = (SafeFileLocationObject) userObject;
					if (location.isDirectory()) {
						folders.add(location.getSafeFileLocation());
					} else {
						files.add(location.getSafeFileLocation());
					}
					TreeNode parentNode = selectedNode.getParent();
					if (parentNode instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode mutableParentNode = (DefaultMutableTreeNode) parentNode;
						nodesToRefresh.add(mutableParentNode);
					}
				}
			}
			String deletionMsg = createDeletionMessage(folders, files);

			if (ClcMessages.showConfirm(manager.getCurrentMainFrame(),
					String.format("You are about to delete %s.%n%nProceed?", deletionMsg), "Delete",
					0) == 3) {
				BusyDialog.showBusyMessage("Deleting", manager.getCurrentMainFrame(), true, () -> {
					// Starts with the files, then adds folder contents and the folders themselves;
					// the LinkedHashSet keeps one copy of each location in insertion order.
					Set<SafeFileLocation> objectsToDelete = new LinkedHashSet<>(files);
					try {
						recursiveListFolders(folders, objectsToDelete);
						browserApi.delete(objectsToDelete);
					} catch (ServiceException e) {
						LOGGER.warn("Deletion failed: {}", e.getMessage());
					}
				}, false);
				// Refreshes the parents of the deleted nodes so that the removed items disappear
				// from the tree.
				refreshNodes(nodesToRefresh);
			}
		}

		/**
		 * Creates a message describing how many files and folders there are to delete.
		 */
		private static String createDeletionMessage(Set<SafeFileLocation> folders, Set<SafeFileLocation> objects) {
			String deletionMsg;
			// With both sets empty, the files branch is taken and reports zero files.
			if (!folders.isEmpty() && !objects.isEmpty()) {
				deletionMsg = String.format("%s and %s",
						StringTools.getCountString(folders.size(), "folder"),
						StringTools.getCountString(objects.size(), "file"));
			} else if (folders.isEmpty()) {
				deletionMsg = String.format("%s", StringTools.getCountString(objects.size(), "file"));
			} else {
				deletionMsg = String.format("%s", StringTools.getCountString(folders.size(), "folder"));
			}
			return deletionMsg;
		}

		/**
		 * Refreshes all nodes in {@code nodesToRefresh} that are not descendants of another node in the set.
		 */
		private void refreshNodes(Set<DefaultMutableTreeNode> nodesToRefresh) {
			// The walk starts at the parent, so a node never matches itself. Example: with /a and
			// /a/b both in the set, only /a is refreshed, because refreshing it covers /a/b.
			for (DefaultMutableTreeNode nodeToRefresh : nodesToRefresh) {
				TreeNode parentNode = nodeToRefresh;
				do {
					parentNode = parentNode.getParent();
				} while (!nodesToRefresh.contains(parentNode) && parentNode != null);
				if (parentNode == null) {
					tree.refresh(nodeToRefresh);
				}
			}
		}

		public void updateEnablement() {
			// Enabled only when the selection is non-empty and every selected node has a
			// grandparent, so selecting the root or any of its direct children disables delete.
			boolean enabled = false;
			for (DefaultMutableTreeNode selectedNode : getSelectedNodes()) {
				if (selectedNode.getParent() == null || selectedNode.getParent().getParent() == null) {
					enabled = false;
					break;
				} else {
					enabled = true;
				}
			}
			setEnabled(enabled);
		}
	}

	void recursiveListFolders(Collection<SafeFileLocation> folders, Collection<SafeFileLocation> result) throws ServiceException {
		// Pages through each folder by following continuation locations until none remain.
		// Subfolders are expanded before they are added, and each folder is added after its
		// contents. Example: F holding subfolder S with y, and file x, gives y, S, x, F. This
		// order puts contents before their containers.
		for (SafeFileLocation folder : folders) {
			SafeFileLocation locationToList = folder;
			while (locationToList != null) {
				SafeFileLocations listResult = browserApi.listSafeFilesIn(locationToList);
				for (SafeFileLocation location : listResult.getSafeFileLocations()) {
					if (location.isDirectory()) {
						recursiveListFolders(Arrays.asList(location), result);
					}
					result.add(location);
				}
				locationToList = listResult.getContinuationLocation();
			}
			result.add(folder);
		}
	}

	private class CollapseAllAction extends DefaultClcAction {

		private static final long serialVersionUID = 6300505082323274952L;
		public static final String CLASSKEY = "collapse";

		@Override
		public void init(WorkbenchManager manager) {
			super.init(manager);
		}

		@Override
		public String getName() {
			return "Collapse All";
		}

		protected void execute(ActionEvent e) {
			// Collapses from the last row up to row 1, keeping row 0. Going bottom-up means that
			// collapsing a row does not shift the indices of rows still to be visited.
			for (int cnt = tree.getRowCount() - 1; cnt >= 1; cnt--) {
				tree.collapseRow(cnt);
			}
		}

		@Override
		public ClcIcon createIcon() {
			return new DefaultClcIcon("navigator/collapse");
		}

		@Override
		public String getClassKey() {
			return CLASSKEY;
		}
	}

	@Override
	public boolean isServerContext() {
		return isServerContext;
	}
}
