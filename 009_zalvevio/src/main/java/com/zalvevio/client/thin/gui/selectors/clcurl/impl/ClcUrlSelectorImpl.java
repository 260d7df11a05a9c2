/*
 * Builds a dialog widget for picking tree items. It combines a tree or column browser fed by a
 * subclass-supplied model, a list of chosen items with add and remove buttons, and OK and Cancel
 * buttons that hand the chosen URL parameters to a listener. Selection changes in the tree or in
 * the chosen list both lead to updateButtonsState, which enables add only when every selected tree
 * item passes the acceptor and the item limit. Preselection fetches the given items and asks the
 * server for the last one's path. It then opens the tree level by level, resuming in a node-loaded
 * callback each time a folder finishes loading.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

import com.zalvevio.client.thin.gui.images.EnablealbleImage;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelectionListener;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelector;
import com.zalvevio.client.thin.gui.selectors.clcurl.TreeSelectionAcceptor;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail.CellSelectedItems;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail.CellTreeItemObject;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail.ClcTreeModel;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.cellview.client.AbstractCellTree;
import com.google.gwt.user.cellview.client.CellBrowser;
import com.google.gwt.user.cellview.client.CellTree;
import com.google.gwt.user.cellview.client.TreeNode;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAnimation;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SelectionModel;
import com.google.gwt.view.client.SingleSelectionModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class ClcUrlSelectorImpl implements ClcUrlSelector {

	/**
	 * Button texts, style names and image paths, filled once by the static block and read by index
	 * throughout; index 11 is appended to every size and index 14 is the style toggled on the add
	 * and remove buttons.
	 */
	private static final String[] TEXTS;
	private ClcUrlSelectionListener listener;
	private Button okButton;
	private EnablealbleImage addButton;
	private EnablealbleImage removeButton;
	private Button cancelButton;
	private VerticalPanel selecteItemsPanel;
	private CellSelectedItems selectedObjectsList;
	private SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel;
	private ClcTreeModel model;
	private AbstractCellTree cellTree;
	private VerticalPanel selectButtonsPanel;
	private HorizontalPanel okCancelPanel;
	private HorizontalPanel mainPanelInner;
	private VerticalPanel mainPanelOuter;
	private TreeSelectionAcceptor acceptor;
	/**
	 * Maximum number of items the chosen list may hold; 0 means no limit, and exactly 1 also gives
	 * a single-selection tree model.
	 */
	private int numberOfSelectableObjects;
	/**
	 * Remaining path references, root first, still to be matched while opening the tree;
	 * findSelectMatch consumes them from the front.
	 */
	private ArrayList<CLCObjectReference> preSelectedStack;
	/**
	 * Node most recently opened by findSelectMatch; the node-loaded callback resumes matching only
	 * when the loaded item equals this node's value.
	 */
	private TreeNode currentlyExpandingNode;
	/**
	 * Static, so shared by every instance: the last URL parameter confirmed with OK, used to
	 * pre-open the tree when a later selector gets no preselection.
	 */
	private static ClcUrlParameter lastSelectedElement;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i], 56, 108, 87, 12, 98);
		}
		TEXTS = decoded;
	}

	// XORs each character with the key selected by its position modulo 5
	private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = key0;
				break;
			case 1:
				key = key1;
				break;
			case 2:
				key = key2;
				break;
			case 3:
				key = key3;
				break;
			default:
				key = key4;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Leaves listener and acceptor null; the listener can be set afterwards through
	 * setClcUrlSelectionDoneListener.
	 */
	public ClcUrlSelectorImpl() {
		this(null, null, null, null, 0, false);
	}

	public ClcUrlSelectorImpl(ClcUrlSelectionListener listener, TreeSelectionAcceptor acceptor, List<ClcUrlParameter> preSelectedElements, ClcObjectTypeConstraints constraints, int maxNumber, boolean showOnlySingleTree) {
		// Created first because createTreeModel below needs it.
		NodeLoaded<CLCTreeItem> callBack = createCallBack();
		this.numberOfSelectableObjects = maxNumber;
		this.listener = listener;
		this.acceptor = acceptor;
		// Runs before the model exists, so model is still null here and the selection model
		// reaches the model through createTreeModel instead; limit and acceptor must already be
		// assigned.
		applySelectionModel();
        okButton = new Button(TEXTS[6]);
        cancelButton = new Button(TEXTS[8]);
        selecteItemsPanel = new VerticalPanel();
        selectButtonsPanel = new VerticalPanel();
        preSelectedStack = new ArrayList<CLCObjectReference>();

        selectedObjectsList = new CellSelectedItems(createSelectedListHandler());
        model = createTreeModel(constraints, selectionModel, callBack);
        if (showOnlySingleTree) {
            cellTree = new CellTree(model, null);
        }
        else {
            cellTree = new CellBrowser(model, null, new CellBrowserResources());
            ((CellBrowser) cellTree).setMinimumColumnWidth(200);
        }
        ((HasAnimation) cellTree).setAnimationEnabled(true);
        addButton = createAddButton();
        removeButton = createRemoveButton();
        okCancelPanel = new HorizontalPanel();
        mainPanelInner = new HorizontalPanel();
        mainPanelOuter = new VerticalPanel();
        
        selectButtonsPanel.setStyleName(TEXTS[10]);
        okCancelPanel.setStyleName(TEXTS[9]);
        okCancelPanel.setSpacing(17);
        
        selecteItemsPanel.setStyleName(TEXTS[7]);
        selecteItemsPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
        cellTree.setStyleName(TEXTS[5]);
        mainPanelInner.setStyleName(TEXTS[4]);
        mainPanelOuter.setStyleName(TEXTS[3]);
        mainPanelOuter.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        
		// init needs every widget created above; setPreSelectedElements then relies on the model
		// and the chosen list being in place.
		init();
        setPreSelectedElements(preSelectedElements);
        // In tree-only mode the chosen list and its add and remove buttons are hidden, because OK
        // then reads the tree selection directly.
        if (showOnlyTreeView()) {
    		selecteItemsPanel.setVisible(false);
    		selectButtonsPanel.setVisible(false);
        }
        else {
    		selecteItemsPanel.setVisible(true);
    		selectButtonsPanel.setVisible(true);
        }
	}

	/**
	 * A limit of exactly one gives a single-selection model; any other limit, including 0 for
	 * unlimited, gives a multi-selection model, and either way each selection change refreshes the
	 * buttons.
	 */
	private void applySelectionModel() {
		if (numberOfSelectableObjects == 1) {
			selectionModel = new SingleSelectionModel<CLCTreeItem>();
		}
		else {
			selectionModel = new MultiSelectionModel<CLCTreeItem>();
		};
		if (model != null) {
			model.setSelectionModel(selectionModel);
		};
		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				updateButtonsState();
			}
		});
	}

	private com.google.gwt.view.client.SelectionChangeEvent.Handler createSelectedListHandler() {
		return new SelectionChangeEvent.Handler() {
			
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				updateButtonsState();
			}
		};
	}

	/**
	 * Subclasses supply the model with the given selection model; callBack is how loaded nodes
	 * resume the stepwise tree opening.
	 */
	protected abstract ClcTreeModel createTreeModel(ClcObjectTypeConstraints constraints, SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel, NodeLoaded<CLCTreeItem> callBack);

	@Override
	public Widget getUi() {
		return mainPanelOuter;
	}

	private void init() {
		// OK comes before Cancel on Windows and after it elsewhere.
		if (UserAgent.isWindows()) {
			okCancelPanel.add(okButton);
			okCancelPanel.add(cancelButton);
		}
		else {
			okCancelPanel.add(cancelButton);
			okCancelPanel.add(okButton);
		};
		okButton.setEnabled(true);
		selecteItemsPanel.add(selectedObjectsList.getUi());
		selectButtonsPanel.add(addButton);
		selectButtonsPanel.add(removeButton);
		selectButtonsPanel.setStyleName(TEXTS[1]);
		selectButtonsPanel.setCellVerticalAlignment(addButton, HasVerticalAlignment.ALIGN_BOTTOM);
		selectButtonsPanel.setCellVerticalAlignment(removeButton, HasVerticalAlignment.ALIGN_TOP);

		mainPanelInner.add(cellTree);
		mainPanelInner.add(selectButtonsPanel);
		mainPanelInner.add(selecteItemsPanel);
		mainPanelInner.setCellVerticalAlignment(selectButtonsPanel, HasVerticalAlignment.ALIGN_MIDDLE);
		mainPanelInner.setCellVerticalAlignment(selecteItemsPanel, HasVerticalAlignment.ALIGN_TOP);
		
		HTML label = new HTML(TEXTS[0]);
		label.removeStyleName(TEXTS[2]);
		mainPanelOuter.add(label);
		mainPanelOuter.add(mainPanelInner);
		mainPanelOuter.add(okCancelPanel);

		// setWidth checks showOnlyTreeView, so the acceptor and limit must be set before init
		// runs.
		setHeight(400);
		setWidth(690);


		cancelButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// listener must be set by now, through the constructor or
				// setClcUrlSelectionDoneListener.
				listener.cancelSelected();
			};
		});

		okButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// In tree-only mode nothing is ever added to the chosen list, so the tree
				// selection is the result; otherwise the chosen list is.
				if (showOnlyTreeView()) {
					Set<CLCTreeItem> selectedSet = getSelectedSet();
					List<ClcUrlParameter> treeItemUrls = new LinkedList<ClcUrlParameter>();
					for (CLCTreeItem item: selectedSet) {
						// a single selection model without a selection yields a null entry
						if (item != null) {
							treeItemUrls.add(item.getClcUrlParameter());
						}
					};
					listener.elementsSelected(treeItemUrls);
					setLastSelectedElement(treeItemUrls);
				}
				else {
					List<ClcUrlParameter> containedUrls = selectedObjectsList.getContainedUrls();
					listener.elementsSelected(containedUrls);						
					setLastSelectedElement(containedUrls);
				}
			};
		});
		
	}

	/**
	 * Turns either selection model into a set; a single-selection model with nothing selected
	 * yields a set holding null, which objectIsSelectable rejects.
	 */
	private Set<CLCTreeItem> getSelectedSet() {
		if (selectionModel instanceof MultiSelectionModel<?>) {
			return ((MultiSelectionModel<CLCTreeItem>)selectionModel).getSelectedSet();
		}
		else {
			if (selectionModel instanceof SingleSelectionModel<?>) {
				Set<CLCTreeItem> set = new HashSet<CLCTreeItem>();
				set.add(((SingleSelectionModel<CLCTreeItem>)selectionModel).getSelectedObject());
				return set;
			}
			else
			{
				return new HashSet<CLCTreeItem>();
			}
		}
	}

	/**
	 * An empty list leaves the previous value in place.
	 */
	private void setLastSelectedElement(List<ClcUrlParameter> parameter) {
		if (parameter.size() > 0) {
			lastSelectedElement = parameter.get(parameter.size() - 1);
		}
	}

	public void setHeight(int height) {
        // Tree and side panels share the height minus 80, so setHeight(400) gives 320 followed by
        // the TEXTS[11] suffix.
        cellTree.setHeight((height - 80) + TEXTS[11]);
        selectButtonsPanel.setHeight((height - 80) + TEXTS[11]);
        selecteItemsPanel.setHeight((height - 80) + TEXTS[11]);
	}	
   
    public void setWidth(int width) {
    	// With the side panels shown, the default width 690 leaves 690 - 46 - 221 - 1 - 2 = 420
    	// for the tree; tree-only mode gives 687.
    	if (!showOnlyTreeView()) {
            cellTree.setWidth((width - 46 - 221 - 1 - 2) + TEXTS[11]);    		
    	}
    	else {
            cellTree.setWidth((width - 1 - 2) + TEXTS[11]);    		
    	}
    }	
   
   
	/**
	 * Adds every item fetched for the preselection to the chosen list; failures are reported with
	 * a fixed message.
	 */
	private ResultHandler<List<CLCTreeItem>> createPreselectListener() {
		return new ResultHandler<List<CLCTreeItem>>() {
			
			private final String message = decode("", 6, 16, 42, 43, 81);

			@Override
			public void handleResult(List<CLCTreeItem> result) {				
				for (CLCTreeItem item: result) {
					selectedObjectsList.add(item);
				}
			}
			
			@Override
			public void handleError(Throwable caught) {
				ExceptionHelper.dealWithThrowable(message, caught);
			}
		};
	}

	/**
	 * Starts disabled; clicking removes the entries highlighted in the chosen list and refreshes
	 * both buttons.
	 */
	private EnablealbleImage createRemoveButton() {
		EnablealbleImage button = new EnablealbleImage(GWT.getModuleBaseURL() + TEXTS[15], GWT.getModuleBaseURL() + TEXTS[16]);
		button.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				selectedObjectsList.removeSelectedObjects();
				updateButtonsState();
			}
		});
		button.setEnabled(false);
		return button;
	}

	/**
	 * Null is never selectable. ONLY_LEAVES rejects folders, ONLY_NODES requires them, and any
	 * other acceptor accepts both; an item already in the chosen list is rejected, which keeps
	 * duplicates out.
	 */
	private boolean objectIsSelectable(CLCTreeItem item) {
		if (item == null) {
			return false;
		}
		boolean result = true;
		switch (acceptor) {
		case ONLY_LEAVES:
			result = result && ! item.isFolder();
			break;
		case ONLY_NODES:
			result = result && item.isFolder();
			break;
		default:
			break;
		}
		result = result && ! selectedObjectsList.contains(item);
		return result;
	}

	/**
	 * Add is enabled only if every tree-selected item is selectable and the list is below a
	 * nonzero limit, so with limit 3 and three entries listed it turns off. An empty
	 * multi-selection skips the loop and leaves the flag true. Remove is enabled whenever any list
	 * entry is highlighted.
	 */
	private void updateButtonsState() {
		boolean fullSelection = true;
		for (CLCTreeItem item: getSelectedSet()) {
			fullSelection = fullSelection && objectIsSelectable(item);
		};
		if (numberOfSelectableObjects != 0) {
			fullSelection = fullSelection && (selectedObjectsList.getContainedCount() < numberOfSelectableObjects);
		};
		addButton.setEnabled(fullSelection);
		if (fullSelection) {
			addButton.addStyleName(TEXTS[14]);
		}
		else {
			addButton.removeStyleName(TEXTS[14]);
		}
		removeButton.setEnabled(selectedObjectsList.getNumberOfSelected() > 0);
		if  (selectedObjectsList.getNumberOfSelected() > 0) {
			removeButton.addStyleName(TEXTS[14]);
		}
		else {
			removeButton.removeStyleName(TEXTS[14]);
		}
	}
	
	private EnablealbleImage createAddButton() {
		EnablealbleImage button = new EnablealbleImage(GWT.getModuleBaseURL() + TEXTS[12], GWT.getModuleBaseURL() + TEXTS[13]);
		button.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				for (CLCTreeItem item: getSelectedSet()) {
					// The limit is rechecked per item, so with limit 2 and one entry listed only
					// one of several selected items is added, in set iteration order.
					if ((objectIsSelectable(item)) && ((numberOfSelectableObjects == 0) || (selectedObjectsList.getContainedCount() < numberOfSelectableObjects))) {
						selectedObjectsList.add(item);
					}
				}
				updateButtonsState();
			}
		});
		button.setEnabled(false);
		return button;
	}

	@Override
	public void setClcUrlSelectionDoneListener(ClcUrlSelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Tree-only mode applies when only folders may be chosen and the limit is exactly one.
	 */
	private boolean showOnlyTreeView() {
		return (acceptor == TreeSelectionAcceptor.ONLY_NODES ) && (numberOfSelectableObjects == 1);
	}

	@Override
	public void setPreSelectedElements(List<ClcUrlParameter> preSelectedElements) {
		// The chosen list is cleared even when the new preselection is null or empty.
		selectedObjectsList.clearContainedUrls();
		if ((preSelectedElements != null) && (preSelectedElements.size() > 0)) {
			// In tree-only mode only the first fetched item is selected in the tree; otherwise all
			// fetched items go into the chosen list.
			if (showOnlyTreeView()) {
				model.fetchItems(preSelectedElements, new ResultHandler<List<CLCTreeItem>>() {

					@Override
					public void handleResult(List<CLCTreeItem> result) {
						if ((result != null) && (result.size() > 0)) {
							selectionModel.setSelected(result.get(0), true);
						}
					}
					
					@Override
					public void handleError(Throwable caught) {
						ExceptionHelper.dealWithThrowable(caught);						
					}
				});
			}
			else {
				model.fetchItems(preSelectedElements, createPreselectListener());				
			}
			// Only the last element's path is followed, so for [a, b] the tree opens towards b.
			setPreselectedPathToLastElement(preSelectedElements.get(preSelectedElements.size() - 1)); 
		}
		else {
			// Falls back to the element last confirmed by any instance, if there is one.
			if (lastSelectedElement != null) {
				setPreselectedPathToLastElement(lastSelectedElement);
			}
		}
	}


	/**
	 * Rebuilds the stack root first and starts matching at the root node; deeper levels continue
	 * from the node-loaded callback.
	 */
	private void setPreselectedPath(CLCObjectPath path) {
		preSelectedStack.clear();
		createStack(path, preSelectedStack);
		findSelectMatch(cellTree.getRootTreeNode(), preSelectedStack);
	}


	/**
	 * Resumes matching only when the loaded item equals the node findSelectMatch last opened;
	 * other loads are ignored. The 1 ms timer runs the match after this callback returns rather
	 * than inside it.
	 */
	private NodeLoaded<CLCTreeItem> createCallBack() {
		return new NodeLoaded<CLCTreeItem>() {
			
			private final String message = decode("", 35, 29, 65, 104, 94);

			@Override
			public void nodeModelLoaded(CLCTreeItem item) {
				if ((item != null) && (currentlyExpandingNode != null)) {
					System.out.println(message);
					if (((CellTreeItemObject)currentlyExpandingNode.getValue()).equals(item)) {
						new Timer() {							
							private final String message = decode("", 4, 92, 41, 79, 95);

							@Override
							public void run() {
								System.out.println(message);
								findSelectMatch(currentlyExpandingNode,preSelectedStack);							
							}
						}.schedule(1);
					}
				}
			}
		};
	}
	
	/**
	 * Consumes one reference per call. A matching folder child is opened and remembered, and
	 * matching pauses until its load callback; a matching leaf is selected. If no child matches,
	 * the node's own value is selected, and an empty stack ends the walk.
	 */
	private void findSelectMatch(TreeNode node, ArrayList<CLCObjectReference> stack) {
		if (stack.size() > 0) {
			CLCObjectReference reference = stack.remove(0);
			boolean found = false;
			for (int i = 0; i < node.getChildCount(); i++) {
				CellTreeItemObject item = (CellTreeItemObject) node.getChildValue(i);
				if (item.getObjectReference().equals(reference)) {
					found = true;
					if (item.isFolder()) {
						currentlyExpandingNode = node.setChildOpen(i, true);
					}
					else {
						selectionModel.setSelected(item, true);
					}
				}
			}
			if (!found) {
				CLCTreeItem nodeItem = (CLCTreeItem) node.getValue();
				selectionModel.setSelected(nodeItem, true);
			}
		}
	}


	/**
	 * Recurses through the fathers, inserting each at the front, so path C with father B and
	 * grandfather A becomes [A, B, C].
	 */
	private void createStack(CLCObjectPath treeItemPath, List<CLCObjectReference> path) {
		((List) path).add(0, treeItemPath);
		if (treeItemPath.getFather() != null) {
			createStack(treeItemPath.getFather(), path);
		}
	}


	/**
	 * Asks the server for the element's full path with the current session ID; on success the tree
	 * is opened along it, and a failure leaves the tree unchanged.
	 */
	private void setPreselectedPathToLastElement(ClcUrlParameter element) {
		ServiceLocator.getClcService().getTreeItemPath(element, LoginManager.getManager()
				.getSessionID(), new AsyncCallback<CLCObjectPath>() {
					@Override
					public void onSuccess(CLCObjectPath result) {
						setPreselectedPath(result);
					}
					@Override
					public void onFailure(Throwable caught) {
					}
				});		
	}


	@Override
	public void setBrowseFilter(ClcObjectTypeConstraints browseConstraints) {
		model.setBrowseFilter(browseConstraints);		
	}
}
