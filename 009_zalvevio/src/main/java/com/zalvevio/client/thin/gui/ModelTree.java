/*
 * Shows a lazily loaded tree of server objects and keeps it in step with login, logout and
 * selection. Folders get an invisible placeholder child until opened; opening one fetches its
 * children through an async call, and the callback builds the tree items. When the wanted object
 * is not in the tree yet, the server supplies its ancestor path, which is turned into a chain of
 * ForwardUpdatePath nodes and loaded one level per callback. The login and logout listeners save
 * the selected object's CLC URL in the session context on logout and select it again after the
 * next login.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.api.CLCServerApiDataAsync;
import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.ILoginListener;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ModelOperationNotAllowedException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.PersistenceModelNotFoundException;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModelTree extends Tree implements SelectionHandler<TreeItem>, OpenHandler<TreeItem> {
	
	/**
	 * Session-context key that both the logout listener (writes) and the login listener (reads)
	 * use; both must use this same value.
	 */
	private String LAST_SELECTED_ELEMENT_SESSION_KEY = lookupStrings[0];
	private CLCServerApiDataAsync clcService;
	private TreeItem lastSelectedItem;
	private MainTabPanel previewTabPanel;
	private LoginManager manager;
	private String selectedPath;
	private String selectShortUrl;

	/**
	 * Registers itself for open and selection events and adds login and logout listeners to the
	 * shared LoginManager, so one tree reacts to session changes without further wiring.
	 */
	public ModelTree() {
		super.setAnimationEnabled(true);
		addOpenHandler(this);
		addSelectionHandler(this);
		clcService = ServiceLocator.getClcService();
		manager = LoginManager.getManager();
		manager.addListener(createLogoutListener());
		manager.addListener(new ILoginListener() {
            
            @Override
            public void loginSucceeded(CLCClientSession session) {
                // A non-empty stored CLC URL means the last session had a selection; select()
                // either finds that item or fetches its path and expands down to it. Otherwise
                // only the root level is loaded.
                Map context = session.getSessionContext();
                String s = (String) context.get(LAST_SELECTED_ELEMENT_SESSION_KEY);
                //If this is a previous session, select element
                if(s != null && !"".equals(s)){
                    ClcUrlParameter clcObjectReference = new ClcUrlParameter("", s);
                    select(clcObjectReference);
                }else{
                    fetchRootObjects();
                }
            }
            
            @Override
            public void loginFailedServiceException(Throwable t) {
            }
            
            @Override
            public void loginFailedNotAuthorized(NotAuthorizedException e) {
            }
        });
	}

	private static final String[] lookupStrings = {
			decode("", new int[] {31, 50, 116, 97, 83}),
			decode("", new int[] {31, 50, 116, 97, 83})
    };

	// XORs each character with the key, cycling through the key
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		// Interning returns the canonical String instance for equal contents.
		return new String(chars).intern();
	}
    
    /**
     * Handles the server reply for a single non-folder item and swaps the new item in at the old
     * item's position under the same parent.
     */
    private class SingleObjectCallback implements AsyncCallback<List<CLCTreeItem>>{
        private TreeItem itemToBeReplaced;
        
        public SingleObjectCallback(TreeItem itemToBeReplaced){
            this.itemToBeReplaced = itemToBeReplaced;
        }
        
        @Override
        public void onFailure(Throwable t) {
            ExceptionHelper.dealWithThrowable(t);
        }
        
        @Override
        public void onSuccess(List<CLCTreeItem> result) {
            // An empty result leaves the tree unchanged.
            if(result.size() > 0){
	            CLCTreeItem clcItem = result.get(0);
	            GWTTreeItem newItem = new GWTTreeItem(clcItem);
	            TreeItem parentItem = itemToBeReplaced.getParentItem();
	            int itemIndex = parentItem.getChildIndex(itemToBeReplaced);
	            int childCount = parentItem.getChildCount();
	            // Copies the children in order with the new item at the old index, then clears and
	            // re-adds them all, so sibling order is preserved. The selected index is read
	            // before clearing because removal drops the selection.
	            TreeItem[] newChildArray = new TreeItem[childCount];
	            int selectedItemIndex = -1;
	            for(int i=0; i<childCount; i++){
	            	if(parentItem.getChild(i).isSelected()){
	            		selectedItemIndex = i;
	            	}
	            	if(i == itemIndex){
	            		newChildArray[i] = newItem;
	            	}else{
	            		newChildArray[i] = parentItem.getChild(i);
	            	}
	            }
	            parentItem.removeItems();
	            for(int i=0; i<childCount; i++){
	            	parentItem.addItem(newChildArray[i]);
	            }
	            if(selectedItemIndex > -1){
	            	// Fires selection events only when the replaced item itself was selected, so
	            	// the preview refreshes for the new item; any other selected sibling is
	            	// restored without events.
	            	if(selectedItemIndex == itemIndex){
	            		ModelTree.this.setSelectedItem(newItem, true);
	            	}else{
	            		ModelTree.this.setSelectedItem(newChildArray[selectedItemIndex], false);
	            	}
	            	ModelTree.ensureSelectedItemVisibleWithoutOpenEvents(ModelTree.this);
	            }
            }
        }
    }

	private ILogoutListener createLogoutListener() {
	    return new ILogoutListener() {
			
			@Override
			public boolean logoutImminent(CLCClientSession session) {
				// Stores the selected item's CLC URL, or an empty string when there is none, so
				// the login listener can tell that nothing was selected.
				TreeItem lastSelectedItem = getSelectedItem();
				String selectedClcUrl;
				if (lastSelectedItem != null && lastSelectedItem.getUserObject() != null) {
					CLCTreeItem clcTreeItem = (CLCTreeItem) lastSelectedItem.getUserObject();
					selectedClcUrl = clcTreeItem.getClcUrlParameter().getClcUrl(); 
				} else {
					selectedClcUrl = "";
				}
				session.getSessionContext().put(LAST_SELECTED_ELEMENT_SESSION_KEY, selectedClcUrl);
				return true;
			}
			
			@Override
			public void logoutSucceeded() {
				// Empties the tree on both successful and failed logout.
				clear();
			}
			
			@Override
			public void logoutFailed(Throwable reason) {
				clear();
			}
		};
	}

	public TreeItem getLastSelectedItem() {
		return lastSelectedItem;
	}

	@Override
	public void onSelection(SelectionEvent<TreeItem> event) {
		TreeItem item = event.getSelectedItem();
		// The preview is repopulated only when the selection moves to a different item. Its cached
		// children are cleared first, and the user needs access. setPreviewTabPanel must have been
		// called before the first such selection.
		if (!item.equals(lastSelectedItem)) {
			lastSelectedItem = item;
			if (item.getUserObject() instanceof CLCTreeItem) {
				CLCTreeItem treeItem = (CLCTreeItem) item.getUserObject();
				if(treeItem.isUserHasAccess()){
					treeItem.setChildren(null);
					previewTabPanel.populate(treeItem);
				}
			}
		}
		// Runs on every selection event, including a repeat of the same item.
		updateSelectedItemPath();
	}

	/**
	 * Static, so it is shared by every ModelTree. It suppresses subtree fetches while
	 * ensureSelectedItemVisible opens ancestor items.
	 */
	private static boolean ignoreOpenEvents = false;
    
	@Override
	public void onOpen(OpenEvent<TreeItem> event) {
		TreeItem selectedItem = event.getTarget();
        if (!ignoreOpenEvents) {
            // Make sure we have fetched subtree
            loadSubTree(selectedItem, null);
        }
	}
	
	/**
	 * Caches both URLs of the selected item for getSelectedPath and getSelectedShortUrl.
	 */
	private void updateSelectedItemPath(){
		TreeItem selectedItem = getSelectedItem();
		CLCTreeItem treeItem = (CLCTreeItem) selectedItem.getUserObject();
		selectedPath = treeItem.getClcUrlParameter().getClcUrl();
		selectShortUrl = treeItem.getClcUrlParameter().getClcShortUrl();
	}

	/**
	 * Makes sure we have loaded subtree under item
	 * @param newTreeItem - 
	 * 	Null means root tree item
	 * 	If the tree has not been expanded or a forward path is given we will fetch it from server
	 * 	Else the item is reloaded
	 */
	private void loadSubTree(TreeItem newTreeItem, ForwardUpdatePath forward) {
		if (newTreeItem != null) {
			// A placeholder as first child means the children were never fetched; a forward path
			// forces a refetch even when they were.
			if (newTreeItem.getChild(0) instanceof PendingItem || forward != null) {
				// Appending a new placeholder and then removing from the front until one child is
				// left clears all old children and keeps exactly one hidden placeholder. For
				// example, [A, B] becomes [A, B, P] and then [P].
				newTreeItem.addItem( new PendingItem());
				while (newTreeItem.getChildCount() > 1) {
					newTreeItem.removeItem(newTreeItem.getChild(0));
				}
				if (newTreeItem instanceof GWTTreeItem) {
					GWTTreeItem gwtTreeItem = (GWTTreeItem) newTreeItem;
					newTreeItem.setHTML( gwtTreeItem.getWaitHtml());
				}
				fetchChildren(newTreeItem, "", forward);
			} else {
				reload(newTreeItem);
			}
		} else if (forward != null) {
			// With no item and a forward path, the path starts at the root level.
			fetchChildren(null, "", forward);
		}
	}
	
	/**
	 * For a non-folder selection, its parent is reloaded, and the object id is passed so
	 * expandGWTTree reselects the matching new child. For a folder, its own children are refetched
	 * and no id is passed.
	 */
	public void reLoadLastSelectedSubTree(){
		TreeItem parent = this.getLastSelectedItem();
		String selectedClcObjId = null;
		if(parent != null){
			CLCTreeItem item = (CLCTreeItem) parent.getUserObject();
			if(!item.isFolder()){
				selectedClcObjId = item.getObjectId();
				parent = parent.getParentItem();
			}
			parent.removeItems();
			fetchChildren(parent, selectedClcObjId, null);
		}
	}
	
	/**
	 * Builds tree items from a server reply. Matching on prevSelectedClcObjId restores a
	 * selection; matching on the forward node's id picks the item to continue down the path.
	 * Accessible folders get a placeholder so they can be expanded later.
	 */
	private void expandGWTTree(TreeItem parent, CLCTreeItem parentData, String prevSelectedClcObjId, ForwardUpdatePath forward) {
		GWTTreeItem selectedTreeItem = null;
		GWTTreeItem nextTreeItem = null;
		CLCTreeItem[] children = parentData.getChildren();
		for (int j = 0; j < children.length; j++) {
			CLCTreeItem clcChild = children[j];
			GWTTreeItem gwtTreeItem = new GWTTreeItem(clcChild);
			if (clcChild.isFolder()) {
				if(clcChild.isUserHasAccess()){
					gwtTreeItem.addItem(new PendingItem());
				}
			}
			if (clcChild.getObjectId().equals(prevSelectedClcObjId)) {
				selectedTreeItem = gwtTreeItem;
			}
			if (forward != null){ 
				if(clcChild.getObjectId().equals(forward.getClcObjectId())){
					nextTreeItem = gwtTreeItem;
				}
			}
			// Null parent means the root level
			if (parent == null) {
				addItem(gwtTreeItem);
			} else {
				parent.addItem(gwtTreeItem);
			}
		}

		if (parent != null) {
			// So we don't show "Loading..." html text
			CLCTreeItem userObject = (CLCTreeItem) parent.getUserObject();
			parent.setHTML(userObject.getHtml());
			// We add a pending item at load
			TreeItem firstChild = parent.getChild(0);
			// The placeholder stays when the reply has no children, so the folder is still treated
			// as unloaded.
			if (firstChild instanceof PendingItem && children.length > 0) {
				parent.removeItem(firstChild);
			}
		}
		// Select something if specified
		if (selectedTreeItem != null) {
			TreeItem selectedItem = getSelectedItem();
			selectedItem.setSelected(false);
			setSelectedItem(selectedTreeItem, true);
			ensureSelectedItemVisibleWithoutOpenEvents(this);
		}

		if (nextTreeItem != null){
			// The last node of the forward chain is the target and is selected. Otherwise the next
			// level is fetched, and its callback returns here with forward.son.
			if(forward.son == null){
				TreeItem selectedItem = getSelectedItem();
				if (selectedItem != null){
					selectedItem.setSelected(false);
				}
				setSelectedItem(nextTreeItem, true);
				ensureSelectedItemVisibleWithoutOpenEvents(this);
			}else{
				loadSubTree(nextTreeItem, forward.son);
			}
		}
	}

	/**
	 * Loads the top level. The null parent in the callback makes expandGWTTree add items directly
	 * to the tree.
	 */
	public void fetchRootObjects() {
		CLCTreeItem clcItem = new CLCTreeItem(lookupStrings[1]);
		AsyncCallback callBack = createCallBackMethod(null, "", null);
		clcService.getTreeItems(clcItem.getObjectReference(), null, manager.getSessionID(), callBack);
	}

	private void fetchChildren(TreeItem parent, String prevSelectedClcObjId, ForwardUpdatePath forward) {
		CLCTreeItem clcItem = null;
		if (parent == null) {
			clcItem = new CLCTreeItem(lookupStrings[1]);
		} else {
			clcItem = (CLCTreeItem) parent.getUserObject();
		}

		AsyncCallback callBack = createCallBackMethod(parent, prevSelectedClcObjId, forward);
		// Clears cached children on the user object before the request.
		clcItem.setChildren(null);
		clcService.getTreeItems(clcItem.getObjectReference(), null, manager.getSessionID(), callBack);
	}

	/**
	 * Hidden child that gives a folder an expand handle before its children are known and marks it
	 * as not yet loaded.
	 */
	private static class PendingItem extends TreeItem {
		public PendingItem() {
			super.setVisible(false);
		}
	}

	private AsyncCallback<CLCTreeItem> createCallBackMethod(final TreeItem gwtTreeItem, final String prevSelectedClcObjId, ForwardUpdatePath recursiveUpdate) {
		return new TreeItemCallback(gwtTreeItem, prevSelectedClcObjId, recursiveUpdate);
	}

	/**
	 * Carries the target item, the id to reselect and the remaining forward path from the request
	 * to expandGWTTree. A null item means the root level.
	 */
	private class TreeItemCallback implements AsyncCallback<CLCTreeItem> {
		public TreeItem gwtTreeItem;
		private String prevSelectedClcObjId;
		private ForwardUpdatePath recursiveUpdatePath;

		public TreeItemCallback(TreeItem gwtTreeItem, String prevSelectedClcObjId, ForwardUpdatePath recursiveUpdate) {
		    this.gwtTreeItem = gwtTreeItem;
		    this.prevSelectedClcObjId = prevSelectedClcObjId;
		    this.recursiveUpdatePath = recursiveUpdate;
		}

		/**
		 * These shadow the outer class's lookupStrings inside this callback.
		 */
		private static final String[] lookupStrings = {
				decode("", new int[] {24, 29, 111, 115, 2}),
				decode("", new int[] {24, 29, 111, 115, 2})
        };
		
		@Override
		public void onFailure(Throwable ex) {
			if (gwtTreeItem != null) {	
				CLCTreeItem userObject = (CLCTreeItem) gwtTreeItem.getUserObject();
				gwtTreeItem.setHTML(userObject.getHtml());
				gwtTreeItem.addItem(new PendingItem()); //Reset the state, so we do not show 
				gwtTreeItem.setState(false);			//"Loading..." text again
			}
			if (ex instanceof ModelOperationNotAllowedException) {
				PopUp.showDialog(ex.getMessage());
			} else if (ex.getMessage() != null && ex.getMessage().indexOf(lookupStrings[1]) > 0) {
				PopUp.showDialog(lookupStrings[0]);
			} else {
				ExceptionHelper.dealWithThrowable(ex);
			}
		}

		@Override
		public void onSuccess(CLCTreeItem clcTreeItem) {
			expandGWTTree(gwtTreeItem, clcTreeItem, prevSelectedClcObjId, recursiveUpdatePath);
		}

	}

	public void setPreviewTabPanel(MainTabPanel previewTabPanel) {
		this.previewTabPanel = previewTabPanel;

	}

	/**
	 * If the item is already in the tree it is selected with events and scrolled into view; if
	 * not, its path is requested from the server.
	 */
	public void select(ClcUrlParameter clcObjectReference) {
		TreeItem parentTreeItem = getClcTreeItem(clcObjectReference);
		if (parentTreeItem != null) {
			TreeItem selectedItem = getSelectedItem();
			if (selectedItem != null){
				selectedItem.setSelected(false);
			}
			setSelectedItem(parentTreeItem, true);
			ensureSelectedItemVisibleWithoutOpenEvents(this);
		}else{
			reload(clcObjectReference, true);
		}
	}
	
	/**
	 * ensureSelectedItemVisible opens closed ancestors, which would otherwise trigger onOpen and
	 * refetch their subtrees.
	 */
	private static void ensureSelectedItemVisibleWithoutOpenEvents(Tree tree){
		ignoreOpenEvents = true;
        tree.ensureSelectedItemVisible();
        ignoreOpenEvents = false;
	}

	/**
	 * Linear scan over every tree item that returns the first one whose CLC URL equals the given
	 * one. Placeholders have no user object and are skipped. Returns null when nothing matches.
	 */
	private TreeItem getClcTreeItem(ClcUrlParameter clcReference) {
		Iterator<TreeItem> iterator = this.treeItemIterator();
		while (iterator.hasNext()) {
			TreeItem next = iterator.next();
			CLCTreeItem userObject = (CLCTreeItem) next.getUserObject();
			if (userObject != null) {
				ClcUrlParameter clcUrlParameter = userObject.getClcUrlParameter();
				if (clcUrlParameter != null && clcUrlParameter.getClcUrl() != null &&
					clcUrlParameter.getClcUrl().equals(clcReference.getClcUrl())) {
					return next;
				}
			}
		}
		return null;
	}

	/**
	 * Use getClcTreeItem(ClcUrlParameter) instead
	 * @param clcReference
	 * @return TreeItem having the clcReference id
	 */
	@Deprecated
	private TreeItem getClcTreeItem(CLCObjectReference clcReference) {
		String clcObjectId = clcReference.getClcObjectId();
		Iterator<TreeItem> iterator = this.treeItemIterator();
		while (iterator.hasNext()) {
			TreeItem next = iterator.next();
			CLCTreeItem userObject = (CLCTreeItem) next.getUserObject();
			if (userObject != null) {
				CLCObjectReference objectReference = userObject.getObjectReference();
				if (objectReference != null && objectReference.getClcObjectId().equals(clcObjectId)) {
					return next;
				}
			}
		}
		return null;

	}
	
	public void reloadCurrent(){
		TreeItem item = getSelectedItem();
		reload(item);
	}

	/**
	 * A node in a root-to-target chain of object references; son is the next level down, and null
	 * marks the target.
	 */
	public class ForwardUpdatePath extends CLCObjectReference {
		public ForwardUpdatePath son;
		
		public ForwardUpdatePath() {
        }

        public ForwardUpdatePath(String clcObjectId, String persistenceModelId) {
			super(clcObjectId, persistenceModelId);
		}
	}

	/**
	 * Receives the target's ancestor path from the server and expands the tree from the deepest
	 * item that is already present.
	 */
	private class ExpandTreePathCallback implements AsyncCallback<CLCObjectPath> {

		private static final String[] lookupStrings = {
				decode("", new int[] {41, 62, 111, 19, 31}),
				decode("", new int[] {41, 62, 111, 19, 31})
        };

        @Override
		public void onFailure(Throwable ex) {
			if (ex instanceof ObjectNotFoundException) {
				ExceptionHelper.dealWithThrowable(lookupStrings[0], ex);
			} else if (ex instanceof PersistenceModelNotFoundException) {
				ExceptionHelper.dealWithThrowable(lookupStrings[1], ex);
			} else {
				ExceptionHelper.dealWithThrowable(ex);
			}

		}

		@Override
		public void onSuccess(CLCObjectPath value) {
			ForwardUpdatePath buildReverse = buildReverse(value, null);
			TreeItem nextTreeItem = getClcTreeItem(buildReverse);
			expandPath(nextTreeItem, buildReverse);
		}

		/**
		 * Reverses the child-to-father chain recursively. For example, C (father B (father A))
		 * yields A with son B, whose son is C. A is returned as the head.
		 */
		private ForwardUpdatePath buildReverse(CLCObjectPath value, ForwardUpdatePath son) {
			ForwardUpdatePath buildReverse = new ForwardUpdatePath();
			buildReverse.setClcObjectId(value.getClcObjectId());
			buildReverse.setObjectName(value.getObjectName());
			buildReverse.setPersistenceModelId(value.getPersistenceModelId());
			buildReverse.son = son;
			CLCObjectPath father = value.getFather();
			if (father == null) {
				return buildReverse;
			} else {
				return buildReverse(father, buildReverse);
			}
		}

	}


	/**
	 * Walks down the chain while items already exist. At the first missing node, it loads that
	 * level under the last item found, or from the root when parent is null.
	 */
	private void expandPath(TreeItem parent, ForwardUpdatePath forward) {
		TreeItem nextTreeItem = getClcTreeItem(forward);
		if (nextTreeItem != null) {
			expandPath(nextTreeItem, forward.son);
		} else {
			loadSubTree(parent, forward);
		}

	}
	
	/**
	 * Reloads the given item from server
	 * 
	 * Folders get their children fetched again, other items are replaced
	 */
	public void reload(TreeItem item) {
		// A null item does nothing. Folders have their children refetched; other items show the
		// wait HTML and are replaced by SingleObjectCallback.
		if(item != null){
			CLCTreeItem userObject = (CLCTreeItem) item.getUserObject();
			if(userObject.isFolder()){
				item.removeItems();
				fetchChildren(item, "", null);
			}else{
				if(item instanceof GWTTreeItem){
					GWTTreeItem gwtItem = (GWTTreeItem) item;
					item.setHTML(gwtItem.getWaitHtml());
				}
				ClcUrlParameter clcUrlParameter = userObject.getClcUrlParameter();
				List<ClcUrlParameter> items = new ArrayList<ClcUrlParameter>();
				items.add(clcUrlParameter);
				ServiceLocator.getClcService().getTreeItem(items, LoginManager.getManager().getSessionID(), new SingleObjectCallback(item));
			}
		}
	}
	
	/**
	 * Only when the item is absent and select is true does this fetch the ancestor path to expand
	 * down to it. Otherwise it reloads the item found, and if none is found nothing happens.
	 */
	public void reload(ClcUrlParameter clcParameter, boolean select) {
		TreeItem clcTreeItem = getClcTreeItem(clcParameter);
		if(clcTreeItem == null && select){
			ServiceLocator.getClcService().getTreeItemPath(clcParameter, LoginManager.getManager().getSessionID(), new ExpandTreePathCallback());
		}else{
			reload(clcTreeItem);
		}
	}
	
	public String getSelectedPath(){
		return selectedPath;
	}
	
	public String getSelectedShortUrl(){
		return selectShortUrl;
	}
}
