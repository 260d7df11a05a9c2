/*
 * Shows a tree of items as a flat single-selection Swing list in which rows with children can be
 * expanded or collapsed by click or by arrow keys. setTopItems wraps the items in a node tree and
 * precomputes per-node layout flags, and the list model reads a lazily rebuilt cache of the
 * currently visible nodes. Every expand or collapse clears that cache and fires a model change, so
 * the JList asks again for size and rows. The renderer draws depth-indented captions, and
 * zebra-striped rows for groups of leaf siblings. Expansion and selection can be saved and
 * restored as caption paths through ExpandableListState and State.
 */
package com.zalvevio.api.clc.gui.components.list;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.components.tree.TreeKeyShortcuts;
import com.zalvevio.api.clc.gui.components.tree.TreeLikeLabels;
import com.zalvevio.api.clc.gui.palette.PaletteTools;
import com.zalvevio.api.free.gui.CLCStyles;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * Widget showing a list of entries that optionally can be expanded.
 *
 */
public class ExpandableListWidget {

  /**
   * Roots of the current node tree, replaced as a whole by setTopItems; starts empty so isEmpty
   * and traversals work before any items are set.
   */
  private List<? extends ExpandableListNode> topLevelNodes = Collections.emptyList();
  /**
   * Cache of the nodes the list shows, in display order; null means stale, and getVisibleNodes
   * rebuilds it on the next read.
   */
  private List<? extends ExpandableListNode> visibleNodes;

  private final ExpandableListModel listModel = new ExpandableListModel();
  private final JList<ExpandableListNode> list = new JList<>(listModel);

  /**
   * Background for rows that are not zebra-striped and not selected.
   */
  private final Color nonZebraBackgroundColor;

  public ExpandableListWidget() {
    list.setCellRenderer(new ExpandableListWidgetRenderer());
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Use background color as for any JPanel (based on look and feel)
    nonZebraBackgroundColor = new JPanel().getBackground();
    list.setBackground(StyledList.BACKGROUND_COLOR);

    // The click handler uses the list's current selection rather than the clicked point, so the
    // row the list selected on the press is the one that toggles.
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        onMouseClicked(e);
      }
    });
    list.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        onKeyPressed(e);
      }
    });
  }

  public JList<ExpandableListNode> getList() {
    return list;
  }

  public boolean isEmpty() {
    return topLevelNodes.isEmpty();
  }

  /**
   * Builds completely new nodes, so all expansion state is dropped and every row starts collapsed;
   * restore it afterwards with applySnapshot if needed.
   */
  public void setTopItems(List<? extends ExpandableListItem> topItems) {
    // Create node structure
    final List<ExpandableListNode> newTopLevelNodes = new ArrayList<>(topLevelNodes.size());
    for (ExpandableListItem topItem : topItems) {
      ExpandableListNode topLevelNode = new ExpandableListNode(topItem);
      addChildren(topItem, topLevelNode);
      newTopLevelNodes.add(topLevelNode);
    }

    // The flags must be set before the list repaints, because the renderer reads them and the node
    // getters throw when they are unset.
    finalizeNodes(newTopLevelNodes);

    topLevelNodes = newTopLevelNodes;
    // Clearing the cache first makes the refresh below report the size of the new tree.
    invalidateVisibleNodes();

    listModel.refresh();
  }

  protected void onMouseClicked(MouseEvent e) {
    if (e.isConsumed()) {
      return;
    }

    // Toggle selected item (if any) when clicking
    int selectedIndex = list.getSelectedIndex();
    if (selectedIndex >= 0) {
      toggleItemExpanded(selectedIndex);
    }
  }

  /**
   * Each arrow key either changes expansion or calls one of the empty hooks below, which
   * subclasses can override; for example, right arrow on a leaf or an already expanded row calls
   * onRightArrowNotExpanding.
   */
  protected void onKeyPressed(KeyEvent e) {
    // Right arrow shall expand item
    if (TreeKeyShortcuts.isExpand(e)) {
      ExpandableListNode node = list.getSelectedValue();
      if (node != null && node.isExpandable() && !node.isExpanded()) {
        setExpanded(node, true);
      } else {
        onRightArrowNotExpanding();
      }
    }
    // Left arrow shall collapse item
    if (TreeKeyShortcuts.isCollapse(e)) {
      ExpandableListNode node = list.getSelectedValue();
      if (node != null && node.isExpandable() && node.isExpanded()) {
        setExpanded(node, false);
      } else {
        onLeftArrowNotCollapsing();
      }
    }

    // Up and down are checked separately against the current selection, so with a single visible
    // row (index 0 is both first and last) both hooks can fire for their keys.
    int keyCode = e.getKeyCode();
    // Up arrow on first item
    if ((KeyEvent.VK_UP == keyCode || KeyEvent.VK_KP_UP == keyCode) && (list.getSelectedIndex() == 0)) {
      onUpArrowAlreadyAtFirstItem();
    }
    // Down arrow on last item
    if ((KeyEvent.VK_DOWN == keyCode || KeyEvent.VK_KP_DOWN == keyCode) &&
            (list.getSelectedIndex() == getVisibleNodes().size() - 1)) {
      onDownArrayAlreadyAtLastItem();
    }
  }

  /**
   * Hook for subclasses; does nothing here.
   */
  protected void onRightArrowNotExpanding() {
  }

  protected void onLeftArrowNotCollapsing() {
  }

  protected void onUpArrowAlreadyAtFirstItem() {
  }

  protected void onDownArrayAlreadyAtLastItem() {
  }

  /**
   * Copies the item hierarchy depth first; addChild also sets each child's parent link, which
   * getDepth and getPathForState depend on.
   */
  private void addChildren(ExpandableListItem item, ExpandableListNode node) {
    List<? extends ExpandableListItem> children = item.getChildren();
    for (ExpandableListItem child : children) {
      final ExpandableListNode childNode = new ExpandableListNode(child);
      node.addChild(childNode);
      addChildren(child, childNode);
    }
  }

  /**
   * Runs the three passes that set the cached flags each node needs for rendering.
   */
  private static void finalizeNodes(List<? extends ExpandableListNode> newTopLevelNodes) {
    determineAllSiblingsLeafsRecur(newTopLevelNodes);
    determineAllChildrenLeafsRecur(newTopLevelNodes);
    determineIndexOfParentRecur(newTopLevelNodes);
  }

  /**
   * A node's flag is true when none of its siblings, itself included, has children; the root list
   * counts as one sibling group. It only recurses into expandable nodes, which still reaches every
   * node since leaves have no children to visit.
   */
  private static void determineAllSiblingsLeafsRecur(List<? extends ExpandableListNode> nodes) {
    boolean allSiblingsLeafs = true;
    for (ExpandableListNode node : nodes) {
      if (node.isExpandable()) {
        allSiblingsLeafs = false;
        break;
      }
    }

    for (ExpandableListNode node : nodes) {
      node.setAllSiblingsLeafs(allSiblingsLeafs);
      if (node.isExpandable()) {
        determineAllSiblingsLeafsRecur(node.getChildren());
      }
    }
  }

  /**
   * For each node, true when none of its children have children of their own; a leaf gets true
   * because its empty loop never clears the flag.
   */
  private static void determineAllChildrenLeafsRecur(List<? extends ExpandableListNode> nodes) {
    for (ExpandableListNode node : nodes) {
      boolean allChildrenLeafs = true;
      List<? extends ExpandableListNode> children = node.getChildren();
      for (ExpandableListNode child : children) {
        if (child.isExpandable()) {
          allChildrenLeafs = false;
          break;
        }
      }
      node.setAllChildrenLeafs(allChildrenLeafs);
      determineAllChildrenLeafsRecur(children);
    }
  }

  /**
   * Stores each node's position among its siblings, which the renderer uses for zebra parity and
   * to find the last row of a group.
   */
  private static void determineIndexOfParentRecur(List<? extends ExpandableListNode> children) {
    for (int i = 0; i < children.size(); i++) {
      ExpandableListNode child = children.get(i);
      child.setIndexInParent(i);
      if (child.isExpandable()) {
        determineIndexOfParentRecur(child.getChildren());
      }
    }
  }

  private void invalidateVisibleNodes() {
    visibleNodes = null;
  }

  /**
   * Rebuilds in pre-order, descending only into expanded nodes. Example: A expanded with children
   * B and C, and D collapsed with child E, gives [A, B, C, D].
   */
  private List<? extends ExpandableListNode> getVisibleNodes() {
    if (visibleNodes == null) {
      final List<ExpandableListNode> result = new ArrayList<>();
      for (ExpandableListNode topLevelNode : topLevelNodes) {
        addToVisibleNodesRecurIfExpanded(topLevelNode, result);
      }
      visibleNodes = result;
    }
    return visibleNodes;
  }

  private void addToVisibleNodesRecurIfExpanded(ExpandableListNode node, List<ExpandableListNode> result) {
    result.add(node);
    if (node.isExpandable() && node.isExpanded()) {
      List<? extends ExpandableListNode> children = node.getChildren();
      for (ExpandableListNode child : children) {
        addToVisibleNodesRecurIfExpanded(child, result);
      }
    }
  }

  /**
   * Index is a visible-row index, not a position in the tree.
   */
  public ExpandableListNode getNode(int index) {
    return getVisibleNodes().get(index);
  }

  public int size() {
    return getVisibleNodes().size();
  }

  public void setExpanded(int index, boolean expanded) {
    ExpandableListNode node = getVisibleNodes().get(index);
    setExpanded(node, expanded);
  }

  /**
   * Does nothing when the state already matches, so no redundant model refresh is fired.
   */
  public void setExpanded(ExpandableListNode node, boolean expanded) {
    if (node.isExpanded() != expanded) {
      node.setExpanded(expanded);
      onExpandedChanged();
    }
  }

  /**
   * Collapsing or expanding a leaf does nothing; index is a visible-row index.
   */
  public void toggleItemExpanded(int index) {
    int oldSelectedIndex = list.getSelectedIndex();

    ExpandableListNode node = listModel.getElementAt(index);
    if (node.isExpandable()) {
      boolean newExpanded = !node.isExpanded();
      setExpanded(node, newExpanded);

      // Setting model content disables keeping index, so maybe set it now again if it was set
      if (oldSelectedIndex == index) {
        list.setSelectedIndex(index);
      }
    }
  }

  /**
   * Every expansion change goes through here so the cache and the JList stay in step.
   */
  private void onExpandedChanged() {
    invalidateVisibleNodes();
    listModel.refresh();
  }

  /**
   * Navigate to a node (if any) that matches the predicate.
   * <p>If such a node is found, it is returned. If any parents along the way was not expanded, they are expanded.</p>
   *
   * @param itemPredicate predicate to test items with
   * @return first matching node (if any)
   */
  public ExpandableListNode tryNavigateToFirstItemSatisfying(Predicate<ExpandableListItem> itemPredicate) {
    // Searches each root depth first in pre-order and stops at the first match. Expands every
    // ancestor on the path but leaves the matched node's own state alone, and does not select it;
    // pass the result to setSelectedNode for that.
    for (ExpandableListNode topNode : topLevelNodes) {
      List<? extends ExpandableListNode> path = tryNavigateToItemSatisfying(topNode, itemPredicate);
      if (path != null) {
        boolean anyChange = false;
        // The last path element is the match itself, hence size minus one. Example: path [A, B, C]
        // expands A and B only.
        for (int i = 0; i < path.size() - 1; i++) {
          ExpandableListNode parent = path.get(i);
          if (!parent.isExpanded()) {
            parent.setExpanded(true);
            anyChange = true;
          }
        }
        if (anyChange) {
          onExpandedChanged();
        }

        ExpandableListNode leaf = path.get(path.size() - 1);
        return leaf;
      }
    }
    return null;
  }

  /**
   * Returns the chain of nodes from this node down to the first match, or null when this subtree
   * has none.
   */
  private List<? extends ExpandableListNode> tryNavigateToItemSatisfying(ExpandableListNode node,
                                                                         Predicate<ExpandableListItem> itemPredicate) {
    if (itemPredicate.test(node.getItem())) {
      return List.of(node);
    }

    List<? extends ExpandableListNode> children = node.getChildren();
    for (ExpandableListNode child : children) {
      List<? extends ExpandableListNode> forChild = tryNavigateToItemSatisfying(child, itemPredicate);
      if (forChild != null) {
        List<ExpandableListNode> concat = new ArrayList<>(1 + forChild.size());
        concat.add(node);
        concat.addAll(forChild);
        return concat;
      }
    }

    return null;
  }

  public ExpandableListItem getSelectedItem() {
    ExpandableListNode selectedValue = list.getSelectedValue();
    if (selectedValue != null) {
      return selectedValue.getItem();
    } else {
      return null;
    }
  }

  /**
   * JList finds the row with equals, so a node from an earlier tree with an item that isSameAs a
   * current one can still select that row; nothing is selected if the row is hidden under a
   * collapsed parent.
   */
  public void setSelectedNode(ExpandableListNode node) {
    list.setSelectedValue(node, true);
  }

  /**
   * @return a snapshot of widget state
   */
  public ExpandableListState takeSnapshot() {
    // Paths are lists of captions, so the snapshot stays meaningful after setTopItems rebuilds the
    // nodes.
    ExpandableListNode selectedValue = list.getSelectedValue();
    final List<? extends String> selectedPath;
    if (selectedValue != null) {
      selectedPath = selectedValue.getPathForState();
    } else {
      selectedPath = null;
    }

    Collection<List<? extends String>> expandedPaths = new ArrayList<>();
    // Visits every node, hidden ones included, so expanded nodes under a collapsed ancestor are
    // recorded as well.
    forEachNode(node -> {
      if (node.isExpanded()) {
        expandedPaths.add(node.getPathForState());
      }
    });

    return new ExpandableListState(selectedPath, expandedPaths);
  }

  /**
   * Applies snapshot values (if assigned).
   *
   * @param snapshot snapshot containing state values
   */
  public void applySnapshot(ExpandableListState snapshot) {
    // Expanded items only if non-empty set
    final Collection<? extends List<? extends String>> expandedPaths = snapshot.getExpandedPaths();
    // An empty set leaves the current expansion untouched; a non-empty set is applied exactly, so
    // any node whose path is missing from it is collapsed.
    if (!expandedPaths.isEmpty()) {
      // A counter object is used because the lambda cannot assign a local variable.
      AtomicInteger changeCount = new AtomicInteger();
      forEachNode((ExpandableListNode node) -> {
        List<? extends String> path = node.getPathForState();
        boolean shouldExpand = expandedPaths.contains(path);
        if (node.isExpanded() != shouldExpand) {
          node.setExpanded(shouldExpand);
          changeCount.incrementAndGet();
        }
      });
      // One refresh after all changes instead of one per node.
      if (changeCount.intValue() > 0) {
        onExpandedChanged();
      }
    }

    // Selected item if specified
    List<? extends String> selectedPath = snapshot.getSelectedPath();
    // Runs after expansion is applied so the newly visible rows are searched; a path whose row
    // stays hidden, or matches nothing, leaves the selection as it was.
    if (selectedPath != null) {
      for (int i = 0; i < getVisibleNodes().size(); i++) {
        ExpandableListNode node = getVisibleNodes().get(i);
        List<? extends String> path = node.getPathForState();
        if (path.equals(selectedPath)) {
          list.setSelectedIndex(i);
          break;
        }
      }
    }
  }

  public State getState() {
    return takeSnapshot().toUserState();
  }

  public void setState(State state) {
    ExpandableListState snapshot = ExpandableListState.fromUserState(state);
    applySnapshot(snapshot);
  }

  private void forEachNode(Consumer<ExpandableListNode> consumer) {
    for (ExpandableListNode topNode : topLevelNodes) {
      forEachNode(topNode, consumer);
    }
  }

  private void forEachNode(ExpandableListNode node, Consumer<ExpandableListNode> consumer) {
    consumer.accept(node);
    final List<? extends ExpandableListNode> children = node.getChildren();
    for (ExpandableListNode child : children) {
      forEachNode(child, consumer);
    }
  }

  /**
   * Reuses two prebuilt label-in-panel pairs, one for zebra rows and one for other rows, rather
   * than making components per cell. Being an inner class, it reads the outer list and background
   * color.
   */
  public class ExpandableListWidgetRenderer implements ListCellRenderer<ExpandableListNode> {

    protected static final Color BORDER_COLOR = PaletteTools.BORDER_COLOR;
    /**
     * A null border removes any border from the target when set.
     */
    protected static final Border BORDER_NONE = null;

    protected static final int BORDER_WIDTH = 1;
    /**
     * Width when no border is wanted, which is zero.
     */
    protected static final int NO_BORDER_WIDTH = 0;

    private static final int HORIZONTAL_SPACING = 8;

    private static final int VERTICAL_SPACING = 5;
    private static final int VERTICAL_SPACING_ZEBRA = 3;


    protected Color getBorderColor() {
      return BORDER_COLOR;
    }


    /**
     * Built from the overridable getBorderColor during construction, so a subclass can change the
     * line color by overriding it.
     */
    protected final Border borderBottom = createBorder(getBorderColor());

    private final JLabel labelWhenNotZebra = new JLabel();
    private final JComponent componentWhenNotZebra = new JPanel(new GridBagLayout());

    private final JLabel labelWhenZebra;
    private final JComponent componentWhenZebra;


    public ExpandableListWidgetRenderer() {
      GridBagConstraints constraintsWhenNotLeaf = newConstraints();
      constraintsWhenNotLeaf.weightx = 1.0;
      // Other rows use 5 pixels of vertical padding, zebra rows 3, so grouped leaf rows sit more
      // tightly; all rows get an 8 pixel left inset.
      constraintsWhenNotLeaf.insets = new Insets(VERTICAL_SPACING, HORIZONTAL_SPACING, VERTICAL_SPACING, 0);
      componentWhenNotZebra.add(labelWhenNotZebra, constraintsWhenNotLeaf);


      labelWhenZebra = new JLabel();
      componentWhenZebra = new JPanel(new GridBagLayout());
      GridBagConstraints constraintsWhenLeaf = newConstraints();
      constraintsWhenLeaf.weightx = 1.0;
      constraintsWhenLeaf.insets = new Insets(VERTICAL_SPACING_ZEBRA, HORIZONTAL_SPACING, VERTICAL_SPACING_ZEBRA, 0);
      componentWhenZebra.add(labelWhenZebra, constraintsWhenLeaf);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends ExpandableListNode> list,
                                                  ExpandableListNode value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      final JLabel label;
      final JComponent component;

      // Choosing the component pair first keeps the label and panel used for text, color and
      // border together.
      if (isShowZebra(value)) {
        label = labelWhenZebra;
        component = componentWhenZebra;
      } else {
        label = labelWhenNotZebra;
        component = componentWhenNotZebra;
      }

      setTextAndForegroundColor(value, isSelected, label);
      setBackgroundColorAndBorder(value, isSelected, cellHasFocus, component);

      return component;
    }

    protected void setText(ExpandableListNode node, JLabel target) {
      String text = getTextWithExpandIndicator(node);
      target.setText(text);
    }

    protected void setForegroundColor(ExpandableListNode node, boolean selected, JComponent target) {
      // Uses the outer widget's list, not a list argument, for the colors.
      final Color foregroundColor = getForegroundColor(list, selected);
      target.setForeground(foregroundColor);
    }

    protected void setTextAndForegroundColor(ExpandableListNode node, boolean selected, JLabel target) {
      setText(node, target);
      setForegroundColor(node, selected, target);
    }


    protected void setBackgroundColor(ExpandableListNode node, boolean selected, boolean cellHasFocus, JComponent target) {
      final Color backgroundColor = getBackgroundColor(list, node, selected, cellHasFocus);
      target.setBackground(backgroundColor);
    }

    protected void setBorder(ExpandableListNode node, JComponent target) {
      final Border border = getBorder(node);
      target.setBorder(border);
    }

    protected void setBackgroundColorAndBorder(ExpandableListNode node, boolean selected, boolean cellHasFocus, JComponent target) {
      setBackgroundColor(node, selected, cellHasFocus, target);
      setBorder(node, target);
    }


    /**
     * Depth is 0 for roots, so the formatted caption is indented by nesting level; the format
     * variant shows whether the row is expanded, collapsed or a leaf.
     */
    protected String getTextWithExpandIndicator(ExpandableListNode node) {
      String caption = node.getCaption();
      int depth = node.getDepth();

      if (node.isExpandable()) {
        if (node.isExpanded()) {
          return TreeLikeLabels.formatNodeCaptionExpanded(caption, depth);
        } else {
          return TreeLikeLabels.formatNodeCaptionCollapsed(caption, depth);
        }
      } else {
        // Node is not expandable
        return TreeLikeLabels.formatNodeCaption(caption, depth);
      }
    }

    /**
     * Selection wins over striping: a focused selected row uses the list's selection color, an
     * unfocused one the inactive table color. Unselected zebra rows alternate by position among
     * siblings, so index 0 gets BACKGROUND_1, index 1 BACKGROUND_2, index 2 BACKGROUND_1 again.
     */
    protected Color getBackgroundColor(JList<?> list, ExpandableListNode node, boolean isSelected, boolean cellHasFocus) {
      if (isSelected) {
        if (cellHasFocus) {
          return list.getSelectionBackground();
        } else {
          return CLCStyles.COLOR_TABLE_SELECTED_INACTIVE;
        }
      } else {
        if (isShowZebra(node)) {
          int indexInParent = node.getIndexInParent();
          if (indexInParent % 2 == 0) {
            return CLCStyles.COLOR_TABLE_BACKGROUND_1;
          } else {
            return CLCStyles.COLOR_TABLE_BACKGROUND_2;
          }
        } else {
          return nonZebraBackgroundColor;
        }
      }

    }

    /**
     * Roots are never striped; any other node is striped when its whole sibling group has no
     * children.
     */
    protected boolean isShowZebra(ExpandableListNode node) {
      ExpandableListNode parent = node.getParent();
      if (parent == null) {
        // Top level
        return false;
      } else {
        return node.areAllSiblingsLeafs();
      }
    }

    protected Color getForegroundColor(JList<?> list, boolean isSelected) {
      if (isSelected) {
        return list.getSelectionForeground();
      } else {
        return list.getForeground();
      }
    }

    /**
     * A zebra group draws one bottom line, under its last row only. An expanded parent whose
     * children are all leaves has no line, so it reads as one block with its striped children;
     * every other row gets a bottom line.
     */
    protected Border getBorder(ExpandableListNode node) {
      if (isShowZebra(node)) {
        if (isLastZebra(node)) {
          return borderBottom;
        } else {
          return BORDER_NONE;
        }
      }

      if (node.isExpandable() && node.isExpanded() && node.areAllChildrenLeafs()) {
        return BORDER_NONE;
      }

      return borderBottom;
    }

    /**
     * Only called for zebra rows, which always have a parent, so parent is not null here.
     */
    protected boolean isLastZebra(ExpandableListNode node) {
      ExpandableListNode parent = node.getParent();
      int indexOfLastInParent = parent.getChildren().size() - 1;
      int indexInParent = node.getIndexInParent();

      return indexOfLastInParent == indexInParent;
    }


    protected static Border createBorder(Color color) {
      // Matte border with a line of BORDER_WIDTH pixels on the bottom edge only.
      return BorderFactory.createMatteBorder(0, 0, BORDER_WIDTH, 0, color);
    }

    protected static GridBagConstraints newConstraints() {
      final GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      return constraints;
    }
  }


  /**
   * Exposes the visible-node cache as the JList's model, so reads always rebuild a stale cache
   * first.
   */
  private class ExpandableListModel extends AbstractListModel<ExpandableListNode> {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;

    @Override
    public int getSize() {
      return getVisibleNodes().size();
    }

    @Override
    public ExpandableListNode getElementAt(int index) {
      return getVisibleNodes().get(index);
    }

    /**
     * Reports the whole new visible range as changed, after which the list asks again for size and
     * rows.
     */
    public void refresh() {
      fireContentsChanged(this, 0, getSize());
    }
  }

  /**
   * Wraps one item with its tree links, expansion flag and the precomputed layout flags; the flags
   * stay null until finalizeNodes sets them.
   */
  public class ExpandableListNode {
    private final ExpandableListItem item;
    private ExpandableListNode parent;
    private final List<ExpandableListNode> children = new ArrayList<>();
    private Integer indexInParent;
    private Boolean allSiblingsLeafs;
    private Boolean allChildrenLeafs;

    /**
     * Flag for whether node is expanded or not.
     */
    private boolean expanded = false;

    public ExpandableListNode(ExpandableListItem item) {
      this.item = item;
    }

    ExpandableListNode getParent() {
      return parent;
    }

    /**
     * Walks up the parent chain, so a root is 0 and a child of a root is 1.
     */
    public int getDepth() {
      if (parent != null) {
        return 1 + parent.getDepth();
      } else {
        return 0;
      }
    }

    void addChild(ExpandableListNode child) {
      children.add(child);
      child.parent = this;
    }

    public String getCaption() {
      return item.getCaption();
    }

    public ExpandableListItem getItem() {
      return item;
    }

    /**
     * Expandability comes only from having children, never from a flag on the item.
     */
    public boolean isExpandable() {
      return !children.isEmpty();
    }

    public boolean isExpanded() {
      return expanded;
    }

    void setExpanded(boolean expanded) {
      this.expanded = expanded;
    }

    public List<? extends ExpandableListNode> getChildren() {
      return children;
    }

    /**
     * Throws when read on a node that has not passed through finalizeNodes.
     */
    public int getIndexInParent() {
      if (indexInParent == null) {
        throw new IllegalArgumentException("Index in parent has not been determined");
      }
      return indexInParent;
    }

    void setIndexInParent(int indexInParent) {
      this.indexInParent = indexInParent;
    }

    public boolean areAllSiblingsLeafs() {
      if (allSiblingsLeafs == null) {
        throw new IllegalArgumentException("All siblings are leafs has not been determined");
      }
      return allSiblingsLeafs;
    }

    void setAllSiblingsLeafs(boolean allSiblingsLeafs) {
      this.allSiblingsLeafs = allSiblingsLeafs;
    }

    public boolean areAllChildrenLeafs() {
      if (allChildrenLeafs == null) {
        throw new IllegalArgumentException("All childrem are leafs has not been determined");
      }
      return allChildrenLeafs;
    }

    void setAllChildrenLeafs(boolean allChildrenLeafs) {
      this.allChildrenLeafs = allChildrenLeafs;
    }

    /**
     * Results in list of captions of ancestor items (or of this item if no ancestor), and caption of this item. The
     * path will identify this item unambiguously, e.g. in case two items at different levels or different parents
     * have the same caption.
     *
     * @return list of captions to this item
     */
    public List<? extends String> getPathForState() {
      // Root item has no parent, so we only want this item's caption
      if (parent == null) {
        return Collections.singletonList(getCaption());
      } else {
        // Get path for parent item, and add caption of this item
        List<? extends String> parentPath = parent.getPathForState();
        List<String> result = new ArrayList<>(parentPath.size() + 1);
        result.addAll(parentPath);
        result.add(getCaption());
        return result;
      }
    }

    /**
     * Returns one value for every node, which keeps the hash consistent with equals, since
     * equality goes by isSameAs on the items and gives no field to hash.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ExpandableListNode that) {
        return this.item.isSameAs(that.item);
      }
      return false;
    }
  }


  /**
   * Plain value holder for saved selection and expansion as caption paths, convertible to and from
   * the generic State map.
   */
  public static class ExpandableListState {

    private static final String SELECTED_PATH_UKEY = "selectedPath";
    private static final String EXPANDED_PATHS_UKEY = "expandedPaths";

    private final List<? extends String> selectedPath;
    private final Collection<? extends List<? extends String>> expandedPaths;

    public ExpandableListState(List<? extends String> selectedPath, Collection<? extends List<? extends String>> expandedPaths) {
      this.selectedPath = selectedPath;
      this.expandedPaths = expandedPaths;
    }

    public List<? extends String> getSelectedPath() {
      return selectedPath;
    }

    public Collection<? extends List<? extends String>> getExpandedPaths() {
      return expandedPaths;
    }

    /**
     * True when nothing is selected and nothing is expanded.
     */
    public boolean isDefault() {
      return selectedPath == null && expandedPaths.isEmpty();
    }

    /**
     * Keys are only written for a set selection or a non-empty expansion set, so a default state
     * produces an empty State.
     */
    public State toUserState() {
      State state = new State();
      if (selectedPath != null) {
        state.put(SELECTED_PATH_UKEY, selectedPath);
      }
      if (!expandedPaths.isEmpty()) {
        state.put(EXPANDED_PATHS_UKEY, expandedPaths);
      }
      return state;
    }

    /**
     * A missing expandedPaths entry becomes an empty list, which applySnapshot treats as leaving
     * expansion as it is.
     */
    public static ExpandableListState fromUserState(State state) {
      // Note: Elements cannot be casted directly into List<? extends String> since List and String are type erased
      List<? extends String> selectedPath = (List) state.get(SELECTED_PATH_UKEY, List.class);
      Collection<? extends List<? extends String>> expandedPaths =
              (Collection) state.get(EXPANDED_PATHS_UKEY, Collection.class, Collections.emptyList());
      return new ExpandableListState(selectedPath, expandedPaths);
    }
  }
}
