/*
 * Builds two alternative filter panels that sit above a table: a one-line simple text filter, and
 * an advanced panel of criterion rows (column, operator, text) combined by "Match all" or "Match
 * any". Subclasses supply the table, its models, the workbench manager and the owner, and call
 * createSimpleFilterAddTo and createAdvFilterAddTo to build the panels. The search listener
 * registered in the simple panel uses advSearchActionListener, which only createAdvFilterAddTo
 * creates, so both builders must have run before a search starts. Every search goes through the
 * SearchTableModel, whose listener disables the shared component group, holds a permission
 * controller on the owner and shows progress until the search ends. Filter sets are saved and
 * reloaded through the workbench's TableFilterManager, and saved criteria are matched to the
 * current table's columns by name.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.gui.OneLineShrinkingLayoutManager;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel.CannotSearchInCurrentStateException;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel.SearchCriteria;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel.SearchCriteria.Operator;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel.SearchListener;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.editors.framework.TableFilterManager.TableFilterCriterion;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides the simple and advanced filter widgets
 * above a table normally found in {@link GeneralTableEditor}.
 */
public abstract class GeneralTableHeaderWidget {
  
  /**
   * Shown in the simple panel to switch to the advanced panel; SIMPLE_FILTER_ICON below is shown
   * in the advanced panel to switch back.
   */
  private static final ClcIcon ADVANCED_FILTER_ICON = new DefaultClcIcon("actions/advanced_list_open");
  private static final ClcIcon SIMPLE_FILTER_ICON = new DefaultClcIcon("actions/advanced_list_close");
  private static final ClcIcon ADD_SEARCH_CRITERIA_ICON = new DefaultClcIcon("editoractions/add_new_parameter");
  private static final ClcIcon REMOVE_SEARCH_CRITERIA_ICON = new DefaultClcIcon("editoractions/remove_parameter");
  
  /**
   * Appended to the labels of buttons and menu items that open a further menu or dialog.
   */
  private static final String HORIZONTAL_ELLIPSIS = "\u2026"; // "..."

  /**
   * Tables above this row count are not filtered while typing in the simple field; the user must
   * press Filter or return, and a "Press Filter to apply" hint is shown instead. For example,
   * 10,000 rows still filter live but 10,001 do not.
   */
  private static final int MAX_NUM_ROWS_FOR_DYNAMIC_FILTERING = 10000;

  private static final int TOP_PANELS_TOP_INSET = 3;
  private static final int TOP_PANELS_BOTTOM_INSET = 1;
  private static final int TOP_PANELS_HORIZONTAL_GAPS = 3;
  private static final Dimension TOP_PANEL_MINIMUM_BUTTON_SIZE = new Dimension(20, 0);
  private static final Dimension TOP_PANEL_MINIMUM_LABEL_SIZE = new Dimension(10, 0);
  /**
   * Works out to top 8 (3+5), left 20, bottom 1, right 20; the two inset sets below copy these
   * values.
   */
  private static final Insets TOP_PANELS_NUM_ROWS_LABEL_INSETS = new Insets(TOP_PANELS_TOP_INSET+5, 20, TOP_PANELS_BOTTOM_INSET, 20);
  private static final Insets TOP_PANELS_HEADER_LABEL_INSETS = new Insets(TOP_PANELS_NUM_ROWS_LABEL_INSETS.top, TOP_PANELS_NUM_ROWS_LABEL_INSETS.left, TOP_PANELS_NUM_ROWS_LABEL_INSETS.bottom, 20);
  private static final Insets TOP_PANELS_SEARCH_LABEL_INSETS = new Insets(TOP_PANELS_NUM_ROWS_LABEL_INSETS.top, TOP_PANELS_NUM_ROWS_LABEL_INSETS.left, TOP_PANELS_NUM_ROWS_LABEL_INSETS.bottom, 20);

  /**
   * Texts of the two advanced-panel radio buttons; package-visible so other classes in this
   * package can refer to them.
   */
  static final String MATCH_ALL_TEXT = "Match all";
    
  static final String MATCH_ANY_TEXT = "Match any";

  /**
   * Formats row counts with the default locale's grouping, so 12345 may appear as "12,345".
   */
  private final NumberFormat nf = NumberFormat.getIntegerInstance();
  /**
   * The simple and advanced panels each have their own header and row-count labels;
   * updateByCurrentTable writes the same text into both of each pair.
   */
  private final JLabel headerLabel = new JLabel();
  private final JLabel advHeaderLabel = new JLabel();
  private final JLabel numRowsLabel = new JLabel();
  private final JLabel advNumRowsLabel = new JLabel();
  private SearchTableTextField searchField;
  /**
   * Components enabled and disabled as one group around every search. Rows add and remove entries
   * while the search listener may iterate the list; a copy-on-write list lets that iteration
   * proceed without a ConcurrentModificationException.
   */
  private final List<Component> disableComponentsDuringSearchs = new CopyOnWriteArrayList<>();
  /**
   * One instance is added to the owner when a search starts and removed when it ends, so the
   * removal matches the same object that was added.
   */
  private final PermissionController pc = new SearchPermissionController();
  private JLabel searchStatusLabel;
  /**
   * One popup and its two items are built once and shared by the filter-to-selection buttons of
   * both panels.
   */
  private JPopupMenu filterToSelectionMenu;
  private JMenuItem filterToSelectionMenuItem;
  private JMenuItem clearSelectionFilterMenuItem;
  /**
   * Grid of advanced criterion rows; each row occupies grid row maxYPosition+2 at the time it is
   * placed.
   */
  private JPanel advFiltersPanel;
  /**
   * Holds the advanced Filter button; it is re-added to whichever row is currently last.
   */
  private JPanel advButtonPanel;
  private JButton filterSetsButton;
  private JRadioButton orButton;
  private JRadioButton andButton;
  /**
   * Next free grid row counter for advFiltersPanel. It only grows, even when rows are removed, so
   * a re-placed last row always lands on a fresh grid row below every used one.
   */
  private int maxYPosition = 0;
  /**
   * Criterion rows in the order they were added; the last element is the row that gets the Filter
   * and Filter Sets buttons.
   */
  private final List<FilterRowComponents> filterRows = new ArrayList<>();
  /**
   * The advanced Filter action, shared by the Filter button and by return in every row's text
   * field; disabling it during a search disables the button too.
   */
  private AbstractAction advSearchActionListener;
  private JLabel advSearchStatusLabel;
  /** Used to remember whether to reapply advanced or simple filtering. */
  private String lastSimpleSearch = null;


  
  /** Used for showing messages and dialogs and for accessing the table filter manager. */
  protected abstract WorkbenchManager getManager();

  /** Needed so the update tools can recall it. */
  protected abstract ClcTable getTable();

  /** Needed so the update tools can recall it. */
  protected abstract RepaintableTableModel getTableModel();

  /**
   * Needed so the filters can recall it.
   */
  protected abstract SearchTableModel getSearchTableModel();

  /**
   * This method should return the editor. It is used in conjunct with setting
   * temporary permission controllers.
   */
  protected abstract ClcObject getOwner();

  /**
   * This method should hide the simple filter widget and display the advanced
   * filter widget.
   */
  protected abstract void showAdvancedFilter();
  
  /**
   * This method should hide the advanced filter widget and display the simple
   * filter widget.
   */
  protected abstract void showSimpleFilter();
  
  /**
   * Decides whether reapplyLastFiltering reruns the advanced criteria or the last simple text, and
   * whether closing the sole row triggers a new search.
   */
  protected abstract boolean isAdvancedFiltering();
  
  /**
   * Hook called after the row count changes or the "Press Filter to apply" hint is shown or
   * hidden, so a subclass can resize the surrounding container.
   */
  protected void resizeContainingComponent() {}
  
  /**
   * Returns a new combobox for adding a new row in the advanced filter.
   */
  protected JComboBox<String> createNewColumnBox() {
	RepaintableTableModel tableModel = getTableModel();
    return createDefaultNewColumnBox(tableModel);
  }
  
  /**
   * Items are the model's column names in model order, so a box's selected index equals the model
   * column index that createSearchCriteria passes on. A model with no columns yields an empty box.
   */
  public static JComboBox<String> createDefaultNewColumnBox(RepaintableTableModel tableModel) {
	  String[] columnNames = new String[tableModel.getColumnCount()];
	    for (int i = 0; i < tableModel.getColumnCount(); i++) {
	      columnNames[i] = tableModel.getColumnName(i);
	    }
	    return new JComboBox<>(columnNames);
  }
  
  /**
   * If it is necessary to display the "Filter to Selection" functionality
   * in the {@link #createSimpleFilterAddTo(JPanel)} and
   * {@link #createAdvFilterAddTo(JPanel)} methods, then overwrite this to
   * return true. To handle the functionality, override
   * {@link #filterToSelection()} and {@link #clearSelectionFilter()}.
   */
  protected boolean hasFilterToSelectionButton() {
    return false;
  }
  
  /**
   * This is called if {@link #hasFilterToSelectionButton()} returns true.
   */
  protected void filterToSelection() {
    // Default refuses to run, so a subclass that turns the button on without overriding this fails
    // when the menu item is chosen.
    throw new UnsupportedOperationException("Implement this if hasFilterToSelectionButton returns true");
  }
  
  /**
   * This is called if {@link #hasFilterToSelectionButton()} returns true.
   */
  protected void clearSelectionFilter() {
    throw new UnsupportedOperationException("Implement this if hasFilterToSelectionButton returns true");
  }
  
  /**
   * If {@link #hasFilterToSelectionButton()} returns true, then also overwrite
   * this method to tell the widget if it is currently doing selection filtering
   * or not.
   */
  protected boolean isSelectionFiltering() {
    return false;
  }
  
  /**
   * Should only be ignored in extreme cases when the dynamic filtering must
   * be completely disabled. This is optional to implement, the
   * default is false (nothing is ignored).
   * @return true if this component should not react to any events.
   */
  protected boolean isIgnoreEvents() {
    // Checked by the panel-switch icons, the advanced Filter action, the column box listener and
    // the add-row icon before they act.
    return false;
  }
  
  /**
   * Hook called after criterion rows are removed or the sole row is reset, so a subclass can
   * revalidate the surrounding panel.
   */
  protected void revalidatePanel() {}
  
  /**
   * A subclass should call this method in its update method.
   */
  public void createSimpleFilterAddTo(JPanel view) {
    // Create the view
    view.setLayout(new BoxLayout(view, BoxLayout.Y_AXIS));
    
    // The default simple filter panel
    final JPanel topLine = new JPanel(new OneLineShrinkingLayoutManager(TOP_PANELS_HORIZONTAL_GAPS));
    // The top line sits 3 px below the top and 2 px above the hint line beneath it.
    topLine.setBorder(BorderFactory.createEmptyBorder(TOP_PANELS_TOP_INSET, 0, TOP_PANELS_BOTTOM_INSET+1, 0));
    view.add(topLine);
    topLine.add(OneLineShrinkingLayoutManager.spacer(TOP_PANELS_NUM_ROWS_LABEL_INSETS.left), 3.0);
    topLine.add(numRowsLabel, 6.0);
    topLine.add(OneLineShrinkingLayoutManager.spacer(TOP_PANELS_NUM_ROWS_LABEL_INSETS.right), 3.0);
    // Red bold label filled with search progress by statusChanged and cleared when the search
    // ends.
    searchStatusLabel = new JLabel("");
    searchStatusLabel.setFont(searchStatusLabel.getFont().deriveFont(Font.BOLD, 11));
    searchStatusLabel.setForeground(Color.RED);
    topLine.add(searchStatusLabel, 6.0);
    headerLabel.setMinimumSize(TOP_PANEL_MINIMUM_LABEL_SIZE);
    headerLabel.setName(GeneralTableEditor.SwingComponentName.HEADER_LABEL.name());
    topLine.add(headerLabel, 2.0);
    topLine.add(OneLineShrinkingLayoutManager.glue(), 0.0);
    if (hasFilterToSelectionButton()) {
      AbstractButton filterToSelectionButton = buildFilterToSelectionButtonWithMenu();
      filterToSelectionButton.setMinimumSize(TOP_PANEL_MINIMUM_BUTTON_SIZE);
      // Joins the group disabled while a search runs, as do the field, button and switch icon
      // below.
      disableComponentsDuringSearchs.add(filterToSelectionButton);
      topLine.add(filterToSelectionButton, 4.0);
    }
    // Callback from the search field with its current text; it filters right away only when the
    // table has at most MAX_NUM_ROWS_FOR_DYNAMIC_FILTERING rows.
    searchField = new SearchTableTextField(t -> {
    	RepaintableTableModel tableModel = getTableModel();
    	if (tableModel.getRowCount() <= MAX_NUM_ROWS_FOR_DYNAMIC_FILTERING) {
    		simpleSearch(t);
    	}
    });
    disableComponentsDuringSearchs.add(searchField);
    searchField.setMinimumSize(new Dimension(100, searchField.getMinimumSize().height));
    topLine.add(searchField, 1.0);
    JButton simpleSearchButton = new JButton();
    simpleSearchButton.setMinimumSize(TOP_PANEL_MINIMUM_BUTTON_SIZE);
    disableComponentsDuringSearchs.add(simpleSearchButton);
    // Shared by the Filter button and return in the field; it runs the search with the field's
    // text and puts focus back into the field.
    AbstractAction simpleFilterAction = new AbstractAction("Filter") {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          simpleSearch(searchField.getText());
          searchField.requestFocus();
        }
      };
    simpleSearchButton.setAction(simpleFilterAction);
    searchField.addActionListener(simpleFilterAction); // Make pressing return on the searchField filter
    topLine.add(simpleSearchButton, 5.0);

    // Clicking this icon switches to the advanced panel unless events are being ignored.
    JLabel advLabel = new ClcIconLabel(ADVANCED_FILTER_ICON, () -> {
    	if (isIgnoreEvents()) {
    		return;
    	}
    	showAdvancedFilter();
	});
    advLabel.setToolTipText("Advanced filter");
    disableComponentsDuringSearchs.add(advLabel);
    topLine.add(advLabel, 12.0);
    
    // The lower select table button panel
    final JPanel bottomLine = new JPanel(new OneLineShrinkingLayoutManager(TOP_PANELS_HORIZONTAL_GAPS));
    bottomLine.setBorder(BorderFactory.createEmptyBorder(TOP_PANELS_TOP_INSET, 0, TOP_PANELS_BOTTOM_INSET+1, 0));
    view.add(bottomLine);
    bottomLine.add(OneLineShrinkingLayoutManager.spacer(TOP_PANELS_NUM_ROWS_LABEL_INSETS.left), 2.0);
    bottomLine.add(OneLineShrinkingLayoutManager.glue(), 1.0);
    JLabel pressFilterButtonLabel = new JLabel("Press Filter to apply");
    pressFilterButtonLabel.setMinimumSize(TOP_PANEL_MINIMUM_LABEL_SIZE);
    pressFilterButtonLabel.setFont(pressFilterButtonLabel.getFont().deriveFont(Font.PLAIN, 9));
    pressFilterButtonLabel.setVisible(false);
    bottomLine.add(pressFilterButtonLabel, 2.0);
    // Trailing spacer as wide as the switch icon plus the Filter button plus two gaps, keeping the
    // hint left of those controls; with a 20 px icon and a 60 px button it is 20+60+2*3 = 86 px.
    bottomLine.add(OneLineShrinkingLayoutManager.spacer(advLabel.getPreferredSize().width + simpleSearchButton.getPreferredSize().width + 2*TOP_PANELS_HORIZONTAL_GAPS), 2.0);
    
    // On every text change the hint shows only when the field is non-empty and the table exceeds
    // the dynamic limit; with 15,000 rows, typing "abc" shows it and clearing the field hides it
    // again.
    searchField.getDocument().addDocumentListener(new DocumentListener() {
		private void update(DocumentEvent e) {
	    	RepaintableTableModel tableModel = getTableModel();
	    	pressFilterButtonLabel.setVisible(e.getDocument().getLength() > 0 && tableModel.getRowCount() > MAX_NUM_ROWS_FOR_DYNAMIC_FILTERING);
	    	resizeContainingComponent();
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			update(e);
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			update(e);
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			update(e);
		}
	});
    
    SearchTableModel searchTableModel = getSearchTableModel();
    // Locks the widget for the duration of each search and unlocks it afterwards.
    searchTableModel.addSearchListener(new SearchListener() {
		// Progress timer for the running search; the assert in searchStarted expects no search to
		// start while another one's timer is still running.
		Timer t = null;
		@Override
		public void searchStarted(Activity activity) throws CannotSearchInCurrentStateException {
			StringBuffer sb = new StringBuffer();
			ClcObject owner = getOwner();
			// If the owner refuses the controller, the reason is shown and the exception stops the
			// search before anything is disabled.
			if (!PermissionToolsBasic.addPermissionControllerIfAllowed(owner, pc, sb)) {
				ClcMessages.showInformation(getManager().getCurrentMainFrame(), sb.toString(), "Info");
				throw new CannotSearchInCurrentStateException(sb.toString());
			}
			advSearchActionListener.setEnabled(false);
			for (Component component : disableComponentsDuringSearchs) {
				component.setEnabled(false);
			}
			assert t == null;
			// Every 200 ms shows the current activity and its progress as a whole percent;
			// progress 0.456 gives (int)45.6 = 45, shown as "45%".
			t = new Timer(200, evt -> statusChanged(activity.getCurrentActivity() + " " + (int)(100.0*activity.getProgress()) + "%"));
			t.start();
		}
		@Override
		public void searchEnded() {
			// Stops the timer only if searchStarted created one, then clears it so the next search
			// can start a new one.
			if (t != null) {
				t.stop();
				t = null;
			}
			statusChanged("");
			advSearchActionListener.setEnabled(true);
			for (Component component : disableComponentsDuringSearchs) {
				component.setEnabled(true);
			}
			ClcObject owner = getOwner();
			// Removes the same controller instance that searchStarted added, releasing the owner.
			owner.removePermissionController(pc);
		}
    });
  }

  /**
   * For internal purpose only.
   */
  public class AdvFilterOutcome {
      public Dimension getSizePerCriteria() {
        return advFiltersPanel.getPreferredSize();
      }
  }
  
  /**
   * A subclass should call this method in its update method.
   * @param advFilterPanel the container of the advanced filter
   * @return information about how the panel was laid out
   */
  public AdvFilterOutcome createAdvFilterAddTo(JPanel advFilterPanel) {
    // Top grid row: row count (x 0), status (x 1), header label taking spare width (x 2), optional
    // filter-to-selection button (x 3), match any/all buttons (x 4) and switch icon (x 5); the
    // criteria panel fills grid row 1.
    advFilterPanel.setLayout(new GridBagLayout());

    advFiltersPanel = new JPanel(new GridBagLayout());
    
    JPanel andOrPanel = new JPanel(new GridBagLayout());
    
    orButton = new JRadioButton(MATCH_ANY_TEXT);
    disableComponentsDuringSearchs.add(orButton);
    orButton.setToolTipText("Rows that satisfy at least one of the filters will be kept");
    andButton = new JRadioButton(MATCH_ALL_TEXT);
    disableComponentsDuringSearchs.add(andButton);
    andButton.setToolTipText("Rows that satisfy all of the filters will be kept");
    // "Match all" is the default, so criteria are combined with AND until the user chooses
    // otherwise or a loaded filter set says otherwise.
    andButton.setSelected(true);
    ButtonGroup bg = new ButtonGroup();
    bg.add(orButton);
    bg.add(andButton);
    
    advFilterPanel.add(advNumRowsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, TOP_PANELS_NUM_ROWS_LABEL_INSETS, 0, 0));
    advHeaderLabel.setMinimumSize(new Dimension(20, advHeaderLabel.getMinimumSize().height));
    advSearchStatusLabel = new JLabel("");
    advSearchStatusLabel.setFont(advSearchStatusLabel.getFont().deriveFont(Font.BOLD, 11));
    advSearchStatusLabel.setForeground(Color.red);
    advFilterPanel.add(advSearchStatusLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, TOP_PANELS_SEARCH_LABEL_INSETS, 0, 0));
    advFilterPanel.add(advHeaderLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, TOP_PANELS_HEADER_LABEL_INSETS, 0, 0));
    if (hasFilterToSelectionButton()) {
      AbstractButton filterToSelectionButton = buildFilterToSelectionButtonWithMenu();
      disableComponentsDuringSearchs.add(filterToSelectionButton);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 3;
      gbc.gridy = 0;
      gbc.weightx = 1.0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(TOP_PANELS_TOP_INSET, 0, TOP_PANELS_BOTTOM_INSET, 3);
      advFilterPanel.add(filterToSelectionButton, gbc);
    }
    // The criteria panel spans five grid columns from column 0 and stretches horizontally.
    advFilterPanel.add(advFiltersPanel, new GridBagConstraints(0, 1, 5, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 2, 0), 0, 0));
    
    advFilterPanel.add(andOrPanel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    andOrPanel.add(orButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
    andOrPanel.add(andButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
    JLabel advLabel = new ClcIconLabel(SIMPLE_FILTER_ICON, () -> {
    	if (isIgnoreEvents()) {
    		return;
    	}
    	showSimpleFilter();
	});
    disableComponentsDuringSearchs.add(advLabel);
    advLabel.setToolTipText("Simple filter");
    advFilterPanel.add(advLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 1, 3), 0, 0));
    // Runs an advanced search with the current rows and the any/all choice. At most one row field
    // has focus; it is remembered before the search and refocused afterwards. The event is not
    // read, so callers pass null.
    advSearchActionListener = new AbstractAction("Filter") {

      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
    	if (isIgnoreEvents()) {
    		return;
    	}
        JComponent searchFieldWithFocus = null;
        for (int i = 0; i < filterRows.size(); i++) {
          if (filterRows.get(i).searchField.hasFocus()) {
            searchFieldWithFocus = filterRows.get(i).searchField;
          }
        }
        List<SearchTableModel.SearchCriteria> scs = createSearchCriteria();
        advancedSearch(scs, orButton.isSelected());
        if (searchFieldWithFocus != null) {
          searchFieldWithFocus.requestFocusInWindow();
        }
      }
    };

    // Opens the menu of saved filter sets; placed on the last criterion row by
    // placeFilterSetsButton.
    filterSetsButton = new JButton("Filter Sets" + HORIZONTAL_ELLIPSIS);
    filterSetsButton.addActionListener(e -> {
    	showFilterSetsMenu(filterSetsButton);
    });

    // The button takes its text and enabled state from the shared action.
    JButton searchButton = new JButton(advSearchActionListener); // the advSearchActionListener has the name "Filter"
    advButtonPanel = new JPanel();
    advButtonPanel.setLayout(new BoxLayout(advButtonPanel, BoxLayout.LINE_AXIS));
    advButtonPanel.add(Box.createHorizontalGlue());
    advButtonPanel.add(searchButton);
    
    // Add the first empty filtering parameters row
    addNewSearchCriteria();
    
    return new AdvFilterOutcome();
  }

  /**
   * Updates whichever status labels have been created, so it works when only one of the two panels
   * was built.
   */
  public void statusChanged(String newStatus) {
    if (searchStatusLabel != null) {
      statusChanged(searchStatusLabel, newStatus);
    }
    if (advSearchStatusLabel != null) {
      statusChanged(advSearchStatusLabel, newStatus);
    }
  }

  /**
   * Rows shown as a single number when no rows are hidden, or "filtered / all" otherwise; 250 of
   * 1,000 rows gives "Rows: 250 / 1,000". Header texts are repeated as tooltips. A null table
   * model leaves all labels unchanged.
   */
  public void updateByCurrentTable() {
	RepaintableTableModel tableModel = getTableModel();
	if (tableModel != null) {
	    SearchTableModel searchTableModel = getSearchTableModel();
	    int filterRowCount = searchTableModel.getRowCount();
	    int allRowCount = tableModel.getRowCount();
	    String countString;
	    if (filterRowCount == allRowCount) {
	      countString = nf.format(filterRowCount);
	    } else {
	      countString = nf.format(filterRowCount) + " / " + nf.format(allRowCount);
	    }
	    numRowsLabel.setText("Rows: " + countString);
	    advNumRowsLabel.setText("Rows: " + countString);
	    headerLabel.setText(tableModel.getHeaderText());
	    headerLabel.setToolTipText(headerLabel.getText());
	    advHeaderLabel.setText(tableModel.getHeaderText());
	    advHeaderLabel.setToolTipText(advHeaderLabel.getText());
	  }
  }
  
  /**
   * Advanced mode rebuilds criteria from the rows as they stand now; simple mode passes the
   * remembered text on exactly as it was stored.
   */
  public void reapplyLastFiltering() {
    if (isAdvancedFiltering()) {
      advancedSearch(createSearchCriteria(), orButton.isSelected());
    }
    else {
      simpleSearch(lastSimpleSearch);
    }
  }
  
  /**
   * Each panel gets its own button, but all share one popup. On each click the items are
   * re-enabled from the current state: "Filter to selected rows" only with at least one selected
   * row, "Clear selection filter" only while selection filtering.
   */
  private AbstractButton buildFilterToSelectionButtonWithMenu() {
    JButton button = new JButton("Filter to Selection" + HORIZONTAL_ELLIPSIS);
    button.setToolTipText("Show all or only selected rows");
    if (filterToSelectionMenu == null) {
      filterToSelectionMenu = new ClcPopupMenu();
      filterToSelectionMenuItem = new JMenuItem("Filter to selected rows");
      filterToSelectionMenuItem.addActionListener(e -> filterToSelection());
      filterToSelectionMenu.add(filterToSelectionMenuItem);
      clearSelectionFilterMenuItem = new JMenuItem("Clear selection filter");
      clearSelectionFilterMenuItem.addActionListener(e -> clearSelectionFilter());
      filterToSelectionMenu.add(clearSelectionFilterMenuItem);
    }
    button.addActionListener(e -> {
		if (e.getSource() instanceof Component) {
			ClcTable table = getTable();
			filterToSelectionMenuItem.setEnabled(table.getSelectedRowCount() > 0);
			clearSelectionFilterMenuItem.setEnabled(isSelectionFiltering());
		    Component source = (Component) e.getSource();
		    filterToSelectionMenu.show((Component) source, 0, source.getHeight());
		}
	});
    return button;
  }
  
  /**
   * One criterion per row that has both an operator and a column selected; other rows are skipped.
   * The text is trimmed, so "  abc " becomes "abc". The column index is the box index, which for
   * the default box is the model column index.
   */
  private List<SearchTableModel.SearchCriteria> createSearchCriteria() {
    List<SearchTableModel.SearchCriteria> scs = new ArrayList<>();
    for (int i = 0; i < filterRows.size(); i++) {
      Object selectedOperator = filterRows.get(i).operatorBox.getSelectedItem();
      int selectedColumnIndex = filterRows.get(i).columnBox.getSelectedIndex();
      if (selectedOperator != null && selectedColumnIndex != -1) {
        SearchTableModel.SearchCriteria sc =
            new SearchTableModel.SearchCriteria((SearchTableModel.SearchCriteria.Operator) selectedOperator, selectedColumnIndex, filterRows.get(i).searchField.getText().trim());
        scs.add(sc);
      }
    }
    return scs;
  }
  
  /** 
   * Shows menu with options for saving, applying and managing filters 
   */
  private void showFilterSetsMenu(JButton filterSetsButton) {
    ClcPopupMenu menu = new ClcPopupMenu();

    JMenuItem saveFiltersItem = new JMenuItem("Save Filters" + HORIZONTAL_ELLIPSIS);
    saveFiltersItem.addActionListener(e -> {
    	saveFilters();
	});
    menu.add(saveFiltersItem);
    JMenuItem manageFiltersSetsItem = new JMenuItem("Manage Filter Sets" + HORIZONTAL_ELLIPSIS);
    manageFiltersSetsItem.addActionListener(e -> {
    	manageFilterSets();
    });
    menu.add(manageFiltersSetsItem);
    menu.add(new JSeparator());

    Map<String, TableFilterManager.TableFilter> filterSets = getManager().getTableFilterManager().getFilterSets();
    
    for (Entry<String, TableFilterManager.TableFilter> entry : filterSets.entrySet()) {
      JMenuItem filterItem = new JMenuItem(entry.getKey());
      filterItem.addActionListener(e -> {
    	  applyFilters(entry.getValue(), getManager().getMainFrame());
      });
      menu.add(filterItem);
    }
    menu.show(filterSetsButton, 0, filterSetsButton.getHeight());
  }
  
  /**
   * Stores criteria by column name and operator enum name rather than by index, which lets
   * applyFilters match them against other tables; the any/all choice comes from orButton.
   */
  private void saveFilters() {
    List<SearchTableModel.SearchCriteria> searchCriteriaList = createSearchCriteria();
    ClcTableModel tableModel = getTableModel();
    List<TableFilterCriterion> tableFilters = searchCriteriaList.stream()
    		.map(sc -> new TableFilterCriterion(tableModel.getColumnName(sc.getColumnIndex()), sc.getOperand().name(), sc.getSearchString()))
    		.collect(Collectors.toList());
    ClcDialog dialog = new SaveFilterSetDialog(getManager().getMainFrame(), getManager().getTableFilterManager(), orButton.isSelected(), tableFilters);
    dialog.setVisible(true);
  }

  private void manageFilterSets() {
    ClcDialog dialog = new ManageFilterSetsDialog(
    		getManager().getMainFrame(),
    		getManager().getTableFilterManager(),
    		(filters, parent) -> applyFilters(filters, parent));
    dialog.setVisible(true);
  }
  
  /**
   * Converts a saved set into rows for this table. A criterion matches the first column whose name
   * equals its saved name ignoring case, and only when that column offers an operator whose enum
   * name equals the saved operand exactly. A saved column "Length" therefore matches a column
   * "LENGTH". Unmatched criteria are collected for a warning.
   */
  private void applyFilters(TableFilterManager.TableFilter filter, Component parent) {
	  RepaintableTableModel tableModel = getTableModel();
	  
	  // Preloading filters with values that match in the current table.
	  List<FilterRowValues> matchedFilterRowValues = new ArrayList<>();
	  List<TableFilterManager.TableFilterCriterion> unmatchedFilters = new ArrayList<>();
	  
	  for (TableFilterCriterion criterion : filter.getFilterCriteria()) {
		  boolean filterMatched = false;
		  for (int i = 0; i < tableModel.getColumnCount(); i++) {
			  if (tableModel.getColumnName(i).equalsIgnoreCase(criterion.getColumnName())) {
				  EnumSet<SearchTableModel.SearchCriteria.Operator> operators = TableFilterTools.getOperatorsForColumn(getTableModel(), i);
				  for (SearchCriteria.Operator operator : operators) {
					if (operator.name().equals(criterion.getOperand())) {
			  			matchedFilterRowValues.add(new FilterRowValues(i, operator, criterion.getSearchString()));
			  			filterMatched = true;
					}
				  }
			  }
			  // Stops at the first column that matched; a column with the right name but without
			  // the saved operator does not stop the scan, so later columns of the same name are
			  // still tried.
			  if (filterMatched) {
				  break;
			  }
		  }
		  if (!filterMatched) {
			  unmatchedFilters.add(criterion);
		  }
	  }
	  
	  // Setting the global filter logic operation (any or all).
	  if (filter.getMatchAny()) {
		  orButton.setSelected(true);
	  } else {
		  andButton.setSelected(true);
	  }
	  
	  // Add filters + delete existing filter criterion rows
	  addAdvancedFilters(matchedFilterRowValues, true);
	  
	  // The warning text tells apart a partly loaded set from one where no criterion fitted the
	  // table.
	  if (unmatchedFilters.size() > 0) {
		  String title = matchedFilterRowValues.size() > 0 ? "Unable to apply all filters" : "Filter set not loaded";
		  String message = matchedFilterRowValues.size() > 0 ? "Only the filter criteria referring to columns present in the table have been loaded." : "Filter set not loaded. None of the filter criteria refer to columns present in the table.";
		  ClcMessages.showWarning(parent, message, title);
	  }
  }
  
  /**
   * Remembers the text so reapplyLastFiltering can repeat it; advancedSearch clears it to mark
   * advanced filtering as the last kind.
   */
  private void simpleSearch(String string) {
	SearchTableModel searchTableModel = getSearchTableModel();
    searchTableModel.search(string);
    lastSimpleSearch = string;
  }
  
  private void advancedSearch(List<SearchTableModel.SearchCriteria> searchCriteria, boolean useOr) {
	SearchTableModel searchTableModel = getSearchTableModel();
	searchTableModel.search(searchCriteria, useOr);
    lastSimpleSearch = null;
  }
  
  /**
   * Builds one criterion row on grid row maxYPosition+2. Columns are: Filter Sets button (x 0),
   * stretching spacer (x 1), column box (x 2), operator box (x 3), text field (x 4-5), add icon (x
   * 6), remove icon (x 7), Filter button panel (x 8). Adding the Filter Sets button and the button
   * panel again moves them to this new row, since a component has only one place in a container.
   */
  private void addNewSearchCriteria() {
    
    JLabel rightAligner = new JLabel();
    placeRightAligner(advFiltersPanel, rightAligner);
    JTextField searchField = new JTextField();
    disableComponentsDuringSearchs.add(searchField);
    searchField.setColumns(15);
    // Return in this field runs the advanced filter.
    searchField.addActionListener(advSearchActionListener);
    searchField.setMinimumSize(new Dimension(70, searchField.getMinimumSize().height));
    
    final JComboBox<String> columnBox = createNewColumnBox();
    disableComponentsDuringSearchs.add(columnBox);
    placeColumnBox(advFiltersPanel, columnBox);
    // A box with preferred width 300 gets minimum min(150, 200) + 24 = 174; one with 120 gets 80 +
    // 24 = 104.
    updateMinimumSize(columnBox);
    // Recomputed on show and resize because the box's preferred width can change after it is first
    // laid out.
    columnBox.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        updateMinimumSize(columnBox);
      }
      @Override
      public void componentResized(ComponentEvent e) {
        updateMinimumSize(columnBox);
      }
    });
    
    // Minimum width comes from the same two-thirds rule as the column box, worked out anew on
    // every call, without the extra 24 px.
    final JComboBox<SearchTableModel.SearchCriteria.Operator> operatorBox = new JComboBox<SearchTableModel.SearchCriteria.Operator>() {
      private static final long serialVersionUID = 1L;
      @Override
      public Dimension getMinimumSize() {
        return new Dimension(getComboBoxMinimumWidth(this), super.getMinimumSize().height);
      }
    };
    disableComponentsDuringSearchs.add(operatorBox);
    placeOperatorBox(advFiltersPanel, operatorBox);
    placeSearchField(advFiltersPanel, searchField);
    
    // Fills the operators for the initially selected column before the listener is attached;
    // afterwards each column change refills them.
    updateOperatorBox(columnBox, operatorBox);
    columnBox.addActionListener(e -> {
    	if (isIgnoreEvents()) {
    		return;
    	}
        updateOperatorBox(columnBox, operatorBox);
    });
    final ClcFocusLabel openButton = new ClcFocusLabel(ADD_SEARCH_CRITERIA_ICON);
    openButton.setDisabledIcon(ADD_SEARCH_CRITERIA_ICON.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
    disableComponentsDuringSearchs.add(openButton);
    openButton.setToolTipText("Add new filter criterion");
    // Clicks only count while the icon is enabled, so no rows can be added during a search; after
    // adding, the panel scrolls so the bottom row with its buttons is visible.
    openButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
    	if (isIgnoreEvents()) {
    		return;
    	}
    	if (e.getComponent().isEnabled()) {
    		addNewSearchCriteria();
            resizeContainingComponent();
            // Scroll to the bottom (to show the buttons)
            advFiltersPanel.scrollRectToVisible(new Rectangle(new Point(0, advFiltersPanel.getPreferredSize().height)));
    	} else {
    		return;
    	}
      }
    });
    placeOpenButton(advFiltersPanel, openButton);

    // The close button is set afterwards because its doClose refers to this record.
    final FilterRowComponents filterRowComponents = new FilterRowComponents(rightAligner, searchField, columnBox, operatorBox, openButton);

    filterRows.add(filterRowComponents);
    
    // Does nothing while this label is not valid in the AWT layout sense. With several rows it
    // removes its own row; with a single row it empties that row instead, so the panel never has
    // zero rows.
    final CloseButton closeButton = new CloseButton(REMOVE_SEARCH_CRITERIA_ICON) {
      @Override
      public void doClose() {
    	if (!isValid()) {
    		return;
    	}
        if (filterRows.size() > 1) {
          removeAdvancedFilters(List.of(filterRowComponents));
        }
        else if (filterRows.size() == 1) {
        	// Case when user clicks on the close button corresponding to the
        	// final criterion row. In this case, we clear the user input for
        	// that criterion row, but we do not remove the criterion row itself.

          	final FilterRowComponents firstFilterRow = filterRows.get(0);
          	
          	// Set first item in column box active (cleaning up after previous filter set loading).
          	if (firstFilterRow.getColumnBox().getItemCount() > 0) {
          		// Resets to the first column and first operator, undoing choices left by a loaded
          		// filter set.
          		firstFilterRow.getColumnBox().setSelectedIndex(0);
          		firstFilterRow.getOperatorBox().setSelectedIndex(0);
          	}
          	
            // Reset user input search string in filtering text field
        	firstFilterRow.getSearchField().setText(null);
            advFiltersPanel.revalidate();
            advFiltersPanel.repaint();
            revalidatePanel();
            // Only in advanced mode: reruns the search with no criteria.
            if (isAdvancedFiltering()) {
            	// Initiate search but without any search criteria.
            	advancedSearch(Collections.emptyList(), false);
            }
        }

      }
    };
    // Places the remove icon, then moves the Filter button panel and the Filter Sets button onto
    // this row, then advances the grid row counter so the next row goes below.
    filterRowComponents.setCloseButton(closeButton);
    disableComponentsDuringSearchs.add(closeButton);
    placeCloseButton(advFiltersPanel, closeButton);
    placeAdvButtonPanel(advFiltersPanel);
    placeFilterSetsButton(advFiltersPanel);
    maxYPosition++;
    
  }

	/**
	 * Each place method puts its component on grid row maxYPosition+2; calling it again for a
	 * component already in the panel moves it there.
	 */
	private void placeRightAligner(JPanel filterPanel, JLabel rightAligner) {
		filterPanel.add(rightAligner, new GridBagConstraints(1, maxYPosition+2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}
  
    private void placeFilterSetsButton(JPanel filterPanel) {
      filterPanel.add(filterSetsButton, new GridBagConstraints(0, maxYPosition+2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    private void placeColumnBox(JPanel filterPanel, JComboBox<String> columnBox) {
        filterPanel.add(columnBox, new GridBagConstraints(2, maxYPosition+2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 5), 0, 0));
    }
    private void placeOperatorBox(JPanel filterPanel, JComboBox<Operator> operatorBox) {
        filterPanel.add(operatorBox, new GridBagConstraints(3, maxYPosition+2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 5), 0, 0));
    }
    private void placeSearchField(JPanel filterPanel, JTextField searchField) {
        filterPanel.add(searchField, new GridBagConstraints(4, maxYPosition+2, 2, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 2), 0, 0));
    }
    private void placeOpenButton(JPanel filterPanel, ClcFocusLabel openButton) {
        filterPanel.add(openButton, new GridBagConstraints(6, maxYPosition+2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 3, 1, 3), 0, 0));
    }
    private void placeCloseButton(JPanel filterPanel, ClcFocusLabel closeButton) {
        filterPanel.add(closeButton, new GridBagConstraints(7, maxYPosition+2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 3, 1, 3), 0, 0));
    }
    private void placeAdvButtonPanel(JPanel filterPanel) {
        filterPanel.add(advButtonPanel, new GridBagConstraints(8, maxYPosition+2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 3, 1, 3), 0, 0));
    }
    
  /**
   * Two thirds of the preferred width, capped at 150 px; a preferred width of 90 gives 60, one of
   * 300 gives 150.
   */
  private static int getComboBoxMinimumWidth(Component component) {
    return Math.min(150, (int)(component.getPreferredSize().width / 1.5));
  }
  
  /**
   * Empties the operator box first, so it stays empty when there are no columns or none is
   * selected. Otherwise it lists the operators TableFilterTools allows for the selected column and
   * reinstalls item tooltips on both boxes.
   */
  private void updateOperatorBox(final JComboBox<String> columnBox, final JComboBox<Operator> operatorBox) {
	operatorBox.removeAllItems();
	if (columnBox.getItemCount() == 0) {
		return;
	}
    int selectedIndex = columnBox.getSelectedIndex();
    if (selectedIndex == -1) {
    	return;
    }
    for (Operator operand : TableFilterTools.getOperatorsForColumn(getTableModel(), selectedIndex)) {
      operatorBox.addItem(operand);
    }
    setComboBoxToolTip(columnBox);
    setComboBoxToolTip(operatorBox);

  }

  /**
   * Installs a fresh renderer whose tooltips are the items' own text, in item order, so hovering
   * an item shows its full text.
   */
  private static void setComboBoxToolTip(JComboBox<?> box) {
	ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
	box.setRenderer(renderer);
	List<String> tooltips = CreateList.of();
	int n = box.getItemCount();
	for (int i=0; i<n; i++) {
		tooltips.add(box.getItemAt(i).toString());
	}
	renderer.setTooltips(tooltips);
  }

  private static void updateMinimumSize(JComboBox<String> columnBox) {
    // Fixed 24 px added to the computed minimum width of the column box.
    final int handleSpace = 24;
    Dimension minimumSize = new Dimension(getComboBoxMinimumWidth(columnBox) + handleSpace, columnBox.getMinimumSize().height);
    columnBox.setMinimumSize(minimumSize);
    columnBox.revalidate();
  }

  /**
   * Add rows with given filter values and (optionally) delete existing filter criterion rows.
   * 
   * @param rows - the row filter values to add
   * @param deleteExistingRows - if true, the existing filter criterion rows will be deleted.
   */
  private void addAdvancedFilters(List<FilterRowValues> rows, boolean deleteExistingRows) {
	  // Snapshot of the rows present before adding, so that only these are removed afterwards and
	  // the new ones stay.
	  List<FilterRowComponents> existingRows = List.copyOf(filterRows);  
	  
	  for (FilterRowValues filterRowValues : rows) {
		  addNewSearchCriteria();
		  // addNewSearchCriteria appends, so the last row is the one just built.
		  FilterRowComponents filterRowComponents = filterRows.get(filterRows.size() - 1); // Last added search criteria row
		  filterRowComponents.columnBox.setSelectedIndex(filterRowValues.columnIndex);
		  filterRowComponents.operatorBox.setSelectedItem(filterRowValues.operator);
		  filterRowComponents.searchField.setText(filterRowValues.searchString);
	  }
	  // Nothing is refreshed or searched when no rows were given.
	  if (rows.size() > 0) {
		  // update GUI and perform search
		  if (deleteExistingRows) {
			  removeAdvancedFilters(existingRows);
		  }
		  resizeContainingComponent();
		  // Scroll to the bottom (to show the buttons)
		  advFiltersPanel.scrollRectToVisible(new Rectangle(new Point(0, advFiltersPanel.getPreferredSize().height)));
		  // Runs the advanced search at once with the new rows; the action ignores its event.
		  advSearchActionListener.actionPerformed(null);
	  }
  }
  
  /**
   * Removes each row's components from the panel and from the search-disable group, so they are
   * not re-enabled later. The Filter Sets button and Filter button panel are left in place here
   * and moved to the last row afterwards.
   */
  private void removeAdvancedFilters(List<FilterRowComponents> rows) {
	  for (FilterRowComponents filterRowComponents : rows) {
		  advFiltersPanel.remove(filterRowComponents.getRightAligner());
		  advFiltersPanel.remove(filterRowComponents.getSearchField());
		  advFiltersPanel.remove(filterRowComponents.getColumnBox());
		  advFiltersPanel.remove(filterRowComponents.getOperatorBox());
		  advFiltersPanel.remove(filterRowComponents.getCloseButton());
		  advFiltersPanel.remove(filterRowComponents.getOpenButton());
		  disableComponentsDuringSearchs.remove(filterRowComponents.getSearchField());
		  disableComponentsDuringSearchs.remove(filterRowComponents.getColumnBox());
		  disableComponentsDuringSearchs.remove(filterRowComponents.getOperatorBox());
		  disableComponentsDuringSearchs.remove(filterRowComponents.getOpenButton());
		  disableComponentsDuringSearchs.remove(filterRowComponents.getCloseButton());
		  filterRows.remove(filterRowComponents);
	  }
	  
	  // Re-places every component of the remaining last row on a fresh grid row, bringing the
	  // shared buttons with it; when no rows remain, a blank row is added instead.
	  if (filterRows.size() > 0) {
		  // Re-place the components of the final row in the filter panel
		  FilterRowComponents lastFilterRow = filterRows.get(filterRows.size() - 1);
		  placeRightAligner(advFiltersPanel, lastFilterRow.getRightAligner());
		  placeFilterSetsButton(advFiltersPanel);
          placeColumnBox(advFiltersPanel, lastFilterRow.getColumnBox());
          placeOperatorBox(advFiltersPanel, lastFilterRow.getOperatorBox());
          placeSearchField(advFiltersPanel, lastFilterRow.getSearchField());
          placeOpenButton(advFiltersPanel, lastFilterRow.getOpenButton());
          placeCloseButton(advFiltersPanel, lastFilterRow.getCloseButton());
          placeAdvButtonPanel(advFiltersPanel);
	  } else { // Simply add a new filter criterion row (without any data) 
		  addNewSearchCriteria();
	  }
	  
	  // Revalidate panels after components have been added or removed, then increase max filter panel row index
	  resizeContainingComponent();
	  revalidatePanel();
	  // Advances past the grid row just used, so a later re-placement or new row goes below it.
	  maxYPosition++;
  }
  
  /**
   * Runs later on the event thread. When the advanced panel is not showing, it switches to it and
   * writes the criterion into the last existing row; otherwise it appends a new row. Both paths
   * run the advanced search.
   */
  public void addAndShowAdvancedFilter(final int column, final SearchTableModel.SearchCriteria.Operator operator, final String search) {
	  SwingUtilities.invokeLater(() -> {
		  if (!isAdvancedFiltering()) {
			  showAdvancedFilter();
			  FilterRowComponents filterRowComponents = filterRows.get(filterRows.size() - 1);
			  filterRowComponents.columnBox.setSelectedIndex(column);
			  filterRowComponents.operatorBox.setSelectedItem(operator);
			  filterRowComponents.searchField.setText(search);
			  advSearchActionListener.actionPerformed(null);
		  } else {
			  addAdvancedFilters(List.of(new FilterRowValues(column, operator, search)), false);
		  }
      });
  }
  
  /**
   * Brings the rows' column boxes in line with the table's current columns. The first row's items
   * are compared with a fresh box; equal lists mean nothing to do. Otherwise each row is refilled,
   * keeping its column and operator when the column name still exists, and rows whose column
   * vanished are closed.
   */
  public void updateAdvancedFilter() {
    if (filterRows.size() == 0) {
      return;
    }
    JComboBox<String> box = filterRows.get(0).columnBox;
    JComboBox<String> updatedBox = createNewColumnBox();
    boolean diff = updatedBox.getItemCount() != box.getItemCount();
    if (!diff) {
      for (int i=0; i<box.getItemCount(); i++) {
        if (!box.getItemAt(i).equals(updatedBox.getItemAt(i))) {
          diff = true;
          break;
        }
      }
    }
    if (!diff) {
      return;
    }
    DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
    List<Integer> indicesOfSearchCriteriasToRemove = new ArrayList<>();
    for (int i=0; i<filterRows.size(); i++) {
      FilterRowComponents filterRowComponents = filterRows.get(i);
      JComboBox<String> columnBox = filterRowComponents.columnBox;
      Object selectedItem = columnBox.getSelectedItem();
      Object selectedOperator = filterRowComponents.operatorBox.getSelectedItem();
      columnBox.removeAllItems();
      // A plain renderer is set first; setComboBoxToolTip then replaces it with one holding the
      // new tooltips.
      columnBox.setRenderer(defaultRenderer);
      boolean oldSelectionStillPresent = false;
      for (int j=0; j<updatedBox.getItemCount(); j++) {
        String item = updatedBox.getItemAt(j);
        columnBox.addItem(item);
        // Remembers whether the row's previous column name is still among the new items.
        if (item.equals(selectedItem)) {
          oldSelectionStillPresent = true;
        }
      }
      if (!oldSelectionStillPresent) {
        indicesOfSearchCriteriasToRemove.add(i);
      }
      setComboBoxToolTip(columnBox);
      if (selectedItem != null) {
        // doesn't do anything if it's not present
        columnBox.setSelectedItem(selectedItem);
      }
      // Two-thirds rule without the extra 24 px that updateMinimumSize adds.
      columnBox.setMinimumSize(new Dimension(getComboBoxMinimumWidth(columnBox), columnBox.getMinimumSize().height));
      // Changing the column box's items can reach its listener, which refills the operator box, so
      // the saved operator is selected again afterwards.
      if (selectedOperator != null) {
        // doesn't do anything if it's not present
        filterRowComponents.operatorBox.setSelectedItem(selectedOperator);
      }
    }
    // If one of the columns were removed, then remove all search criteria in
    // which this column was used. Start with highest criteria.
    Collections.reverse(indicesOfSearchCriteriasToRemove);
    // Closing goes from the highest index down so earlier indices stay valid; stale rows 1 and 3
    // are closed as 3, then 1. A sole remaining row is reset rather than removed.
    indicesOfSearchCriteriasToRemove.forEach(index -> filterRows.get(index).closeButton.doClose());
    // When rows were closed in advanced mode, any running search is aborted and a new one runs
    // with the rows that are left.
    if (isAdvancedFiltering() && !indicesOfSearchCriteriasToRemove.isEmpty()) {
      SearchTableModel searchTableModel = getSearchTableModel();
      if (searchTableModel != null) {
        searchTableModel.abortSearch();
      }
      List<SearchTableModel.SearchCriteria> scs = createSearchCriteria();
      advancedSearch(scs, orButton.isSelected());
    }
  }

	/**
	 * Scrolls the label into view only on the change from empty to non-empty, and does so later on
	 * the event thread so the new text is laid out first.
	 */
	private void statusChanged(JLabel statusLabel, String newStatus) {
		boolean wasEmpty = StringUtils.isEmpty(statusLabel.getText());
		statusLabel.setText(newStatus);
		if (wasEmpty && !StringUtils.isEmpty(newStatus)) {
			SwingUtilities.invokeLater(() -> statusLabel.scrollRectToVisible(new Rectangle(statusLabel.getSize())));
		}
	}
	
	private class SearchPermissionController implements DefaultPermissionController {
	    public String getName() {
	      return "Table is using it";
	    }
	  }
	/**
	 * Sets the list's tooltip to the hovered item's text. Index -1, which a combo box uses for its
	 * own displayed value, a null value, and indices beyond the tooltip list are skipped.
	 */
	private static class ComboboxToolTipRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;
		List<String> tooltips;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

		    JComponent comp = (JComponent) super.getListCellRendererComponent(list,
		            value, index, isSelected, cellHasFocus);

			if (-1 < index && null != value && null != tooltips && index < tooltips.size()) {
				list.setToolTipText(tooltips.get(index));
			}
			return comp;
		}

		public void setTooltips(List<String> tooltips) {
			this.tooltips = tooltips;
		}
	}

	/**
	 * Calls doClose on mouse release only while enabled, so rows cannot be removed while a search
	 * has the group disabled.
	 */
	private abstract class CloseButton extends ClcFocusLabel {
		private static final long serialVersionUID = 1L;

		public CloseButton(ClcIcon icon) {
			super(icon);
			setDisabledIcon(REMOVE_SEARCH_CRITERIA_ICON.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
			setToolTipText("Remove filter criterion");
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {

					if (CloseButton.this.isEnabled()) {
						doClose();
					} else {
						return;
					}
				}
			});
		}
		
		abstract public void doClose();
	}
	
	/**
	 * Bag of right-side filter criteria values used internally for adding/removing rows.
	 */
	private static class FilterRowValues {
		public final int columnIndex;
		public final SearchCriteria.Operator operator;
		public final String searchString;
		
		public FilterRowValues(int columnIndex, SearchCriteria.Operator operator, String searchString) {
			this.columnIndex = columnIndex;
			this.operator = operator;
			this.searchString = searchString;
		}	
	}
	
	/**
	 * Bag of right-side filter criterion row components.
	 */
	private static class FilterRowComponents {
		
		private final JLabel rightAligner;
		private final JTextField searchField;
		private final JComboBox<String> columnBox;
		private final JComboBox<SearchCriteria.Operator> operatorBox;
		private final ClcFocusLabel openButton;
		private CloseButton closeButton;
		
		public FilterRowComponents(JLabel rightAligner, JTextField searchField, JComboBox<String> columnBox,
				JComboBox<SearchCriteria.Operator> operatorBox, ClcFocusLabel openButton) {
			this.rightAligner = rightAligner;
			this.searchField = searchField;
			this.columnBox = columnBox;
			this.operatorBox = operatorBox;
			this.openButton = openButton;
		}
		
		public JLabel getRightAligner() {
			return rightAligner;
		}
		public JTextField getSearchField() {
			return searchField;
		}
		public JComboBox<String> getColumnBox() {
			return columnBox;
		}
		public JComboBox<SearchCriteria.Operator> getOperatorBox() {
			return operatorBox;
		}
		public ClcFocusLabel getOpenButton() {
			return openButton;
		}

		public CloseButton getCloseButton() {
			return closeButton;
		}
		
		public void setCloseButton(CloseButton closeButton) {
			this.closeButton = closeButton;
		}
	}

}
