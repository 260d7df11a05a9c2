/*
 * Shows the current selection of a ListSelectorModel as read-only text beside an icon label, and
 * opens a modal dialog holding a ListSelectorComponent when that label's action runs. A list-data
 * listener on the model's selected items rewrites the text after every add, remove or change
 * event. The update mode, read each time a dialog is created, decides whether the dialog edits the
 * model directly or edits a commitable wrapper that is committed only when OK is pressed. The same
 * display mapper supplies both the summary text and the cell text inside the dialog.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListSelectorField<T> extends JPanel {

    /**
     * IMMEDIATE builds the dialog on the field's own model; OK_CANCELLABLE builds it on a
     * CommitableListSelectorModel that is committed only on OK.
     */
    public enum UpdateMode {

        IMMEDIATE,
        OK_CANCELLABLE
    }

    private static final String DEFAULT_DIALOG_TITLE = "Select items";
    private static final ClcIcon DEFAULT_ICON = new DefaultClcIcon("actions/add");

    private static final long serialVersionUID = 1L;

    private final JTextField textField;
    private final ListSelectorModel<T> model;
    private final ListDataListener selectionListener;

    private final ClcAction selectAction;
    private final ActionIconLabel selectLabel;

    private final String dialogTitle;
    private final Mapper<T, String> userStringMapper;

    private UpdateMode updateMode = UpdateMode.IMMEDIATE;

    public ListSelectorField(ListSelectorModel<T> model) {
        this(model, MapperTools.<T>toStringMapper(), DEFAULT_DIALOG_TITLE, DEFAULT_ICON);
    }

    public ListSelectorField(ListSelectorModel<T> model, Mapper<T, String> userStringMapper) {
        this(model, userStringMapper, DEFAULT_DIALOG_TITLE, DEFAULT_ICON);
    }

    public ListSelectorField(ListSelectorModel<T> model, Mapper<T, String> userStringMapper, String dialogTitle) {
        this(model, userStringMapper, dialogTitle, DEFAULT_ICON);
    }

    public ListSelectorField(ListSelectorModel<T> model, Mapper<T, String> userStringMapper
            , String dialogTitle, ClcIcon selectActionIcon) {
        this.model = model;
        this.userStringMapper = userStringMapper;
        textField = new JTextField(10);
        textField.setEditable(false);
        this.dialogTitle = dialogTitle;
        // The iterable yields a new iterator over the selected-items model on each call, so every
        // update reads the model's current contents.
        selectionListener = createSelectionListener(ListModelTools.asTypedIterable(model.getSelectedItems()), userStringMapper);
        model.getSelectedItems().addListDataListener(selectionListener);
        selectAction = createSelectAction(selectActionIcon);
        selectLabel = new ActionIconLabel(selectAction, ClcIconSize.size16);

        textField.setEditable(false);

        setLayout(new GridBagLayout());
        // The text field sits in column 0 with weightx 1 and horizontal fill, taking all spare
        // width; the icon label follows in column 1 with no weight, no fill and a 2-pixel left
        // gap.
        GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        add(textField, con);
        con.gridx++;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        con.insets = new Insets(0, 2, 0, 0);
        add(selectLabel, con);
    }

    /**
     * Affects only dialogs opened after this call, since createDialog reads the mode each time.
     */
    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    private ListDataListener createSelectionListener(final Iterable<T> selection, final Mapper<T, String> userStringMapper) {
        return new ListDataListener() {

            @Override
            public void intervalAdded(ListDataEvent e) {
                update();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                update();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                update();
            }

            // An empty selection shows a placeholder; more than three items show a count, so five
            // items give "Selected 5 elements."; one to three items are joined with ", ", so two
            // items show their mapped strings, for example "red, green".
            private void update() {
                final Iterator<T> it = selection.iterator();

                if (!it.hasNext()) {
                    textField.setText("(Nothing selected)");
                } else {
                    // Counting consumes this iterator, which is why the joined text below asks the
                    // iterable for a fresh one.
                    final long count = IteratorTools.count(it);
                    if (count > 3) {
                        textField.setText("Selected " + count + " elements.");
                    } else {
                        textField.setText(StringTools.concatenateWithSeparator(
                                ", ", IteratorTools.getMappedIterator(selection.iterator(), userStringMapper)));
                    }
                }

                // Moves the caret back to the start so a long text shows its beginning rather than
                // its end.
                textField.setCaretPosition(0);
            }
        };
    }

    private ClcAction createSelectAction(final ClcIcon icon) {
        final ClcAction action = new DefaultClcAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {
                return "Select";
            }

            @Override
            public String getClassKey() {
                return "select";
            }

            @Override
            public double getVersion() {
                return 1;
            }

            @Override
            public ClcIcon createIcon() {
                return icon;
            }

            protected void execute(ActionEvent e) {
                showSelector();
            }
        };

        action.init(null);

        return action;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        // The enabled state is pushed down to the text field and to the select action that the
        // label wraps.
        selectAction.setEnabled(enabled);
    }

    @Override
    public void setName(final String name) {
        super.setName(name);
        // Child names derive from the panel's name, for example "tags" gives "tags.text" and
        // "tags.edit".
        textField.setName(name + ".text");
        selectLabel.setName(name + ".edit");
    }

    public ListSelectorModel<T> getModel() {
        return model;
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        textField.setToolTipText(text);
        // The label's tooltip is fixed text and ignores the argument; only the panel and the text
        // field take the given text.
        selectLabel.setToolTipText("Edit selection");
    }

    private void showSelector() {
        final AbstractListSelectorDialog dlg = createDialog();

        dlg.setTitle(dialogTitle);
        // Non-Windows platforms get a 600 by 480 dialog and Windows gets 500 by 400; the dialog is
        // then placed relative to the text field.
        if (Platform.getCurrentPlatform() != Platform.WINDOWS) {
            dlg.setSize(600, 480);
        } else {
            dlg.setSize(500, 400);
        }
        dlg.setLocationRelativeTo(textField);
        dlg.setVisible(true);
    }

    /**
     * Picks the dialog class from the current update mode; the default branch throws for a mode
     * this switch does not handle.
     */
    private AbstractListSelectorDialog createDialog() {
        switch (updateMode) {
            case IMMEDIATE:
                return new ImmediateListSelectorDialog();
            case OK_CANCELLABLE:
                return new OkCancellableListSelectorDialog();
            default:
                throw new IllegalArgumentException("Unexpected update-mode " + updateMode);
        }
    }

    public void cleanup() {
    }

    public ClcAction getSelectAction() {
        return selectAction;
    }

    public ActionIconLabel getSelectLabel() {
        return selectLabel;
    }

    private abstract class AbstractListSelectorDialog extends ClcDialog {

        private static final long serialVersionUID = 1L;

        public AbstractListSelectorDialog(String okTitle, String cancelTitle) {
            // The owner is the window containing the text field, or null when the field is not yet
            // inside a window.
            super(SwingUtilities.getWindowAncestor(textField), okTitle, cancelTitle, null);
            setModal(true);
        }
    }

    private class ImmediateListSelectorDialog extends AbstractListSelectorDialog {

        private static final long serialVersionUID = 1L;

        private final ListSelectorComponent<T> selectorComponent;

        public ImmediateListSelectorDialog() {
            // Only a "Done" button is offered, and the presentation model is built on the field's
            // own model rather than on a commitable copy.
            super("Done", null);

            selectorComponent = new ListSelectorComponent<>(
                    new ListSelectorFieldListSelectorPresentationModel(model));
            setModal(true);
            setComponent(selectorComponent);
        }
    }

    private class OkCancellableListSelectorDialog extends AbstractListSelectorDialog {

        private static final long serialVersionUID = 1L;

        private final CommitableListSelectorModel<T> commitableModel;
        private final ListSelectorComponent<T> selectorComponent;

        public OkCancellableListSelectorDialog() {
            super("OK", "Cancel");

            // The component edits the commitable wrapper instead of the field's model, so edits
            // reach that model only through commit.
            commitableModel = new CommitableListSelectorModel<>(model);
            selectorComponent = new ListSelectorComponent<>(
                    new ListSelectorFieldListSelectorPresentationModel(commitableModel));
            setModal(true);
            setComponent(selectorComponent);
        }

        @Override
        protected void confirmPressed() {
            // The superclass handling runs first, then commit hands the wrapper's edits to the
            // field's model; cancelling never reaches this method, so nothing is committed.
            super.confirmPressed();

            commitableModel.commit();
        }

    }

    private class ListSelectorFieldListSelectorPresentationModel extends DefaultListSelectorPresentationModel<T> {

        public ListSelectorFieldListSelectorPresentationModel(ListSelectorModel<T> model) {
            // Uses the same "Available" and "Selected" titles as the builder default but supplies
            // this field's own renderer.
            super(model, "Available", "Selected", new ListSelectorFieldListCellRenderer());
        }
    }

    private class ListSelectorFieldListCellRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The value is cast to T unchecked and passed to the display mapper; a Described value
            // also gets its description as tooltip.
            setText(userStringMapper.getMappingOf((T) value));

            if (value instanceof Described) {
                setToolTipText(((Described) value).getDescription());
            }

            return this;
        }
    }
}
