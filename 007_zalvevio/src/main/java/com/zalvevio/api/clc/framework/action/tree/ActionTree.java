/*
 * JTree listing the actions and groups supplied by a subclass. buildTree gathers them under a
 * hidden root ActionGroup, optionally split into three area groups (template workflows, installed
 * workflows, tools), wraps that root in an ActionGroupTreeNode and installs a new
 * DefaultTreeModel. init runs from the constructor, so getActions and getGroups overrides are
 * called before subclass fields are initialised and must not rely on them. User state records the
 * class keys of expanded groups, and refreshTree uses that record to keep expansion across a
 * rebuild.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.datatransfer.ClcObjectTransferHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;

/**
 * Tree with tools and actions.
 * 
 */
public abstract class ActionTree extends JTree implements Cleanupable {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, ActionTree.class);

  /**
   * Class key of the Tools area group; together with the other two area keys it forms the set
   * expanded at startup.
   */
  protected static final String CANCER_TOOLS = "Cancer_Tools";

  protected static final String INSTALLED_WORKFLOWS = "Installed_Workflows";

  protected static final String CANCER_READY_TO_USE_WORKFLOWS = "Cancer_Workflows";

  private static final long serialVersionUID = 6195537718784854903L;

  /**
   * Key of the older state format, a list of booleans indexed by row; setUserState reads it only
   * when the class-key set is absent.
   */
  private static final String EXPANSION_KEY = "expansion";

  private static final String EXPANSION_CLASSKEYS_KEY = "expansionClasskeys";

  private DefaultTreeModel model;

  private ActionTreeRenderer renderer;

  private final WorkbenchManager manager;

  /**
   * Replaced on every buildTree call; setSelectedAction searches from it.
   */
  private ActionGroupTreeNode root;

  /**
   * Cached result of hasReadyToUseWorkflows: null until the first call, then fixed for the tree's
   * lifetime, so the layout chosen at construction stays.
   */
  private Boolean hasReadyToUseWorkflowsValue;

  public ActionTree(WorkbenchManager manager) {
    this.manager = manager;
    init();
  }

  protected abstract List<ClcAction> getActions();

  protected abstract List<ActionGroup> getGroups();

  /**
   * Only the class-key set is written; the older boolean list format is never produced.
   */
  public Serializable getUserState() {
    State state = new State();
    Set<String> expansion = getExpansionActionGroupClasskeys();
    state.put(EXPANSION_CLASSKEYS_KEY, expansion);
    return state.asSerializable();
  }

  /**
   * Walks visible rows only, so a group expanded under a collapsed parent is not recorded, and
   * action rows are skipped because they are not group nodes.
   */
  protected Set<String> getExpansionActionGroupClasskeys() {
    Set<String> expansion = new HashSet<>();
    int n = getRowCount();
    for (int i = 0; i < n; i++) {
      if (isExpanded(i)) {
        TreePath pathForRow = getPathForRow(i);
        Object lastPathComponent = pathForRow.getLastPathComponent();
        if (lastPathComponent instanceof TreeNodeForActionGroup) {
          ActionGroup actionGroup = ((TreeNodeForActionGroup) lastPathComponent).getActionGroup();
          expansion.add(actionGroup.getClassKey());
        }
      }
    }
    return expansion;
  }

  public void setUserState(Serializable s) {
    State state = State.fromSerializable(s);
    if (state.containsKey(EXPANSION_CLASSKEYS_KEY)) {
      Set<String> expansion = state.get(EXPANSION_CLASSKEYS_KEY, Set.class, new HashSet<String>());
      expandActionGroupClasskeys(expansion);

    } else {
      // Older format: entry i says whether row i was expanded, so [false, true] expands only row
      // 1. Rows are expanded in ascending order, so later indices count rows added by earlier
      // expansions.
      List<Boolean> expansion = state.get(EXPANSION_KEY, List.class, new ArrayList<Boolean>());
      int n = expansion.size();
      for (int i = 0; i < n; i++) {
        if (expansion.get(i)) {
          expandRow(i);
        }
      }
    }
  }

  protected void expandActionGroupClasskeys(Set<String> expansion) {

    Set<String> missingForExpansion = new HashSet<>(expansion);        
    // getRowCount is read again on each pass because expandRow adds rows below. If group A and its
    // child B are both in the set, expanding A at row 0 makes B a visible row that this same loop
    // then reaches and expands.
    for (int i = 0; i < getRowCount(); i++) {
      TreePath pathForRow = getPathForRow(i);
      Object lastPathComponent = pathForRow.getLastPathComponent();
      if (lastPathComponent instanceof TreeNodeForActionGroup) {
        ActionGroup actionGroup = ((TreeNodeForActionGroup) lastPathComponent).getActionGroup();
        String classKey = actionGroup.getClassKey();
        if (expansion.contains(classKey)) {
          expandRow(i);
          missingForExpansion.remove(classKey);
        }
      }
      
    }
    
    // Keys that matched no visible group, such as groups that no longer exist or sit under an
    // unlisted collapsed parent, are only logged at debug level.
    if (missingForExpansion.size() > 0) {
      LOGGER.debug("Failed to expand " + missingForExpansion);
    }
    
  }

  /**
   * buildTree must install the model before expandActionGroupClasskeys can find any rows.
   */
  protected void init() {
    buildTree();
    setEditable(true);
    setRootVisible(false);
    if (hasReadyToUseWorkflows()) {
      // Root handles are hidden in the area layout because the area groups are expanded at start
      // and the collapse veto below keeps them open.
      setShowsRootHandles(false);
      expandActionGroupClasskeys(getReadyToUseWorkflowRootGroupIds());
    } else {
      setShowsRootHandles(true);
    }
    renderer = new ActionTreeRenderer();
    setCellRenderer(renderer);
    // ActionTreeEditor refuses every edit, so nodes stay read-only even though the tree is marked
    // editable.
    setCellEditor(new ActionTreeEditor(this, renderer));
    // JTree shows tooltips only after it is registered with the shared ToolTipManager.
    ToolTipManager.sharedInstance().registerComponent(this);

    setupListeners();
  }

  protected Set<String> getReadyToUseWorkflowRootGroupIds() {
    return CreateSet.of(CANCER_READY_TO_USE_WORKFLOWS, CANCER_TOOLS, INSTALLED_WORKFLOWS);
  }

  private void setupListeners() {

    addTreeSelectionListener(new TreeSelectionListener() {

      @Override
      public void valueChanged(TreeSelectionEvent e) {
        // Only the first selected path is passed to nodeSelected when several are selected.
        TreePath selectionPath = getSelectionPath();
        if (selectionPath != null) {
          Object sel = selectionPath.getLastPathComponent();
          nodeSelected(sel);
        }
      }
    });
    // The veto listener is added only in the area layout, matching the cached decision used by
    // buildTree.
    if (hasReadyToUseWorkflows()) {
      addTreeWillExpandListener(new TreeWillExpandListener() {

        @Override
        public void treeWillExpand(TreeExpansionEvent event) {
        }

        /**
         * Fail when trying to collapse area nodes
         */
        @Override
        public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {

          // The cast relies on the node being collapsed being a group node.
          TreeNodeForActionGroup lastPathComponent = (TreeNodeForActionGroup) event.getPath().getLastPathComponent();
          ActionGroup.GroupType type = lastPathComponent.getActionGroup().getType();
          // Vetoing keeps AREATYPE groups, the top-level areas, always expanded; subgroups inside
          // them can still collapse.
          if (ActionGroup.AREATYPE.equals(type)) {
            throw new ExpandVetoException(event);
          }
        }
      });

    }
    addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        ActionTree.this.repaint();
      }

      @Override
      public void focusLost(FocusEvent e) {
        ActionTree.this.repaint();
      }
    });

    setTransferHandler(new ActionTreeTransferHandler());
  }

  /**
   * True only when the license manager is not limited and ProgramInfo's product check passes; the
   * answer is computed once and cached.
   */
  protected boolean hasReadyToUseWorkflows() {
    if (hasReadyToUseWorkflowsValue == null) {
      hasReadyToUseWorkflowsValue = false;
      if (!manager.getLicenseManager().isLimited()) {
        if (ProgramInfo.isGenomicsProduct()) {
          hasReadyToUseWorkflowsValue = true;
        }
      }
    }
    return hasReadyToUseWorkflowsValue;
  }

  /**
   * Each call creates fresh area groups and a new model, so selection and expansion are lost
   * unless they are saved first, as refreshTree does.
   */
  protected void buildTree() {

    ActionGroup newRootGroup = new ActionGroup(manager, "lkjj", "newroot", ActionGroup.SUBMENUTYPE, null);
    // Without areas, actions and groups go directly under the hidden root; with areas, they go
    // under the Tools area instead.
    ActionGroup toolGroup = newRootGroup;
    ActionGroup readyToUseWorkflowsActionGroup = null;
    ActionGroup installedWorkflowsActionGroup = null;
    if (hasReadyToUseWorkflows()) {
      readyToUseWorkflowsActionGroup = new ActionGroup(manager, CANCER_READY_TO_USE_WORKFLOWS,
          "<html><b>Template Workflows</b></html>", ActionGroup.AREATYPE, newRootGroup);
      installedWorkflowsActionGroup = new ActionGroup(manager, INSTALLED_WORKFLOWS, "<html><b>Installed Workflows</b></html>", ActionGroup.AREATYPE,
          newRootGroup);
      toolGroup = new ActionGroup(manager, CANCER_TOOLS, "<html><b>Tools</b></html>", ActionGroup.AREATYPE, newRootGroup);
    }
    List<ClcAction> actions = getActions();
    if (actions != null) {
      for (ClcAction clcAction : actions) {
        if (clcAction.isInActionTree()) {
          toolGroup.addAction(clcAction);
        }
      }
    }
    // drop the legacy tools group when it is empty
    ActionGroup legacyToolsGroup = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroup(PublicActionGroupKeys.LEGACY_ACTIONGROUP_KEY);
    if (legacyToolsGroup != null && legacyToolsGroup.isEmpty()) {
      StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.removeChildGroup(PublicActionGroupKeys.LEGACY_ACTIONGROUP_KEY);
    }

    List<ActionGroup> childGroups = getGroups();
    if (childGroups != null) {
      for (ActionGroup actionGroup : childGroups) {
        // Only groups that are both in the toolbox and enabled are added. The workflow group goes
        // under Installed Workflows when that area exists, and every other group goes under the
        // tool group.
        if (actionGroup.isInToolbox() && actionGroup.isEnabled()) {
          if (PublicActionGroupKeys.WORKFLOW_ACTIONGROUP_KEY.equals(actionGroup.getClassKey()) && installedWorkflowsActionGroup != null) {
            installedWorkflowsActionGroup.addActionGroup(actionGroup);
          } else {
            toolGroup.addActionGroup(actionGroup);
          }
        }
      }
    }
    if (hasReadyToUseWorkflows()) {

      // In this layout the applications group must be registered with the action manager, because
      // the result is used directly.
      ActionGroup readyToUseWorkflowActions = manager.getActionManager().findActionGroup(PublicActionGroupKeys.APPLICATIONS_ACTIONGROUP_KEY);
      // Its actions and children are copied under Template Workflows before the original is
      // detached from the tool group, so they appear only in the template area.
      readyToUseWorkflowActions.copyActionsAndChildrenTo(readyToUseWorkflowsActionGroup, true);
      // remove these actions from the "tools" group:
      toolGroup.removeChildGroup(readyToUseWorkflowActions.getClassKey());
      // Pruning and the legacy-group removal act on the original applications group, after the
      // copy has been taken.
      pruneEmptyGroups(readyToUseWorkflowActions);
      ActionGroup legacyActionGroup = readyToUseWorkflowActions.getChildGroup(PublicActionGroupKeys.LEGACY_WORKFLOWS_ACTIONGROUP_KEY);
      if (legacyActionGroup != null && legacyActionGroup.isEmpty()) {
        readyToUseWorkflowActions.removeChildGroup(PublicActionGroupKeys.LEGACY_WORKFLOWS_ACTIONGROUP_KEY);
      }
    }

    // This root override is the only node that reacts to subNodeChanged. ActionTreeNode.setEnabled
    // notifies the root, which reports a structure change for that node to the model and repaints.
    root = new ActionGroupTreeNode(manager, newRootGroup) {

      private static final long serialVersionUID = -3272471594914841722L;

      /**
       * Ensure that the tree notifies interested parties when children change
       * names or are otherwise updated
       */
      @Override
      public void subNodeChanged(TreeNode node) {
        model.nodeStructureChanged(node);
        ActionTree.this.repaint();
      }
    };
    model = new DefaultTreeModel(root);
    setModel(model);

  }

  /**
   * Works bottom-up: each child is pruned before it is tested for emptiness, so emptiness is
   * judged after its own empty subgroups are gone. Removals are collected first so the child list
   * is not changed while it is being iterated.
   */
  private static void pruneEmptyGroups(ActionGroup actionGroup) {
    Collection<ActionGroup> emptyGroups = new ArrayList<ActionGroup>();
    for (ActionGroup child : actionGroup.getChildGroups()) {
      pruneEmptyGroups(child);
      if (child.isEmpty()) {
        emptyGroups.add(child);
      }
    }
    for (ActionGroup emptyGroup : emptyGroups) {
      actionGroup.removeChildGroup(emptyGroup.getClassKey());
    }
  }

  protected DefaultTreeModel getDefaultModel() {
    return model;
  }

  protected void nodeSelected(Object object) {
    // hook for subclasses to customize behavior
  }

  /**
   * Returns : an ClcAction if the tree selection is an action or null if
   * nothing or another element is selected (ClcComponent or category)
   * 
   */
  public ClcAction getSelectedAction() {
    TreePath selectionPath = getSelectionPath();
    if (selectionPath != null) {
      Object sel = selectionPath.getLastPathComponent();
      if (sel instanceof ActionTreeNode) {
        return ((ActionTreeNode) sel).getAction();
      }
    }
    return null;
  }

  public ClcPlugin[] getSelectedActions() {
    // Unlike getSelectedAction, this covers every selected path. Group paths map to null and are
    // filtered out, and no selection gives an empty array.
    TreePath[] selectionPaths = getSelectionModel().getSelectionPaths();
    if (selectionPaths == null) {
      return new ClcPlugin[0];
    }
    ClcPlugin[] objects = Arrays.stream(selectionPaths)
        .map(this::pathAsAction)
        .filter(Objects::nonNull)
        .toArray(ClcPlugin[]::new);

    return objects;
  }
  
  /**
   * Returns the action at the end of the path, or null if the path does not
   * end in an action node.
   */
  protected ClcPlugin pathAsAction(TreePath path) {
    Object lastPathComponent = path.getLastPathComponent();
    if (lastPathComponent instanceof ActionTreeNode) {
      return ((ActionTreeNode) lastPathComponent).getAction();
    }
    return null;
  }

  /**
   * Returns the class key of the current tree selection: the action's class
   * key if an action is selected, the group's class key if a group is
   * selected, and null otherwise.
   * 
   */
  protected String getSelectedClasskey() {
    TreePath selectionPath = getSelectionPath();
    if (selectionPath == null) {
      return null;
    }
    Object sel = selectionPath.getLastPathComponent();
    if (sel instanceof ActionTreeNode) {
      ClcAction action = ((ActionTreeNode) sel).getAction();
      return action.getClassKey();
    }
    if (sel instanceof TreeNodeForActionGroup) {
      ActionGroup actionGroup = ((TreeNodeForActionGroup) sel).getActionGroup();
      return actionGroup.getClassKey();
    }
    return null;
  }

  /**
   * Select an ClcActionPlugin in the tree. If the ClcAction is not in the tree,
   * nothing will happen
   * 
   */
  public void setSelectedAction(ClcAction action) {
    // Breadth-first search compares class keys, so the shallowest, then leftmost, matching action
    // is selected.
    Enumeration<?> nodes = root.breadthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      Object o = nodes.nextElement();
      if (o instanceof ActionTreeNode) {
        ActionTreeNode treeNode = (ActionTreeNode) o;
        if (treeNode.getAction().getClassKey().equals(action.getClassKey())) {
          TreePath tp = new TreePath(treeNode.getPath());
          getSelectionModel().setSelectionPath(tp);
          return;
        }
      }
    }
  }

  public WorkbenchManager getManager() {
    return manager;
  }

  /**
   * This can run before init creates the renderer, for example during JTree's own constructor
   * setup, hence the null check.
   */
  @Override
  public void setBackground(Color bg) {
    super.setBackground(bg);
    if (renderer != null) {
      renderer.setBackgroundNonSelectionColor(bg);
    }
  }

  @Override
  public void cleanup() {
  }

  /**
   * Saves expansion, rebuilds, then restores it by class key; keys of groups missing after the
   * rebuild are only logged.
   */
  protected static void refreshTree(ActionTree tree) {
    Serializable userState = tree.getUserState();
    tree.buildTree();
    tree.setUserState(userState);
  }

  /**
   * Drops run the selected action, drags export nothing, and dropped file lists are ignored.
   */
  protected class ActionTreeTransferHandler extends ClcObjectTransferHandler {

    private static final long serialVersionUID = 1935055900787489426L;

    /**
     * Does nothing.
     */
    @Override
    public void cleanup(JComponent c, boolean remove) {
    }

    /**
     * Exports nothing.
     */
    @Override
    protected ClcObject[] exportCLCObjects(JComponent c) {
      return new ClcObject[0];
    }

    @Override
    protected void importCLCObjects(JComponent c, ClcObject[] models, boolean fromEditor) {
      // The dropped objects are not used: the currently selected action runs instead, and nothing
      // happens when no action is selected.
      ClcAction selectedAction = getSelectedAction();
      if (selectedAction != null) {
        selectedAction.actionPerformed(new ActionEvent(c, 0, ""));
      }
    }

    @Override
    protected void importFileList(JComponent c, List<File> fileList) {
    }
  }

  protected void setFontSize(float size) {    
    renderer.setFontSize(size);
    // Passing null as the old value makes the event fire even though the renderer object is the
    // same, so the tree UI drops its cached row sizes and rows take the new font height.
    firePropertyChange("cellRenderer", null, cellRenderer);

    invalidate();
  }

}
