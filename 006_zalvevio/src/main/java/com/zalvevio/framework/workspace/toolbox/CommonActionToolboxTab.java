/*
 * Adds a search box and a launch icon above a toolbox tab's action tree and links them to that
 * tree. Every edit in the box filters the tree through searchTools, and text equal to the hint
 * counts as no text. The Down key moves from the box into the tree, and the Up key at the tree's
 * top row moves back to the box. The launch icon passes the current search text to FinderAction
 * and then fires the find_element action. Subclasses supply the tree through
 * createToolboxActionTree.
 */
package com.zalvevio.framework.workspace.toolbox;

import com.zalvevio.api.clc.framework.action.tree.AbstractActionToolboxTab;
import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.framework.searching.SearchGuide;
import com.zalvevio.api.free.gui.GuidedTextInputComponent;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.tree.CommonActionTree;
import com.zalvevio.plugins.actions.FinderAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class CommonActionToolboxTab extends AbstractActionToolboxTab {

	/**
	 * Passed to the input component as its hint. It is also compared with the field's text in
	 * getSearchText, so a field showing only the hint searches for the empty string.
	 */
	@SuppressWarnings("checkstyle:ConstantName")
	private static final String SEARCH_BOX_HINT_TEXT = "<enter tool name>";
	
	/**
	 * Created in init. Every listener and getSearchText read it, so they work only after init has
	 * run.
	 */
	private SearchToolTextInputComponent searchField;
	private ClcIconLabel quickLaunchLabel;

	public CommonActionToolboxTab(WorkbenchManager manager) {
		super(manager);
	}
	
	/**
	 * Puts the search field in the center and the launch icon on the east of a BorderLayout strip,
	 * docks the strip at the container's north, then adds the Up-key listener to the tree so focus
	 * can come back to the field.
	 */
	protected void init(JPanel container) {
		super.init(container);
		
		JPanel searchPanel = new JPanel(new BorderLayout());	    
		
		searchField = new SearchToolTextInputComponent();
		searchField.setHintVisible(false);
		searchField.addInputterKeyListener(new SearchToolTextInputKeyListener());
		searchField.addDocumentListener(new SearchToolTextInputListener());
		
		ClcIcon launchIcon = new DefaultClcIcon("actions/launch");
		quickLaunchLabel = new ClcIconLabel(launchIcon, new QuickLaunchRunnable());
		quickLaunchLabel.setToolTipText("Open quick launch");		
		
		searchPanel.add(searchField, BorderLayout.CENTER);
		searchPanel.add(quickLaunchLabel, BorderLayout.EAST);
		container.add(searchPanel, BorderLayout.NORTH);

		final ActionTree actionTree = getActionTree();
		final ToolBoxToSearchBoxListener toolBoxToSearchBoxListener = new ToolBoxToSearchBoxListener();
		actionTree.addKeyListener(toolBoxToSearchBoxListener);
	}

	@Override
	public CommonActionTree getActionTree() {
		// The cast holds only while the tab's tree is a CommonActionTree. Any other tree type
		// throws ClassCastException here, and every listener below calls this.
		return (CommonActionTree) super.getActionTree();
	}

	/**
	 * Each subclass builds its own tree, and the narrowed return type keeps the tree compatible
	 * with the cast in getActionTree.
	 */
	public abstract CommonActionTree createToolboxActionTree(WorkbenchManager manager);

	private class SearchToolTextInputComponent extends GuidedTextInputComponent {

		private static final long serialVersionUID = 1L;

		public SearchToolTextInputComponent() {
			super(SEARCH_BOX_HINT_TEXT, true);
		}
		
		@SuppressWarnings("checkstyle:RedundantModifier")
		protected List<SearchGuide> getGuides() {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Maps the hint text to "" so neither filtering nor quick launch treats the placeholder as a
	 * query. For example, a field reading "<enter tool name>" yields "", and "blast" yields
	 * "blast".
	 */
	private String getSearchText() {
		final String searchText = searchField.getText();
		if (SEARCH_BOX_HINT_TEXT.equals(searchText)) {
			return "";
		}
		return searchText;
	}

	/**
	 * Runs when the launch icon is clicked. It hands the typed text to the finder and then fires
	 * the find_element action with the icon as the event source.
	 */
	private class QuickLaunchRunnable implements Runnable {
		@Override
		public void run() {
			final ActionManager actionManager = getManager().getActionManager();
			final ClcAction finderAction = actionManager.getAction("find_element");
			final String searchText = getSearchText();
			
			// The last choice is set before the action fires, so the finder can already see the
			// typed text when it runs.
			FinderAction.setLastChoice(searchText);
			
			final ActionEvent actionEvent = new ActionEvent(quickLaunchLabel, ActionEvent.ACTION_PERFORMED, "Launch");
			finderAction.actionPerformed(actionEvent);
		}
	}

	private class SearchToolTextInputKeyListener extends KeyAdapter {
		@Override
		public void keyReleased(final KeyEvent e) {
			// Only Down leaves the field. Other keys stay in the box, where the document listener
			// handles them.
			if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				final CommonActionTree actionTree = getActionTree();
				actionTree.focusOnFirstNode();
			}
		}
	}
	
	/**
	 * All three document events lead to the same full re-filter with the current text, so inserts,
	 * deletions and attribute changes behave alike.
	 */
	private class SearchToolTextInputListener implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent e) {
			searchTools();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			searchTools();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			searchTools();
		}

		private void searchTools() {
			final String searchText = getSearchText();
			final CommonActionTree actionTree = getActionTree();
			actionTree.searchTools(searchText);
		}
	}

	/**
	 * Listens for up arrow (KeyEvent.VK_UP) selection changes in the action toolbox tree and moves focus to the search
	 * field once the first node is selected.
	 */
	private class ToolBoxToSearchBoxListener extends KeyAdapter {

		/**
		 * Holds the tree's smallest selected row, recorded when Up is pressed. Starts at -1 so a
		 * release without a recorded press never matches row 0.
		 */
		private int minSelectionRowOnPress = -1;
		
		@Override
		public void keyReleased(final KeyEvent e) {
			if (isKeyUp(e)) {
				int minSelectionRowOnRelease = getMinSelectedRow();
				final CommonActionTree actionTree = getActionTree();
				// If the first row can be selected, focus moves only when Up is pressed while that
				// row is already selected. For example, Up from row 1 lands on row 0 (press 1,
				// release 0, no move), and a second Up gives press 0, release 0, so focus moves.
				// Otherwise, reaching row 0 on release is enough.
				if (actionTree.isFirstItemSelectable()) {
					if (0 == minSelectionRowOnRelease && minSelectionRowOnPress == minSelectionRowOnRelease) {
						searchField.focusOnTextField();
					}
				} else {
					if (0 == minSelectionRowOnRelease) {
						searchField.focusOnTextField();
					}
				}
			}
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			if (isKeyUp(e)) {
				minSelectionRowOnPress = getMinSelectedRow();
			}
		}

		private int getMinSelectedRow() {
			ActionTree actionTree = getActionTree();
			return actionTree.getMinSelectionRow();
		}

		private boolean isKeyUp(final KeyEvent e) {
			return KeyEvent.VK_UP == e.getKeyCode();
		}
	}

}
