/*
 * Builds and shows a modal "Quick launch" dialog where the user finds and runs an action, either
 * from a searchable, sortable table of every enabled action in the top action groups or from a
 * favorites tree. execute walks the groups with getAllActions into InfoHolder records (an action
 * plus its group path) and wraps them in FinderTableModel. It layers FinderSearchTableModel on top
 * to rank matches, and one search field filters both tabs. Listeners on selection, model changes
 * and tab changes recompute whether the confirm button is enabled. On confirmation, the selected
 * or sole remaining action of the visible tab is fired. The last search text is kept in a static
 * field and the chosen tab in user settings, so both carry over to the next opening.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.framework.action.tree.ActionTreeNode;
import com.zalvevio.api.clc.plugins.editors.table.SearchStringHelper;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableTextField;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.clientserver.transformation.ExternalApplicationProvider;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.AliasProvider;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.help.AbstractPluginHelpAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowActionFacade;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.framework.action.tree.CommonActionTree;
import com.zalvevio.framework.action.tree.favorites.FavoriteActionTree;
import com.zalvevio.framework.general.WorkbenchManagerImpl;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Action which handles the 'go el' functionality.
*/
public class FinderAction extends ClcAction {

   private static final long serialVersionUID = -3314119315363420817L;
   /**
    * The key of this action
    */
   public static final String KEY = "find_element";
   /**
    * The name of this action
    */
   public static final String NAME = "Launch";
   /**
    * Plugin group
    */
   public static final String PLUGIN_GROUP = "free";

   /** The tab for favorites */
   private static final String TAB_FAVORITES = "Favorites";

   /** The tab for all actions table */
   private static final String TAB_ALL = "All Tools";
   /**
    * User-settings key holding TAB_ALL or TAB_FAVORITES; tabChanged writes it and execute reads it
    * to decide which tab opens first.
    */
   private static final String SELECTED_TAB_KEY = "FinderAction.selected_tab";

   // remember the last search text of the dialog
   private static String lastChoice = "";

   
   /**
    * Header names for FinderTableModel; their order in FinderTableModel.NAMES, not here, decides
    * the column indices.
    */
   public static final String ICON_COLUMN = "Icon";
   public static final String NAME_COLUMN = "Name";
   public static final String DESCRIPTION_COLUMN = "Description";
   public static final String PATH_COLUMN = "Path";

   public boolean appliesTo(Class<?>[] typeList) {
      // yes we always apply
      return true;
   }
   @Override
   public void init(WorkbenchManager manager) {
      super.init(manager);
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('T', MENU_SHORTCUT_KEY_MASK + KeyEvent.SHIFT_DOWN_MASK));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
      // getPathRecursive stops at TOOLBOX_TOP_GROUP, so that group never appears in the Path
      // column.
      StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
   }

   public ClcIcon createIcon() {
      return new DefaultClcIcon("actions/launch");
   }

   public String getName() {
      return NAME;
   }

   public double getVersion() {
      return 1.0;
   }

   public String getClassKey() {
      return KEY;
   }

   public int getPreferredMenuLocation() {
      return 0;
   }

   public int getDesktopIndex() {
      return 25;
   }

   public boolean isInToolBar() {
      return true;
   }

   public boolean isInMenu() {
      return true;
   }

   @Override
   public boolean isInActionTree() {
      // Kept out of the action tree while still appearing in the toolbar, menu and desktop.
      return false;
   }

   @Override
   public boolean isInDesktop() {
      return true;
   }

   @Override
   public Icon getHotDesktopIcon() {
      return IconLoader.loadIcon("actions/quicklaunch_active.png");
   }

   @Override
   public Icon getNormalDesktopIcon() {
      return IconLoader.loadIcon("actions/quicklaunch_inactive.png");
   }

   public JComponent getToolbarComponent() {
      return null;
   }

   /**
    * Sets the remembered search text of the dialog
    */
   public static void setLastChoice(String lastChoice) {
      // Static, so the value is shared by every instance and becomes the starting text of the next
      // dialog that execute opens.
      FinderAction.lastChoice = lastChoice;
   }

   /**
    * Makes a list with all the actions in the CLC
    */
   private void getAllActions(ActionGroup group, List<InfoHolder> list) {
      // Depth-first walk that adds one InfoHolder per enabled action, paired with the group it was
      // found in. An action contained in several groups yields several rows with different paths.
      // Enabled state is read once, when the dialog is built.
      List<ClcAction> as = group.getContainedActions();
      if (as != null) {
         for (ClcAction action : as) {
            // Plugin help actions and this launcher itself are left out of the list.
            if (action.isEnabled() && !(action instanceof AbstractPluginHelpAction) && action != this) {
                  InfoHolder infoHolder = new InfoHolder(action, group);
                  list.add(infoHolder);
            }
         }
      }
      // Unlike the contained-action list, the child-group list is iterated without a null test, so
      // it must be non-null.
      List<ActionGroup> gs = group.getChildGroups();
      for (ActionGroup child : gs) {
         getAllActions(child, list);
      }
   }

   protected void execute(ActionEvent event) {
      JFrame mainFrame = manager.getCurrentMainFrame();
      ClcDialog dialog = new ClcDialog(mainFrame, "Open", "Cancel", null);
      dialog.setModal(true);
      
      List<InfoHolder> modelList = new ArrayList<InfoHolder>();

      for (ActionGroup g : StaticActionGroupDefinitions.getTopActionGroups()) {
         getAllActions(g, modelList);
      }
      
      // sort actions
      modelList.sort(Comparator.comparing((InfoHolder ih) -> ih.action.getName(), Collator.getInstance(Locale.US)));

      // The list is already sorted by name with a US-locale Collator. Rows therefore start
      // alphabetical, and search buckets keep that order within each rank.
      FinderTableModel tableModel = new FinderTableModel(modelList);
      SearchTableModel searchTableModel = new FinderSearchTableModel(tableModel);

      // Enter or a double-click in the table clicks the dialog's confirm button, so launching
      // always goes through the same confirm path as the Open button.
      ClcTable table = createTable(searchTableModel, dialog.getConfirmButton()::doClick);

      JTabbedPane tabbedPane = new JTabbedPane();
      WorkbenchManagerImpl.restoreTabbedPaneNavigationKeys(tabbedPane);
      // May be null when no tab was ever stored; the equals call on the constant below handles
      // that and leaves the table tab selected.
      String defaultTab = (String) manager.getUserSettingsManager().getObject(SELECTED_TAB_KEY);
      var tablePanel = new JPanel(new BorderLayout());
      tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);
      // The table tab is added first, which is what isTableTab relies on when it checks for index
      // 0.
      tabbedPane.add(TAB_ALL, tablePanel);
      CommonActionTree favoriteTree = createFavoritesTree(dialog.getConfirmButton()::doClick);
      var favoritesPanel = new JPanel(new BorderLayout());
      favoritesPanel.add(new JScrollPane(favoriteTree), BorderLayout.CENTER);
      tabbedPane.add(TAB_FAVORITES, favoritesPanel);
      if (TAB_FAVORITES.equals(defaultTab)) {
         // Favorites is the last tab added, so getTabCount() - 1 selects it.
         tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
      }

      // Create the search field
      JTextField searchField = new SearchTableTextField(searchString -> {
         // Each search string filters both the table model and the favorites tree, so switching
         // tabs shows the same filter.
         searchTableModel.search(searchString);
         favoriteTree.searchTools(searchString);
      }, 10);
      searchField.addKeyListener(new KeyAdapter() {
         @Override
         public void keyReleased(KeyEvent ke) {
            if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
               // When you click in 'down' in the search field, move focus to result view instead
               SwingUtilities.invokeLater(() -> {
                  // Deferred with invokeLater so the focus move happens after the key event
                  // finishes. The table gets its first view row selected; the tree gets its first
                  // node focused.
                  if (isTableTab(tabbedPane)) {
                     table.requestFocusInWindow();
                     table.getSelectionModel().setSelectionInterval(0, 0);
                  }
                  else {
                     favoriteTree.requestFocusInWindow();
                     favoriteTree.focusOnFirstNode();
                  }
               });
            }
         }
      });
      
      /** Listen to completed search */
      Runnable updateButtonEnablement = () -> updateOkEnablement(dialog, tabbedPane, table, favoriteTree);
      // Enablement is recomputed when the row selection changes, when a search changes the model's
      // rows, and when the tree selection changes.
      table.getSelectionModel().addListSelectionListener(e -> updateButtonEnablement.run());
      searchTableModel.addTableModelListener(e -> updateButtonEnablement.run());
      favoriteTree.getSelectionModel().addTreeSelectionListener(e -> updateButtonEnablement.run());

      // Called once directly because the change listener fires only on later tab switches. This
      // places the search field on the initial tab, stores the tab and sets the first enablement.
      tabChanged(tabbedPane, updateButtonEnablement, searchField);
      tabbedPane.addChangeListener(e -> tabChanged(tabbedPane, updateButtonEnablement, searchField));

      dialog.setComponent(tabbedPane);
      // The dialog is at least 640x400, otherwise half the main frame; for example, a 1920x1080
      // frame gives 960x540.
      dialog.setSize(Math.max(640, mainFrame.getWidth() / 2), Math.max(400, mainFrame.getHeight() / 2));
      dialog.setTitle("Quick launch");
      dialog.setLocationRelativeTo(mainFrame);
      searchField.setText(lastChoice);

      /**
       * When searchField get focus, selecte all to make replace work nicely
       */
      searchField.addFocusListener(new FocusAdapter() {
         // Selects all the text only on the first focus gain, then removes itself, so that typing
         // replaces the restored search text. Later focus returns, such as coming back from the
         // table, keep the caret.
         public void focusGained(FocusEvent e) {
            searchField.selectAll();
            searchField.removeFocusListener(this);
         }
      });

      // The dialog is modal, so this call blocks until the dialog closes and the code below runs
      // after the user has answered.
      dialog.setVisible(true);

      // The tab visible at close decides whether the table or the tree supplies the action.
      if (dialog.getLastUserResponse() == ClcDialog.UserResponse.USER_CONFIRMED) {
         if (isTableTab(tabbedPane)) {
            launchAction(table);
         }
         else {
            launchAction(favoriteTree);
         }
      }
      // Saved on every close, confirmed or cancelled.
      lastChoice = searchField.getText();
   }

   /**
    * A Swing component has only one parent, so adding the search field to the newly selected
    * panel's NORTH removes it from the other panel. That is how one field serves both tabs. The
    * focus request is deferred until the tab switch has settled.
    */
   private void tabChanged(JTabbedPane tabbedPane, Runnable updateOkEnablement, JTextField searchField) {
      updateOkEnablement.run();
      manager.getUserSettingsManager().putObject(SELECTED_TAB_KEY, isTableTab(tabbedPane) ? TAB_ALL : TAB_FAVORITES);
      // The cast holds because both tabs were added as JPanels with BorderLayout.
      var tabPanel = (JComponent) tabbedPane.getSelectedComponent();
      tabPanel.add(searchField, BorderLayout.NORTH);
      SwingUtilities.invokeLater(searchField::requestFocusInWindow);
   }


   /**
    * Table tab: confirm is enabled when exactly one row remains or a row is selected. Favorites
    * tab: it is enabled when an action is selected, or when the tree holds exactly one distinct
    * action. For example, two leaves with the same class key enable it, two different keys disable
    * it, and an empty tree leaves firstAction null and disables it.
    */
   private void updateOkEnablement(ClcDialog dialog, JTabbedPane tabbedPane, ClcTable table, CommonActionTree favoriteTree) {
      boolean enableConfirm;
      if (isTableTab(tabbedPane)) {
         enableConfirm = table.getRowCount() == 1 || table.getSelectedRow() >= 0;
      }
      else {
         if (favoriteTree.getSelectedAction() != null) {
            enableConfirm = true;
         }
         else {
            // Allow enable of ok if there is only a single element in the tree
            TreeNode root = (TreeNode) favoriteTree.getModel().getRoot();
            MutableObject<ClcAction> firstAction = new MutableObject<>();
            enableConfirm = !containsMultipleActions(root, firstAction) && firstAction.getValue() != null; 
         }
      }
      dialog.getConfirmButton().setEnabled(enableConfirm);
   }

   /** 
    * @param firstAction Only set for leaves, not for nodes 
    */
   private boolean containsMultipleActions(TreeNode root, MutableObject<ClcAction> firstAction) {
      // Depth-first walk in which an ActionTreeNode counts as a leaf and its children are not
      // visited. The first action seen is recorded in firstAction, and the walk returns true as
      // soon as a leaf's class key differs from it. Leaves sharing one class key count as a single
      // action.
      if (root instanceof ActionTreeNode) {
         ClcAction action = ((ActionTreeNode) root).getAction();
         if (firstAction.getValue() == null) {
            firstAction.setValue(action);
         }
         else if (!firstAction.getValue().getClassKey().equals(action.getClassKey())) {
            return true;
         }
         return false;
      }
      for (int i = 0; i < root.getChildCount(); i++) {
         if (containsMultipleActions(root.getChildAt(i), firstAction)) {
            return true;
         }
      }
      return false;
   }

   private ClcTable createTable(SearchTableModel searchTableModel, Runnable launchAction) {
      // The sorter sits between the table and the search model, so view rows are read through
      // table.getModel(), which is the sorter.
      TableSorter sorter = new TableSorter(searchTableModel);
      ClcTable table = new ClcTable(sorter);
      sorter.setTableHeader(table.getTableHeader());

      // To get ok to work with TAB for not loosing ok key bindings
      table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
      // A null set makes the table inherit its parent's traversal keys instead of JTable's own, so
      // Tab leaves the table rather than moving between cells.
      table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

      table.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent ke) {
            // Consuming Enter stops JTable's own Enter binding, which moves the selection, from
            // also running.
            if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
               launchAction.run();
               ke.consume();
            }
         }
      });
      table.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent me) {
            // Only left-button double-clicks launch; single clicks just select.
            if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
               launchAction.run();
               me.consume();
            }
         }
      });
      table.setRowHeight(30);
      table.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent e) {
            // select first row on focus gained when nothing is selected
            if (table.getSelectedRow() == -1 && table.getRowCount() > 0) {
               // Selects the first view row and scrolls it into view.
               table.changeSelection(0, 0, false, false);
            }
         }
      });
      // The icon column is capped at 40 px, and the Path column is asked for twice the Name
      // column's preferred width.
      table.getColumnModel().getColumn(0).setMaxWidth(40);
      table.getColumnModel().getColumn(3).setPreferredWidth(table.getColumnModel().getColumn(1).getPreferredWidth() * 2);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      return table;
   }

   private CommonActionTree createFavoritesTree(Runnable launchAction) {
      // Anonymous subclass that turns off dragging and the popup menu. Launching from inside the
      // tree clicks the confirm button instead of running the action directly, so the tree follows
      // the same confirm flow as the table.
      CommonActionTree favoriteTree = new FavoriteActionTree(manager, manager.getWorkspaceManager().getCurrentWorkspace()) {
         private static final long serialVersionUID = 1L;
         {
            // Instance initializer; it runs after the FavoriteActionTree constructor.
            setDragEnabled(false);
         }
         @Override
         protected JPopupMenu getActionPopup() {
            return null;
         }
         @Override protected void launchAction(ClcAction action) {launchAction.run();}
      };
      favoriteTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      return favoriteTree;
   }

   
   /**
    * Fires the action of the selected view row. With no selection but exactly one row left, it
    * fires that row's action. Otherwise it does nothing. The event's source is this launcher.
    */
   private void launchAction(JTable table) {
      ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_FIRST, "launch");
      final int sel = table.getSelectedRow();
      if (sel >= 0 && sel < table.getRowCount()) {
         // ACTION_COLUMN_INDEX lies beyond the visible columns but FinderTableModel still answers
         // it. Reading it through the sorter with the view row gives the action shown on that row.
         Action action = (Action) table.getModel().getValueAt(sel, FinderTableModel.ACTION_COLUMN_INDEX);
         action.actionPerformed(event);
      }
      else if (table.getRowCount() == 1) {
         // auto select single row 
         Action action = (Action) table.getModel().getValueAt(0, FinderTableModel.ACTION_COLUMN_INDEX);
         action.actionPerformed(event);
      }
   }

   /**
    * Fires the selected favorite. With nothing selected, it falls back to the first action found
    * by containsMultipleActions; confirm is enabled in that state only when the walk found a
    * single distinct action.
    */
   private void launchAction(CommonActionTree favoriteTree) {
      ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_FIRST, "launch");
      ClcAction action = favoriteTree.getSelectedAction();
      if (action == null) {
         // Launch the only action if the tree holds just one
         TreeNode root = (TreeNode) favoriteTree.getModel().getRoot();
         MutableObject<ClcAction> firstAction = new MutableObject<>();
         containsMultipleActions(root, firstAction);
         action = firstAction.getValue();
      }
      if (action != null) {
         action.actionPerformed(event);
      }
   }

   private boolean isTableTab(JTabbedPane tabbedPane) {
      // Index 0 is the All Tools tab because execute adds it first.
      return tabbedPane.getSelectedIndex() == 0;
   }
   
   /**
    * Joins group names from outermost to innermost with " | ". For example, group B inside group A
    * inside TOOLBOX_TOP_GROUP gives "A | B". A null group or the top group itself gives "".
    */
   public static String getPath(ActionGroup actionGroup) {
      return String.join(" | ", getPathRecursive(actionGroup));
   }

   private static List<String> getPathRecursive(ActionGroup ag) {
      // Base case: the walk ends at a null parent or at the toolbox top group, neither of which
      // contributes a name.
      if (ag == null || ag == StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP) {
         return new ArrayList<String>();
      }
      ActionGroup parentGroup = ag.getParentGroup();
      List<String> list = getPathRecursive(parentGroup);
      // Groups of AREATYPE add no name, but the walk still continues through their parents.
      if (ag.getType() != ActionGroup.AREATYPE) {
         list.add(ag.getName());
      }
      return list;
   }
   
   /**
    * The table model searching though all the actions
    * 
 */
private static class FinderTableModel extends AbstractTableModel {
      

      /**
       * Used to get description if any
       */
      private static final WorkflowActionFacade WF_ACTION_FACADE = WorkflowActionFacade.getInstance();

      private static final long serialVersionUID = -4141446212961774661L;
      /**
       * This array contains the names of the columns
       */
      private static final String[] NAMES = { ICON_COLUMN, NAME_COLUMN, DESCRIPTION_COLUMN, PATH_COLUMN };

      /**
       * Column indices
       */
      public static final int ICON_COLUMN_INDEX = 0;
      public static final int NAME_COLUMN_INDEX = 1;
      public static final int DESCRIPTION_COLUMN_INDEX = 2;
      public static final int PATH_COLUMN_INDEX = 3;
      /**
       * This index equals NAMES.length, so JTable never shows the column. getValueAt still returns
       * the action there.
       */
      public static final int ACTION_COLUMN_INDEX = 4;

      /**
       * Assigned without copying, so this is the same sorted list that execute built.
       */
      private List<InfoHolder> modelList;

      public FinderTableModel(List<InfoHolder> modelList) {
         this.modelList = modelList;
      }

      public int getColumnCount() {
         return NAMES.length;
      }

      public Class<?> getColumnClass(int columnIndex) {
         if (columnIndex == ICON_COLUMN_INDEX) {
            return Icon.class;
         }
         return String.class;
      }

      public String getColumnName(int col) {
         // Columns beyond NAMES throw ArrayIndexOutOfBoundsException here.
         return NAMES[col];
      }

      public int getRowCount() {
         return modelList.size();
      }

      public Object getValueAt(int row, int col) {
         InfoHolder infoHolder = modelList.get(row);
         switch (col) {
            case ICON_COLUMN_INDEX:
               return infoHolder.action.getIcon();
            case NAME_COLUMN_INDEX:
               {
                  return infoHolder.action.getName();
               }
            case DESCRIPTION_COLUMN_INDEX: {
               // The description is rebuilt on every call. A workflow's own description takes
               // priority, then an external application's description, then the action's tooltip
               // text.
               Workflow workflow = WF_ACTION_FACADE == null ? null : WF_ACTION_FACADE.getWorkflow(infoHolder.action);
               
               String desc;
               if (workflow != null) {
                  // We are a workflow
                  desc = workflow.getDescription();
               }
               else if (infoHolder.action instanceof ExternalApplicationProvider) {
                  // We are an external application
                  ExternalApplicationProvider eap = (ExternalApplicationProvider) infoHolder.action;
                  // Only CommandLineExecuterParameters with a non-empty description give text; any
                  // other external application shows "External Application".
                  ServerCommandParameters p = eap.getExternalApplication().getNewTemplateCommand().getCommandParameters();
                  if (p instanceof CommandLineExecuterParameters && !Null.isEmpty(((CommandLineExecuterParameters) p).getExtAppDescription())) {
                     desc = ((CommandLineExecuterParameters) p).getExtAppDescription();
                     // Newlines become spaces before the HTML is stripped and the result trimmed,
                     // so the cell shows one line.
                     desc = desc.replace('\n', ' ');
                     desc = HtmlTools.removeHtml(desc);
                     desc = desc.trim();
                  }
                  else {
                     desc = "External Application";
                  }
                     
               }
               // Normal action
               else {
                  // Tooltip paragraphs are joined with single spaces. If the cleaned text equals
                  // the action name exactly, an empty cell is shown instead of repeating it.
                  desc = String.join(" ", infoHolder.action.getToolTipHtmlParagraphs());
                  desc = desc.replace('\n', ' ');
                  desc = HtmlTools.removeHtml(desc);
                  desc = desc.trim();
                  // If we simply repeat the name, hide the description
                  if (desc.equals(infoHolder.action.getName())) {
                     return "";
                  }
               }
               
               return desc;
            }
            case PATH_COLUMN_INDEX :
               return infoHolder.getPath();
            case ACTION_COLUMN_INDEX : {
               // Very internal, used to get the acion to run despite reordering of the table
               return infoHolder.action;
            }
            default: {
               return null;
            }
         }
      }

      /**
       * @return Aliases associated with the action at the given row, or an empty set if none.
       */
      Collection<String> getAliases(int row) {
         // Takes a model row, not a view row; the search uses it with the unsorted model's
         // indices.
         var infoHolder = modelList.get(row);
         var action = infoHolder.action;
         return action instanceof AliasProvider ? ((AliasProvider) action).getAliases() : Collections.emptySet();
      }
   }

   /**
    * Our class for holding our values
    * 
 */
private static class InfoHolder {
      
      /**
       * The action
       */
      private final ClcAction action;

      /**
       * The path we are under, cached
       */
      private String pathString = null;

      /**
       * @param action the action
       * @param actionGroup the group the action is in
       */
      InfoHolder(ClcAction action, ActionGroup actionGroup) {
         this.action = action;
         // The path is computed once here, so repaints of the Path column do not walk the group
         // chain again.
         this.pathString = FinderAction.getPath(actionGroup);
      }

      String getPath() {
         return pathString;
      }

   }

   /**
    * Search model that ranks each model row into one of eight buckets. It puts the matching rows
    * into the result in priority order and leaves non-matching rows out.
    */
   private static class FinderSearchTableModel extends SearchTableModel {
      private static final long serialVersionUID = 1L;

      public FinderSearchTableModel(TableModel model) {
         super(model);
      }

      /**
       * The lambda passed to super.search uses the inherited currentSearchString, orgTableModel
       * and abort, and calls put on target with model row indices.
       */
      protected void search(MappingStrategy mappingStrategy) {
         super.search((activity, target) -> {
            // Initialize counters and mapping structures
            int rowCount = orgTableModel.getRowCount();
            // Define the order of search-matches to be shown
            List<Integer> matchesFullWordAndBeginningOfNameOrAlias = new ArrayList<>();
            List<Integer> matchesFullWord = new ArrayList<>();
            List<Integer> matchesBeginningOfNameOrAlias = new ArrayList<>();
            List<Integer> matchesName = new ArrayList<>();
            List<Integer> matchesAlias = new ArrayList<>();
            List<Integer> matchesInitials = new ArrayList<>();
            List<Integer> matchesDescription = new ArrayList<>();
            List<Integer> matchesPath = new ArrayList<>();
            String searchStringInLowerCase = currentSearchString.toLowerCase();

            // Check predicate for each row in model
            SearchStringHelper searchStringHelper = new SearchStringHelper(currentSearchString, false, false);
            // Each keyword becomes a whole-word pattern. Pattern.quote makes regex characters in
            // the keyword match literally.
            List<Pattern> wordPatterns = searchStringHelper.getKeywords().stream()
                  .map(s -> Pattern.compile("\\b" + Pattern.quote(s) + "\\b"))
                  .collect(Collectors.toList());
            FinderTableModel finderTableModel = (FinderTableModel) orgTableModel;
            for (int i = 0; i < rowCount; i++) {
               Object actionNameObj = orgTableModel.getValueAt(i, FinderTableModel.NAME_COLUMN_INDEX);
               String name = (actionNameObj == null) ? "" : actionNameObj.toString().toLowerCase();
               var aliases = finderTableModel.getAliases(i);

               // True only when every keyword occurs as a whole word in the lowercased name or in
               // some alias; with no keywords, allMatch is true.
               boolean isWordPatternMatch = wordPatterns.stream()
                     // Each search term can match either the action name or its alias
                     .allMatch(p -> p.matcher(name).find() || aliases.stream().anyMatch(a -> p.matcher(a).find()));
               // Tests the whole lowercased search string as a prefix. For example, "trim reads"
               // against name "trim reads" lands in the first bucket, against "quality trim reads"
               // in the second, and "trim" against "trimmer" in the third.
               boolean isBeginningOfNameOrAlias = name.startsWith(searchStringInLowerCase) || aliases.stream().anyMatch(a -> a.startsWith(searchStringInLowerCase));
               if (isWordPatternMatch && isBeginningOfNameOrAlias) {
                  matchesFullWordAndBeginningOfNameOrAlias.add(i);
               }
               else if (isWordPatternMatch) {
                  matchesFullWord.add(i);
               }
               else if (isBeginningOfNameOrAlias) {
                  matchesBeginningOfNameOrAlias.add(i);
               }
               else {
                  // The list grows cumulatively: name, then aliases, then description, then path.
                  // Each later tier therefore tests a superset, and a row counts only in the first
                  // tier it matches.
                  List<String> stringsToSearch = new ArrayList<>(3 + aliases.size());
                  stringsToSearch.add(name);
                  if (searchStringHelper.matches(stringsToSearch)) {
                     // Match for name
                     matchesName.add(i);
                  }
                  else {
                     stringsToSearch.addAll(aliases);
                     if (searchStringHelper.matches(stringsToSearch)) {
                        // Match for alias
                        matchesAlias.add(i);
                     }
                     else if (searchStringHelper.matchesByFirstLetters(name)) {
                        // Match for first letters in name
                        matchesInitials.add(i);
                     }
                     else {
                        // The description is only built for rows that failed every earlier tier.
                        stringsToSearch.add(orgTableModel.getValueAt(i, FinderTableModel.DESCRIPTION_COLUMN_INDEX).toString().toLowerCase());
                        if (searchStringHelper.matches(stringsToSearch)) {
                           // Match for description
                           matchesDescription.add(i);
                        }
                        else {
                           stringsToSearch.add(orgTableModel.getValueAt(i, FinderTableModel.PATH_COLUMN_INDEX).toString().toLowerCase());
                           if (searchStringHelper.matches(stringsToSearch)) {
                              // Match for path
                              matchesPath.add(i);
                           }
                        }
                     }
                  }
               }
               // The inherited abort flag is checked after each row. On abort, rows already
               // bucketed are still put into target below.
               if (abort) {
                  break;
               }
            }

            // Create mapping for the row match view
            matchesFullWordAndBeginningOfNameOrAlias.forEach(target::put); // Full match has highest priority
            // Buckets are appended from highest to lowest priority, and rows inside a bucket keep
            // model order.
            matchesFullWord.forEach(target::put);
            matchesBeginningOfNameOrAlias.forEach(target::put);
            matchesName.forEach(target::put);
            matchesAlias.forEach(target::put);
            matchesInitials.forEach(target::put);
            matchesDescription.forEach(target::put);
            matchesPath.forEach(target::put);
         });
      }
   }
}
