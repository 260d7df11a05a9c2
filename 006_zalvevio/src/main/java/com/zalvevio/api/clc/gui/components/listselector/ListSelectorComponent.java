/*
 * Builds a two-list picker panel from a ListSelectorPresentationModel: the base list on the left,
 * the picked list on the right, pick and unpick buttons between them and optional move-up and
 * move-down buttons at the far right. Every widget takes its list model, selection model,
 * renderer, title and action from the presentation model, so the panel holds no selection state of
 * its own. One enabled handler, fed by the panel's isEnabled, governs all list and button widgets.
 * The same four model actions are reachable both as buttons and as Alt+arrow key bindings.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.clc.gui.binding.ActionWidget;
import com.zalvevio.api.clc.gui.binding.ButtonWidget;
import com.zalvevio.api.clc.gui.binding.LabelTextWidget;
import com.zalvevio.api.clc.gui.binding.ListModelWidget;
import com.zalvevio.api.clc.gui.binding.ListWidget;
import com.zalvevio.api.clc.gui.binding.TextWidget;
import com.zalvevio.api.clc.gui.binding.WidgetEnabledHandler;
import com.zalvevio.api.clc.gui.binding.WidgetId;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Swing component for letting the user choose a sublist of a list.
 * <p>
 * Default key-bindings are <strong>alt+right-arrow</strong> and <strong>alt+left-arrow</strong> for passing items
 * from/to the selection. <strong>Alt+up-arrow</strong> and <strong>alt+down-arrow</strong> move selected items
 * up/down - this feature may be hidden, by calling {@code Builder.hideMoveUpDown()}.
 *
 * @param <T> Type of elements to pick.
 *
 */
public class ListSelectorComponent<T> extends JPanel {

    private static final long serialVersionUID = 8530811376161933516L;

    /**
     * Built through the builder with its defaults, so components made by the public constructor
     * show and bind the move-up and move-down controls; the type argument is Object because this
     * static field has no T.
     */
    private static final Settings DEFAULT_SETTINGS = ListSelectorComponent.<Object>begin().finishSettings();

    public static final WidgetId BASE_LIST_WID = WidgetId.of("base list");
    public static final WidgetId PICK_LIST_WID = WidgetId.of("pick list");

    public static final WidgetId BASE_LIST_TITLE_WID = WidgetId.of("base list title");
    public static final WidgetId PICK_LIST_TITLE_WID = WidgetId.of("pick list title");
    public static final WidgetId PICK_BUTTON_WID = WidgetId.of("pick");
    public static final WidgetId UNPICK_BUTTON_WID = WidgetId.of("unpick");
    public static final WidgetId UP_BUTTON_WID = WidgetId.of("move up");
    public static final WidgetId DOWN_BUTTON_WID = WidgetId.of("move down");

    /**
     * The lambda reads isEnabled each time the handler asks, so widgets sharing this handler get
     * the panel's current enabled state, not a copy taken at construction.
     */
    private final WidgetEnabledHandler enabledHandler = WidgetEnabledHandler.createWith(() -> isEnabled());

    private final Settings settings;
    private final ListModelWidget<T> baseList;
    private final ListModelWidget<T> pickList;
    private final TextWidget baseListTitle;
    private final TextWidget pickListTitle;
    private final ActionWidget moveRight;
    private final ActionWidget moveLeft;
    private final ActionWidget moveUp;
    private final ActionWidget moveDown;

    /**
     * Creates every widget, including the move buttons, before layout and key handling use them;
     * when move up/down is hidden those buttons are built but never added to the panel or bound to
     * keys.
     */
    private ListSelectorComponent(Settings settings, ListSelectorPresentationModel<T> model) {
        this.settings = settings;

        baseList = ListWidget.<T>begin(BASE_LIST_WID, model.getBaseListModel())
                .listSelectionModel(model.getBaseListSelectionModel())
                .listCellRenderer(model.getListCellRenderer()).enabledHandler(enabledHandler).finish();
        pickList = ListWidget.<T>begin(PICK_LIST_WID, model.getPickListModel())
                .listSelectionModel(model.getPickListSelectionModel())
                .listCellRenderer(model.getListCellRenderer()).enabledHandler(enabledHandler).finish();

        baseListTitle = LabelTextWidget.create(BASE_LIST_TITLE_WID, model.getBaseListTitle());
        pickListTitle = LabelTextWidget.create(PICK_LIST_TITLE_WID, model.getPickListTitle());

        moveRight = ButtonWidget.begin(PICK_BUTTON_WID)
                .action(model.getPickAction())
                .enabledHandler(enabledHandler)
                .finish();

        moveLeft = ButtonWidget.begin(UNPICK_BUTTON_WID)
                .action(model.getUnpickAction())
                .enabledHandler(enabledHandler)
                .finish();

        moveUp = ButtonWidget.begin(UP_BUTTON_WID)
                .action(model.getMoveUpAction())
                .autoFire()
                .enabledHandler(enabledHandler)
                .finish();

        moveDown = ButtonWidget.begin(DOWN_BUTTON_WID)
                .action(model.getMoveDownAction())
                .autoFire()
                .enabledHandler(enabledHandler)
                .finish();

        layoutComponents();
        initMouseHandling(model);
        initKeyHandling(model);
    }

    public ListSelectorComponent(ListSelectorPresentationModel<T> model) {
        this(DEFAULT_SETTINGS, model);
    }

    /**
     * Overridden to notify the enabled-handler, so the contained widgets follow the enabled state.
     *
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Calls super first so that isEnabled already returns the new value when the handler
        // notifies the widgets; in the reverse order they would read the old state.
        super.setEnabled(enabled);
        enabledHandler.fireEnabledChanged();
    }

    private void layoutComponents() {

        // Columns 0 and 2 hold the lists and share size group A, so both lists get the same width;
        // column 1 holds pick and unpick, column 3 up and down. Row 2 aligns its content to the
        // bottom and row 3 to the top, with an unrelated gap between them, so each button pair
        // meets in the middle between the growing rows 1 and 4.
        setLayout(new MigLayout(
                "",
                "[sizegroup A, grow, fill][][sizegroup A, grow, fill][]",
                "[][grow, fill][align bottom]unrelated[align top][grow, fill]"));

        add(baseListTitle.getComponent(), "cell 0 0");
        add(pickListTitle.getComponent(), "cell 2 0");

        // Each list spans one column and four rows, covering rows 1 through 4, so it stays level
        // with both button rows.
        add(new JScrollPane(baseList.getComponent()), "cell 0 1 1 4");
        add(new JScrollPane(pickList.getComponent()), "cell 2 1 1 4");

        add(moveRight.getComponent(), "cell 1 2");
        add(moveLeft.getComponent(), "cell 1 3");
        if (settings.isSupportMoveUpDown()) {
            add(moveUp.getComponent(), "cell 3 2");
            add(moveDown.getComponent(), "cell 3 3");
        }
    }

    /**
     * The same row listener from the presentation model is attached to both lists, so the model
     * decides what a click on either list does.
     */
    private void initMouseHandling(ListSelectorPresentationModel<T> model) {
        // Row listener for clicks on either list
        pickList.addRowListener(model.getRowListener());
        baseList.addRowListener(model.getRowListener());
    }

    /**
     * The WidgetId constants serve as action-map keys, and the input-map entries must use the same
     * identifiers to reach those actions. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcuts
     * fire while focus is anywhere inside this panel, such as in either list or on a button, not
     * only on the panel itself.
     */
    private void initKeyHandling(ListSelectorPresentationModel<T> model) {

        // Use pick- and unpick-actions as a key-actions too
        //
        getActionMap().put(PICK_BUTTON_WID, model.getPickAction());
        getActionMap().put(UNPICK_BUTTON_WID, model.getUnpickAction());
        getActionMap().put(UP_BUTTON_WID, model.getMoveUpAction());
        getActionMap().put(DOWN_BUTTON_WID, model.getMoveDownAction());

        //
        // Keyboard shortcuts, active while a descendant of this panel has focus
        //
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),
                        PICK_BUTTON_WID);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK),
                        UNPICK_BUTTON_WID);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),
                        PICK_BUTTON_WID);
        // Up and down shortcuts are bound only when the move controls are shown, although their
        // actions stay registered in the action map either way.
        if (settings.isSupportMoveUpDown()) {
            getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), UP_BUTTON_WID);
            getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
                            DOWN_BUTTON_WID);
        }

    }

    /**
     * Entry point for the builder: configure it with hideMoveUpDown and either presentationModel
     * or selectorModel, then call finish.
     */
    public static <T> Builder<T> begin() {
        return new Builder<>();
    }

    private static class Settings {

        private final boolean supportMoveUpDown;

        public boolean isSupportMoveUpDown() {
            return supportMoveUpDown;
        }

        private Settings(boolean showMoveUpDown) {
            this.supportMoveUpDown = showMoveUpDown;
        }
    }

    public static class Builder<T> {

        private boolean supportMoveUpDown = true;
        private ListSelectorPresentationModel<T> presentationModel;

        public Builder<T> hideMoveUpDown() {
            this.supportMoveUpDown = false;
            return this;
        }

        public Builder<T> presentationModel(ListSelectorPresentationModel<T> model) {
            this.presentationModel = model;
            return this;
        }

        /**
         * Writes the same field as presentationModel, so whichever of the two is called last wins;
         * this one wraps the selector model in a default presentation model titled "Available" and
         * "Selected".
         */
        public Builder<T> selectorModel(ListSelectorModel<T> model) {
            this.presentationModel = new DefaultListSelectorPresentationModel<>(model, "Available", "Selected");
            return this;
        }

        private Settings finishSettings() {
            return new Settings(supportMoveUpDown);
        }

        /**
         * Fails with IllegalStateException when neither presentationModel nor selectorModel was
         * called; each call builds a new Settings and a new component from the builder's current
         * state.
         */
        public ListSelectorComponent<T> finish() {
            if (presentationModel == null) {
                throw new IllegalStateException("No presentation model has been set");
            }

            Settings settings = new Settings(supportMoveUpDown);
            return new ListSelectorComponent<>(settings, presentationModel);
        }
    }
}
