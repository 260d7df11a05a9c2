/*
 * Provides an abstract Swing search box: a text field with a collapse/expand toggle, above a
 * result panel holding a scrollable list and a match counter. Subclasses supply the lookup through
 * search(Searcher), the captions through getCaption and the total through getTotalCount. The
 * widget turns typed text into a Searcher, wraps each result in a list entry and refills the
 * shared list model. In eager mode a document listener searches after every edit; otherwise only
 * Enter starts a search, run under a busy window. Picking an entry goes through select, which
 * writes its caption back into the field without searching again and then calls the onSelected
 * hook.
 */
package com.zalvevio.api.clc.gui.search;

import com.zalvevio.api.clc.gui.events.AnyChangeDocumentListener;
import com.zalvevio.api.free.gui.JTextFieldHints;
import com.zalvevio.api.free.gui.components.CollapseExpandLabel;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public abstract class SearchWidget<E> {

	/**
	 * Read once by the constructor, so the result panel starts hidden and the toggle starts
	 * collapsed.
	 */
	private static final boolean SEARCH_RESULT_STARTS_VISIBLE = false;
	protected final JTextField searchField = JTextFieldHints.searchField();
	private final CollapseExpandLabel collapseExpandLabel = new SearchCollapseExpandLabel();
	private final JPanel searchLine = new JPanel(new GridBagLayout());
	private final SearchWidgetCountWidget searchResultCountWidget = new SearchWidgetCountWidget();
	private final DefaultListModel<SearchListEntry> searchResultListModel = new DefaultListModel<>();
	/**
	 * Each row is shown by its caption, since SearchListEntry.toString delegates to getCaption,
	 * and each row gets its own tooltip.
	 */
	protected final JList<SearchListEntry> searchResultList = new ToolTippablePerEntryList(searchResultListModel);
	private final JScrollPane searchResultScrollPane = new JScrollPane(searchResultList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	private final JPanel searchResultPart = new JPanel(new GridBagLayout());

	/**
	 * Mirrors the result panel's visibility; the key listeners read it to decide whether Down and
	 * Escape act on the results.
	 */
	private boolean searchResultVisible;

	/**
	 * A counter rather than a flag, so nested programmatic text changes stay silent; the eager
	 * document listener ignores edits while it is above zero.
	 */
	private int silenceTextListenerCount = 0;


	/**
	 * The init methods call the overridable isSearchEager and isSupportMultiSelect during
	 * construction, so overrides must not rely on subclass fields, which are not yet initialised
	 * at that point.
	 */
	public SearchWidget() {
		initSearchLine();
		initSearchResult();
		setSearchResultVisible(SEARCH_RESULT_STARTS_VISIBLE);
		updateSearchExplanation();
	}

	protected String getSearchExplanation() {
		return "Enter search term";
	}

	public void updateSearchExplanation() {
		String searchExplanation = getSearchExplanation();
		setToolTipText(searchExplanation);
	}

	protected abstract Collection<? extends E> search(Searcher searcher);

	protected abstract String getCaption(E entry);

	protected String getCaptionForSelection(E entry) {
		return getCaption(entry);
	}

	protected abstract int getTotalCount();

	protected void onSelected(E entry) {
	}

	protected void onSelectedMultiple(List<? extends E> entries) {
	}

	protected void onCtrlSelected(E entry) {
	}

	protected void onNothingSelected() {
	}

	protected void select(E entry) {
		String caption = getCaptionForSelection(entry);
		// Set search box text, suppress the resulting search for that text
		silenceTextListenerCount++;
		// The try/finally keeps the silence counter balanced even if setText throws; otherwise the
		// eager listener would stay muted.
		try {
			searchField.setText(caption);
		} finally {
			silenceTextListenerCount--;
		}
		setSearchResultVisible(false);
		onSelected(entry);
	}

	/**
	 * Unlike select, this leaves the field text as typed.
	 */
	protected void selectMultiple(List<? extends E> entries) {
		setSearchResultVisible(false);
		onSelectedMultiple(entries);
	}

	/**
	 * clear calls onChangingSearchTerm first, so subclasses get that hook before
	 * onNothingSelected.
	 */
	protected void deselect() {
		clear();
		onNothingSelected();
	}

	protected void onChangingSearchTerm() {
	}

	protected String getToolTipText(E entry) {
		return getCaptionForSelection(entry);
	}

	public JPanel getSearchLine() {
		return searchLine;
	}

	public void setEnabled(boolean enabled) {
		searchField.setEnabled(enabled);
		collapseExpandLabel.setEnabled(enabled);
		searchResultList.setEnabled(enabled);
	}

	public void setToolTipText(String tooltipText) {
		searchField.setToolTipText(tooltipText);
	}

	public JComponent getSearchResultComponent() {
		return searchResultPart;
	}

	/**
	 * The document listener is attached only in eager mode, so non-eager widgets search only on
	 * Enter; the field takes all spare width (weightx 1) and the next column none.
	 */
	private void initSearchLine() {
		searchField.addKeyListener(new SearchInputKeyListener());
		if (isSearchEager()) {
			searchField.getDocument().addDocumentListener(new SearchInputDocumentListener());
		}
		GridBagConstraints constraints = newConstraints();
		constraints.weightx = 1.0d;
		searchLine.add(searchField, constraints);
		constraints.weightx = 0.0d;
		constraints.gridx++;
		addButtonToSearchLine(searchLine, constraints);
	}

	/**
	 * Override to place other controls at the given cell; skipping the super call leaves the
	 * collapse/expand toggle out of the line.
	 */
	protected void addButtonToSearchLine(JPanel searchLine, GridBagConstraints constraints) {
		searchLine.add(collapseExpandLabel, constraints);
	}

	/**
	 * The scroll pane takes all spare space (weighty 1), and the count widget sits in the next row
	 * at its preferred height.
	 */
	private void initSearchResult() {
		searchResultList.addMouseListener(new SearchResultMouseListener());
		searchResultList.addKeyListener(new SearchResultKeyListener());
		if (isSupportMultiSelect()) {
			searchResultList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			searchResultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		GridBagConstraints constraints = newConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		searchResultPart.add(searchResultScrollPane, constraints);

		constraints.weighty = 0.0d;
		constraints.gridy++;
		searchResultPart.add(searchResultCountWidget.getComponent(), constraints);
	}

	/**
	 * Replaces the whole list contents with the results, in the order the subclass returned them.
	 */
	private void search(String searchText) {
		Searcher searcher = Searcher.of(searchText);
		Collection<? extends E> searchResult = search(searcher);
		List<SearchListEntry> matches = new ArrayList<>(searchResult.size());
		for (E entry : searchResult) {
			matches.add(new SearchListEntry(entry));
		}
		searchResultListModel.clear();
		searchResultListModel.addAll(matches);
		int matchCount = matches.size();

		// Example: zero or three matches always show the list; one match shows the list in eager
		// mode, but in non-eager mode that match is selected at once and the list stays hidden.
		if (matchCount != 1) {
			setSearchResultVisible(true);
		} else if (isSearchEager()) {
			setSearchResultVisible(true);
		} else {
			SearchListEntry match = matches.iterator().next();
			select(match.getEntry());
		}
		searchResultCountWidget.updateMatchCount(matchCount);
	}

	/**
	 * Returns true only when the model holds exactly one row; Enter uses this to accept a sole
	 * match.
	 */
	private boolean selectIfSingleton() {
		if (searchResultListModel.size() == 1) {
			SearchListEntry singleton = searchResultListModel.get(0);
			E entry = singleton.getEntry();
			select(entry);
			return true;
		}
		return false;
	}

	/**
	 * invokeLater defers the focus request until the current event has been handled.
	 */
	protected void regainFocus() {
		SwingUtilities.invokeLater(() -> requestFocus());
	}

	public void requestFocus() {
		searchField.requestFocusInWindow();
	}

	/**
	 * This setText is not silenced, so in eager mode a change queues a search for the empty text,
	 * which fails isValidSearchTerm and only hides the results.
	 */
	public void clear() {
		searchField.setText("");
		searchResultListModel.clear();
		setSearchResultVisible(false);
		searchResultCountWidget.clear();

		onChangingSearchTerm();
	}

	/**
	 * Keeps the flag, the panel and the toggle in step; the toggle shows collapsed whenever
	 * results are hidden.
	 */
	protected void setSearchResultVisible(boolean searchResultVisible) {
		this.searchResultVisible = searchResultVisible;
		searchResultPart.setVisible(searchResultVisible);
		collapseExpandLabel.setState(!searchResultVisible, false);
	}

	public boolean isSearchResultVisible() {
		return searchResultVisible;
	}

	/**
	 * Uses the preferred height, which can be computed even while the panel is hidden.
	 */
	public int getSearchResultHeight() {
		Dimension preferredSize = searchResultPart.getPreferredSize();
		return preferredSize.height;
	}

	protected void setSearchText(String text) {
		searchField.setText(text);
	}
	protected boolean isSearchEager() {
		return true;
	}
	protected boolean isSupportSearchAll() {
		return true;
	}
	protected boolean isSupportMultiSelect() {
		return false;
	}
	/**
	 * Empty text is never valid; whitespace-only text is valid only when search-all is supported,
	 * and Searcher.of turns it into a match-everything search.
	 */
	private boolean isValidSearchTerm(String s) {
		if (isSupportSearchAll()) {
			return Searcher.isSearchAll(s) || Searcher.isSearchSpecific(s);
		} else {
			return Searcher.isSearchSpecific(s);
		}
	}
	protected void onDownArrowSearchResultNotVisible() {
	}
	protected boolean isRegainFocusAfterSelect() {
		return true;
	}
	protected String getSearchText() {
		return searchField.getText();
	}

	/**
	 * Fresh constraints at cell (0,0), filling horizontally with small right and bottom insets;
	 * callers then set weights and move cells.
	 */
	private static GridBagConstraints newConstraints() {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 2, 2, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		return constraints;
	}

	/**
	 * Blank covers both empty and whitespace-only text.
	 */
	protected static boolean isListAll(String searchText) {
		return StringUtils.isBlank(searchText);
	}

	/**
	 * When the toggle reports a new collapsed state, the result panel follows it.
	 */
	private class SearchCollapseExpandLabel extends CollapseExpandLabel {

		private static final long serialVersionUID = 1L;

		public SearchCollapseExpandLabel() {
			super(true, false);
		}

		@Override
		protected void stateChanged(boolean collapsed) {
			setSearchResultVisible(!collapsed);
		}
	}

	private class SearchInputKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			// In eager mode the results already exist, so Enter only accepts a single match;
			// otherwise Enter is what triggers the search.
			if (e.getKeyChar() == '\n') {
				if (isSearchEager()) {
					selectIfSingleton();
				} else {
					e.consume();
					String searchText = getSearchText();
					// Invalid text, such as an empty field, reports nothing selected instead of
					// searching.
					if (!isValidSearchTerm(searchText)) {
						onNothingSelected();
						return;
					}
					JFrame owner = WorkbenchManager.getSharedInstance().getCurrentMainFrame();
					// Whitespace-only text can pass the validity check above, but isListAll
					// rejects it here, so Enter on spaces starts no search.
					if (!isListAll(searchText)) {
						BusyWindow.showBusyMessage("Searching", owner, () -> {
							search(searchText);
							boolean selected = selectIfSingleton();
							// Focus returns to the field when nothing was selected, or after a
							// selection if the subclass asks for it.
							if (isRegainFocusAfterSelect() || !selected) {
								regainFocus();
							}
						});
					}
				}
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_KP_DOWN) {
				// Down moves into the list and selects its first row only while results are
				// showing; otherwise the subclass hook decides what happens.
				if (searchResultVisible) {
					e.consume();
					searchResultList.requestFocusInWindow();
					searchResultList.setSelectedIndex(0);
				} else {
					onDownArrowSearchResultNotVisible();
				}
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && searchResultVisible) {
				e.consume();
				setSearchResultVisible(false);
			} else {
				// Any other key, typing included, tells the subclass that the term is changing.
				onChangingSearchTerm();
			}
		}
	}

	private class SearchInputDocumentListener extends AnyChangeDocumentListener {

		@Override
		protected void update() {
			// Text set programmatically by select is ignored here, so choosing an entry does not
			// start a new search.
			if (silenceTextListenerCount > 0) {
				return;
			}
			String searchText = searchField.getText();
			// The search runs later on the event thread with the text captured now; SearchRunnable
			// compares it with the field before searching.
			SwingUtilities.invokeLater(new SearchRunnable(searchText));
		}

		private class SearchRunnable implements Runnable {

			private final String searchText;

			public SearchRunnable(String searchText) {
				this.searchText = searchText;
			}

			@Override
			public void run() {
				// Stale runs are dropped: if runs for 'a' and 'ab' were both queued before either
				// ran, the 'a' run finds 'ab' in the field and returns, so only the latest text is
				// searched.
				String curSearchText = getSearchText();
				if (!curSearchText.equals(searchText)) {
					return;
				}
				if (isValidSearchTerm(searchText)) {
					search(searchText);
					regainFocus();
				} else {
					setSearchResultVisible(false);
				}
			}
		}
	}

	private class SearchResultKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			// In multi-select mode, several selected rows go to selectMultiple; otherwise the
			// first selected entry goes to select.
			if (e.getKeyChar() == '\n') {
				SearchListEntry selectedValue = searchResultList.getSelectedValue();
				if (selectedValue != null) {
					e.consume();
					E entry = selectedValue.getEntry();
					if (isSupportMultiSelect()) {
						List<SearchWidget<E>.SearchListEntry> selectedValues = searchResultList.getSelectedValuesList();
						if (selectedValues.size() > 1) {
							List<E> entries = new ArrayList<>(selectedValues.size());
							for (SearchListEntry each : selectedValues) {
								entries.add(each.getEntry());
							}
							selectMultiple(entries);
						} else {
							select(entry);
						}
					} else {
						select(entry);
					}
					if (isRegainFocusAfterSelect()) {
						regainFocus();
					}
					// With Ctrl held, onCtrlSelected then receives the first selected entry, even
					// after a multiple selection.
					if (e.isControlDown()) {
						onCtrlSelected(entry);
					}
				}
			} else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_KP_UP) {
				{
					int selectedIndex = searchResultList.getSelectedIndex();
					// Up from the first row, or in an empty list, clears the selection and hands
					// focus back to the field; on other rows the list moves up as usual.
					if (selectedIndex == 0 || searchResultListModel.getSize() == 0) {
						e.consume();
						searchResultList.setSelectedIndices(new int[0]);
						searchField.requestFocusInWindow();
					}
				}
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape in the list always hides the results and returns focus to the field.
				e.consume();
				setSearchResultVisible(false);
				requestFocus();
			}
		}
	}

	private class SearchResultMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// Uses the row the list selected on the first click; unlike Enter, this path does not
			// regain focus or check for Ctrl.
			if (2 == e.getClickCount()) {
				SearchListEntry selectedValue = searchResultList.getSelectedValue();
				if (selectedValue != null) {
					select(selectedValue.getEntry());
				}
			}
		}
	}

	/**
	 * Wraps a result so the list can render it by caption through toString.
	 */
	private class SearchListEntry {

		private final E entry;

		public SearchListEntry(E entry) {
			this.entry = entry;
		}

		public E getEntry() {
			return entry;
		}

		@Override
		public String toString() {
			return getCaption(entry);
		}
	}

	/**
	 * The counter takes its total from the widget's getTotalCount.
	 */
	private class SearchWidgetCountWidget extends SearchCountWidget {

		@Override
		protected String getDefaultText() {
			return "Type a search term";
		}

		@Override
		protected int getTotalCount() {
			return SearchWidget.this.getTotalCount();
		}
	}

	private class ToolTippablePerEntryList extends JList<SearchWidget<E>.SearchListEntry> {

		private static final long serialVersionUID = 1L;

		public ToolTippablePerEntryList(ListModel<SearchWidget<E>.SearchListEntry> dataModel) {
			super(dataModel);
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			// locationToIndex returns the nearest row, or -1 for an empty list, in which case the
			// plain list tooltip is used.
			int index = locationToIndex(event.getPoint());
			if (index >= 0) {
				SearchListEntry searchEntry = getModel().getElementAt(index);
				E entry = searchEntry.getEntry();
				return SearchWidget.this.getToolTipText(entry);
			} else {
				return super.getToolTipText(event);
			}
		}
	}
}
