package com.zalvevio.api.clc.gui.components.treeselector;

import com.zalvevio.api.clc.gui.binding.ActionWidget;
import com.zalvevio.api.clc.gui.binding.ButtonWidget;
import com.zalvevio.api.clc.gui.binding.LabelTextWidget;
import com.zalvevio.api.clc.gui.binding.ListModelWidget;
import com.zalvevio.api.clc.gui.binding.ListWidget;
import com.zalvevio.api.clc.gui.binding.TextWidget;
import com.zalvevio.api.clc.gui.binding.TreeWidget;
import com.zalvevio.api.clc.gui.binding.WidgetId;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/** Tree selector component. This is a two column component with a tree on the left hand side and a
 * list on the right hand side - typically used for picking items in a group or hierarchy.
 * <p>
 * The left hand side shows a tree with the available items. The right hand side shows a list of
 * picked items. Each column has a title above it, taken from the presentation model.
 * </p><p>
 * Buttons between the columns pick and unpick items; buttons to the right of the list move the
 * selected items up or down. The same actions are bound to Alt + arrow keys.
 * </p>
 * @param <I> The type of items.
 */
public class TreeSelectorComponent<I> extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Widget id of {@link #availableTreeTitle}. */
    public static final WidgetId AVAILABLE_TREE_TITLE_WID =
            WidgetId.of("available tree title");

    /** Widget id of {@link #selectedListTitle}. */
    public static final WidgetId SELECTED_LIST_TITLE_WID =
            WidgetId.of("selected list title");

    /** Widget id of {@link #availableTree}. */
    public static final WidgetId AVAILABLE_TREE_WID =
            WidgetId.of("available tree");

    /** Widget id of {@link #selectedList}. */
    public static final WidgetId SELECTED_LIST_WID =
            WidgetId.of("selected list");

    /** Widget id of {@link #moveRight}. */
    public static final WidgetId PICK_BUTTON_WID =
            WidgetId.of("pick");

    /** Widget id of {@link #moveLeft}. */
    public static final WidgetId UNPICK_BUTTON_WID =
            WidgetId.of("unpick");

    /** Widget id of {@link #moveUp}. */
    public static final WidgetId UP_BUTTON_WID =
            WidgetId.of("move up");

    /** Widget id of {@link #moveDown}. */
    public static final WidgetId DOWN_BUTTON_WID =
            WidgetId.of("move down");

    /** Gui title. */
    private final TextWidget availableTreeTitle;

    /** Gui title. */
    private final TextWidget selectedListTitle;

    /** Tree with available options. */
    private final TreeWidget availableTree;

    /** Selected list. */
    private final ListModelWidget<I> selectedList;

    /** Pick button. */
    private final ActionWidget moveRight;

    /** Un-pick button. */
    private final ActionWidget moveLeft;

    /** Move up. */
    private final ActionWidget moveUp;

    /** Move down. */
    private final ActionWidget moveDown;

    /** Create tree selector component.
     * @param model the presentation model.
     */
    public TreeSelectorComponent(TreeSelectorPresentationModel<I> model) {
        this.availableTreeTitle = LabelTextWidget.create(AVAILABLE_TREE_TITLE_WID,
                model.getAvailableTreeTitle());
        this.selectedListTitle = LabelTextWidget.create(SELECTED_LIST_TITLE_WID,
                model.getSelectedListTitle());
        this.availableTree = TreeWidget.create(AVAILABLE_TREE_WID, model.getAvailableTreeModel(),
                model.getAvailableTreeSelectionModel(), model.getTreeCellRenderer());
        this.selectedList = ListWidget.create(SELECTED_LIST_WID, model.getSelectedListModel(),
                model.getSelectedListSelectionModel(), model.getListCellRenderer());
        this.moveRight = ButtonWidget.create(PICK_BUTTON_WID, model.getPickAction());
        this.moveLeft = ButtonWidget.create(UNPICK_BUTTON_WID, model.getUnpickAction());
        // Only the move buttons use createAutoFire; the pick and unpick buttons use plain create.
        this.moveUp = ButtonWidget.createAutoFire(UP_BUTTON_WID, model.getMoveUpAction());
        this.moveDown = ButtonWidget.createAutoFire(DOWN_BUTTON_WID, model.getMoveDownAction());
        layoutComponents();
        initMouseHandling(model);
        initKeyHandling(model);
    }

    /** Create layout. */
    private void layoutComponents() {
        // The columns are tree, pick/unpick buttons, list, and move buttons. The tree and list
        // share size group A, so they keep equal widths as they grow. Grow rows above and below
        // the two button rows, which are split by an unrelated gap, keep each button pair
        // vertically centred.
        setLayout(new MigLayout("", "[sizegroup A, grow, fill][][sizegroup A, grow, fill][]", "[][grow, fill][align bottom]unrelated[align top][grow, fill]"));
        add(availableTreeTitle.getComponent(), "cell 0 0");
        add(selectedListTitle.getComponent(), "cell 2 0");
        // The tree and list each span rows 1 to 4 of their column, with a preferred width of 300.
        // The buttons sit in rows 2 and 3 beside them.
        add(new JScrollPane(availableTree.getComponent()), "cell 0 1 1 4, width :300:");
        add(new JScrollPane(selectedList.getComponent()), "cell 2 1 1 4, width :300:");
        add(moveRight.getComponent(), "cell 1 2");
        add(moveLeft.getComponent(), "cell 1 3");
        add(moveUp.getComponent(), "cell 3 2");
        add(moveDown.getComponent(), "cell 3 3");
    }

    /** Initialize mouse handling.
     * @param model the model to handle the events.
     */
    private void initMouseHandling(TreeSelectorPresentationModel<I> model) {
        // These listeners come from the presentation model, which ignores events that do not come
        // from its own list and tree selection models.
        this.selectedList.addRowListener(model.getRowListener());
        this.availableTree.addNodeListener(model.getNodeListener());
    }

    /** Initialize key handling.
     * @param model the model to handle the events.
    */
    private void initKeyHandling(TreeSelectorPresentationModel<I> model) {
        // The widget ids serve as action map keys, and the input map entries below refer back to
        // them.
        getActionMap().put(PICK_BUTTON_WID, model.getPickAction());
        getActionMap().put(UNPICK_BUTTON_WID, model.getUnpickAction());
        getActionMap().put(UP_BUTTON_WID, model.getMoveUpAction());
        getActionMap().put(DOWN_BUTTON_WID, model.getMoveDownAction());
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the Alt + arrow keys work while focus is
        // anywhere inside this panel, such as in the tree or the list.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),
            PICK_BUTTON_WID);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK),
            UNPICK_BUTTON_WID);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),
            PICK_BUTTON_WID);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK),
            UP_BUTTON_WID);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
            DOWN_BUTTON_WID);
    }

}
