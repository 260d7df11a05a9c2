package com.zalvevio.client.thin.gui.dialogs.safefiles;

import com.zalvevio.client.thin.gui.images.BusyImage;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

/**
 * Class for the private safe browser visualization. 
 * Custom logic for updating the browser content, 
 * when an item is selected or the tree is expanded.
 */
public class SafeFileBrowser extends VerticalPanel {

	private Tree tree;
	private SelectionChangeListener selectionChangeListener;
	//Construct the file browser
	public SafeFileBrowser(SelectionChangeListener selectionChangeListener) {
		this.selectionChangeListener = selectionChangeListener;

		//Tree. With listeners
		tree = new Tree();
		tree.setAnimationEnabled(true);
		tree.addOpenHandler(createOpenHandler());

		tree.addSelectionHandler(createSelectionH());

		//Put the tree into a scroll panel
		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setHeight(new Integer((int)(Math.round(Window.getClientHeight()  * 0.30))).toString()+browserStrings[2]); //30% of window height
		scrollPanel.setWidth(browserStrings[1]);

		//Show tree in panel
		scrollPanel.setWidget(tree);
		
		addRootItems(tree);
		
		//Add the scroll panel with the tree.
		add(scrollPanel);

	}

	private SelectionHandler<TreeItem>  createSelectionH() {

		return new SelectionHandler<TreeItem>() {
			@Override
			public void onSelection(SelectionEvent<TreeItem> event) {
				TreeItem selectedItem = event.getSelectedItem();
				SafeFileLocation userObject = (SafeFileLocation)selectedItem.getUserObject();

			selectionChangeListener.elementSelected(userObject);

			}
		};
	}

	private OpenHandler<TreeItem>  createOpenHandler() {
		return new OpenHandler<TreeItem>() {

			@Override
			public void onOpen(OpenEvent<TreeItem> event) {
				TreeItem target = event.getTarget();
				tree.setSelectedItem(target, true);
				target.setSelected(true);
				if(target.getChildCount() == 1){// it has just the single PendingItem 
					expandTreeItem(target);
				}
			}
		};
	}

	private void expandTreeItem(final TreeItem target) {

		SafeFileLocation item = (SafeFileLocation)target.getUserObject();
		final FileTreeItem fti = ((FileTreeItem)target); //util: access to ui variables

		//set toTheTreeNode busy icon
		fti.setFetchingData(true);

		//start data retrieval
		AsyncCallback<SafeFileLocations> listSafeFilesInCallBack =  
			new AsyncCallback<SafeFileLocations>(){

			@Override	
			public void onSuccess(SafeFileLocations secureFileLocations) {
				List<SafeFileLocation>safeFiles = secureFileLocations.getSafeFileLocations();
				for(SafeFileLocation safeFileLocation : safeFiles){
					FileTreeItem newItem = new FileTreeItem(
							safeFileLocation);
					target.addItem(newItem);
					
				}
				//Show non-busy icon
				fti.setFetchingData(false);
			}

			@Override
			public void onFailure(Throwable caught) {
				//Show non-busy icon
				fti.setFetchingData(false); //show non-busy icon
				ExceptionHelper.dealWithThrowable(caught); //show exception
			}
		};
		ServiceLocator.getAdminService().listSafeFilesIn(LoginManager.getManager().getSessionID(), 
				item, listSafeFilesInCallBack);

	}

	//add the root items
	private void addRootItems(final Tree rootTree){

		AsyncCallback<SafeFileLocations> listSafeFilesInCallBack =  
			new AsyncCallback<SafeFileLocations>(){

			@Override	
			public void onSuccess(SafeFileLocations secureFileLocations) {
				List<SafeFileLocation>safeFiles = secureFileLocations.getSafeFileLocations();
				if (safeFiles.size()==0) {
					addZeroRootsInfo();
				} 
				for(SafeFileLocation safeFileLocation : safeFiles){
					FileTreeItem item = new FileTreeItem(
							safeFileLocation);
					rootTree.addItem(item);
				}
			}

			@Override
			public void onFailure(Throwable caught) {
				ExceptionHelper.dealWithThrowable(caught);
			}
		};
		ServiceLocator.getAdminService().listSafeFilesIn(LoginManager.getManager().getSessionID(), 
				null, listSafeFilesInCallBack);

	}

	private void addZeroRootsInfo() {

		clear();
		add(new HTML(browserStrings[0]));
		
	}

	/**
	 * Dummy tree item for reference.
	 */
	private static class PendingItem extends TreeItem {

		public PendingItem() {
			super();

			setVisible(false);
		}

	}

	/**
	 * File tree node
	 */
	private class FileTreeItem extends TreeItem {

		private boolean isFetchingData;

		/**
		 * Constructor. Construct the tree item representing one safe file location on the server.
		 *        
		 * @param item
		 */
		public FileTreeItem(SafeFileLocation item) {
			super();

			if(item.isDirectory()){
				addItem(new PendingItem());
			}

			isFetchingData=false;//used when drawing the icon

			setUserObject(item);

			updateHtml();

			setVisible(true);

		}

		//draw item icon from server
		private void updateHtml(){
			String itemName = ((SafeFileLocation)getUserObject()).getItemName();
			String safeName = itemName == null ? null : SafeHtmlUtils.htmlEscape(itemName);
			setHTML(itemStrings[2] +
					getImageUrl() + 
					itemStrings[1] +
					itemStrings[3] +
					itemStrings[4] +
					itemStrings[0] +
					safeName + 
					itemStrings[1] +
					itemStrings[5]+safeName
			);
		}

		public String getImageUrl(){			
			SafeFileLocation file =((SafeFileLocation)getUserObject());	
			if(isFetchingData()){ //show busy icon
				return BusyImage.IMG_URL_BUSY;
			}else{//show server icon
				return GWT.getModuleBaseURL() + file.getServerIconRelativePath();

			}

		}

		private static final String[] itemStrings;
		static{
			//decode the obfuscated html fragments
			String[] strings = new String[] {"", "", "", "", "", ""};
			for(int i=0;i<strings.length;i++){
				char[] chars = strings[i].toCharArray();
				for(int j=0;j<chars.length;j++){chars[j] ^= (char)(((j%5==0)?127:((j%5==1)?55:((j%5==2)?14:((j%5==3)?114:88)))));}
				strings[i] = new String(chars).intern();
			}
			itemStrings = strings;
		}


		/**
		 * @return the isFetchingData
		 */
		public boolean isFetchingData() {
			return isFetchingData;
		}

		/**
		 * @param isFetchingData the isFetchingData to set
		 */
		public void setFetchingData(boolean isFetchingData) {
			this.isFetchingData = isFetchingData;
			updateHtml();
		}

	}

	private static final String[] browserStrings;
	static{
		//decode the obfuscated browser texts
		String[] strings = new String[] {"", "", ""};
		for(int i=0;i<strings.length;i++){
			char[] chars = strings[i].toCharArray();
			for(int j=0;j<chars.length;j++){chars[j] ^= (char)(((j%5==0)?98:((j%5==1)?26:((j%5==2)?102:((j%5==3)?16:77)))));}
			strings[i] = new String(chars).intern();
		}
		browserStrings = strings;
	}

}
