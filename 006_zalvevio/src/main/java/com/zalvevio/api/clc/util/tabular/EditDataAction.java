/*
 * Edits one string attribute across many elements through a modal dialog: execute builds the value
 * component, pre-fills it when all elements share a value, and shows UpdateValuesDialog. On
 * confirm, updateValues wraps the run in an undo block and in listener begin/end calls, then a
 * busy runnable visits each element and calls doUpdateValue on the UI thread. doUpdateValue
 * filters by canUpdate and permissions, and, when the undo object is not the container of every
 * element, snapshots value and history around updateValue, posts an EditDataActionUndo, and saves.
 * Undo and redo replay those snapshots, with isUndoing keeping redo from posting a second edit.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.busy.BusyRunnable;
import com.zalvevio.api.free.gui.busy.BusyRunner;
import com.zalvevio.api.free.gui.busy.BusyRunnerInput;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Assumes that the elements will have been verified by the caller such that the relevant can be updated, e.g., elements
 * come in matched rows in a tabular.
 *
 *
 * @param <E>
 *            the type of the edited element, e.g., {@link PersistenceElement}
 */
public abstract class EditDataAction<E> extends ClcAction {

    private static final long serialVersionUID = -1160547439488142662L;

    private final String name;

    /** The source is protected so subclasses can retrieve elements */
    protected final EditDataSource<? extends E> source;

    private final int menuIndex = 9999;

    /**
     * When null there is no undo block and no undo edit; when set, edits on elements it does not
     * contain post an EditDataActionUndo to it.
     */
    private final ClcObject editorUndoObject;

    private boolean isUndoing = false; // Only used by a single thread (UI thread), however undo happens async.Race conditions
                                // ignored.

    private final EditDataListener<? super E> listener;

    private Boolean editorUndoObjectIsContainer;

    /**
     *
     * @param name
     *            use to display "Update attribute <name>"
     * @param elementList
     *            a list of e.g., {@link PersistenceElement}s
     * @param editorUndoObject
     *            if not null, will record all updates in this object's undo stack
     * @param listener
     *            will be notified on each data elements (so can update GUI if necessary).
     */
    public EditDataAction(String name, List<? extends E> elementList, ClcObject editorUndoObject,
                          EditDataListener<? super E> listener) {
        this(name, new ListAsEditDataSource<>(elementList), editorUndoObject, listener);
    }

    /**
     *
     * @param name
     *            use to display "Update attribute <name>"
     * @param source
     *            a datasource containing the [possibly] {@link PersistenceElement}s.
     * @param editorUndoObject
     *            if not null, will record all updates in this object's undo stack
     * @param listener
     *            will be notified on each data elements (so understands when to update GUI).
     */
    public EditDataAction(String name, EditDataSource<? extends E> source, ClcObject editorUndoObject,
                          EditDataListener<? super E> listener) {
        super();
        this.name = name;
        this.source = source;
        this.editorUndoObject = editorUndoObject;
        this.listener = listener;
    }

    /**
     * The answer is computed on first use and cached in editorUndoObjectIsContainer, so it
     * reflects the source contents at that moment only.
     */
    private boolean isEditorUndoObjectIsContainer() {
        if (editorUndoObjectIsContainer == null) {
            editorUndoObjectIsContainer = determineEditorUndoObjectIsContainer();
        }
        return editorUndoObjectIsContainer;
    }

    /**
     * True only if an undo object is set and every PersistenceElement in the source belongs to an
     * object whose container is that same undo object; other element types are skipped, so an
     * empty source or one with no PersistenceElement also gives true.
     */
    private boolean determineEditorUndoObjectIsContainer() {
        if (editorUndoObject != null) {
            for (int i = 0; i < source.getCount(); i++) {
                E element = source.getElement(i);
                if (element instanceof PersistenceElement) {
                    PersistenceElement pe = (PersistenceElement)element;
                    ClcObject object = pe.getObject();
                    ClcObject containerObject = object.getContainerObject();
                    if (containerObject != null && containerObject == editorUndoObject) {
                        continue;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    protected abstract ValueComponent getEditComponent();

    /**
     * Sets the given value on the element. Called on the UI thread while the values are being updated.
     */
    protected abstract void updateValue(E element, String value);

    /**
     * Avoids updates of elements e.g., a parent folder.
     */
    protected abstract boolean canUpdate(E element);

    /**
     * Gets the value of the attribute from the element in the given tabular. Return null if no value is appropriate
     * such as if the table displays a folder instead.
     */
    protected abstract String getValue(E element);

    /**
     * Runs this is a separate BusyTread updating the values of the elements in a datasource.
     *
     * @param value
     */
    private void updateValues(String value) {
        // Opening the block before the run groups all per-element edits from one confirm into a
        // single undoable step under this action's name.
        if (editorUndoObject != null) {
            editorUndoObject.startUndoBlock(getName());

        }
        try {
            BusyRunnerInput busyRunnerInput = BusyRunnerInput
                    .begin()
                    .message("Updating attributes")
                    .owner(manager.getCurrentMainFrame())
                    .runnable(new UpdateValueBusyRunnable(value))
                    .cancellable()
                    .progressable()
                    .finish();
            // begin and end bracket the whole run so a bulk listener can defer its work until the
            // last element; end sits in a finally so the counts stay balanced even if the run
            // throws.
            listener.beginEditing();
            try {
                BusyRunner.run(busyRunnerInput);
            } finally {
                listener.endEditing();
            }

        } finally {
            // The block is closed in a finally so a failing run does not leave the undo object
            // with an open block.
            if (editorUndoObject != null) {
                editorUndoObject.endUndoBlock();
            }
        }
    }

    private void doUpdateValue(final E element, String value) {
        // canUpdate is tested first, so permission prompts are only raised for elements that can
        // actually be updated.
        if (canUpdate(element) && checkPermissions(element, this, manager.getCurrentMainFrame())) {
            try {
                // Undo and save happen here only when the undo object is separate from the
                // elements' container; if it is their container, the value is just set.
                if (editorUndoObject != null && !isEditorUndoObjectIsContainer()) {
                    if (element instanceof PersistenceElement) {
                        PersistenceElement pe = (PersistenceElement)element;
                        ClcObject obj = pe.getObject();

                        // Usage is raised for the edit and lowered in the finally after save; a
                        // nonzero usage is what makes getReason refuse undo and redo.
                        obj.increaseUsage();
                        final String oldValue = getValue(element); // opposed to value
                        // History is cloned before and after updateValue so the undo edit can
                        // restore either set of entries exactly.
                        History oldHistory = (History)obj.getHistory().clone();

                        updateValue(element, value);

                        final String newValue = getValue(element);
                        History newHistory = (History)obj.getHistory().clone();

                        if (!isUndoing) { // isUndoing required when simulating undo operation.
                            editorUndoObject.postEdit(new EditDataActionUndo(
                                                              element,
                                                              oldValue,
                                                              oldHistory,
                                                              newValue,
                                                              newHistory,
                                                              obj));
                        }

                        try {
                            // A failed save goes to the registered handler rather than aborting
                            // the loop, so later elements are still processed.
                            obj.save();
                        } catch (final PersistenceException e) {
                            manager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
                        } finally {
                            obj.decreaseUsage();
                        }
                    }
                } else {
                    // No undo action is recorded on this path.
                    updateValue(element, value);
                }
            } catch (PersistenceExceptionUnchecked e) {
                manager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
            } finally {
                // Called in a finally, so every element that passed the checks is reported even
                // when the update threw an unchecked persistence exception.
                listener.onEdited(element);
            }
        }
    }

    protected void execute(final ActionEvent e) throws Exception {
        StandardLayout editPanel = new StandardLayout();
        editPanel.setLayout(new GridBagLayout());
        JLabel eLabel = new JLabel("Update " + name + " to ");

        ValueComponent editComponent = getEditComponent();
        // The dialog embeds the component in a Swing panel, so only JComponent implementations
        // open a dialog; any other kind does nothing.
        if (editComponent instanceof JComponent) {
            // The field is pre-filled only when all elements share one value; otherwise it keeps
            // its initial content.
            String commonValue = getValueIfCommon();
            if (commonValue != null) {
                editComponent.setCurrentValue(commonValue);
            }
            editPanel.addComps(eLabel, (JComponent)editComponent);
            ClcDialog d = new UpdateValuesDialog(editComponent);
            d.setVisible(true);

        }
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    /**
     * Returns the first element's value only if every element has an equal non-null value, else
     * null; e.g. values "a","a","a" give "a", while "a","b" or a null first value give null, and
     * an empty source also yields null.
     */
    private String getValueIfCommon() {
        String valueOfFirst = null;
        boolean first = true;
        for (int i = 0; i < source.getCount(); i++) {
            E element = source.getElement(i);
            if (first) {
                valueOfFirst = getValue(element); // opposed to value
                if (valueOfFirst == null) {
                    return null; // Early exit nulls are not a valid values: Then the element cannot be updated anyway.
                } else {
                    first = false;
                }
            } else {
                String valueOfCur = getValue(element);
                // A later null value counts as different, since equals on a non-null string
                // returns false for null.
                if (!valueOfFirst.equals(valueOfCur)) {
                    return null;
                }
            }
        }

        return valueOfFirst;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPreferredMenuLocation() {
        return menuIndex;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }

    public double getVersion() {
        return 0.0;
    }

    @Override
    public String getClassKey() {
        return "lkjdf";
    }

    /**
     * Only PersistenceStructure elements are checked, asking for the change-fields permission on
     * their object with the given owner for any prompt; every other element type is allowed.
     */
    protected boolean checkPermissions(E element, Object permissionSeeker, Component owner) {
        if (element instanceof PersistenceStructure) {
            ClcObject object = ((PersistenceStructure)element).getObject();
            return PermissionToolsUi.seekPermission(object, Permissions.CLC_OBJECT_CHANGE_FIELDS, permissionSeeker,
                                                    owner);
        }
        return true;
    }

    public interface EditDataSource<E> {
        public int getCount();

        public E getElement(int index);
    }

    /**
     * Adapts a list to EditDataSource; count and elements are read from the list on each call, so
     * changes to the list show through.
     */
    public static class ListAsEditDataSource<E> implements EditDataSource<E> {

        private final List<? extends E> list;

        public ListAsEditDataSource(List<? extends E> list) {
            super();
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public E getElement(int index) {
            return list.get(index);
        }

    }

    /**
     * A component that can both get and set data using plain strings
     *
     *
     */
    public interface ValueComponent {
        /**
         * Throws ValidationException when the entered text is not acceptable; the dialog then
         * shows the message and stays open.
         */
        public String getValueToSet() throws ValidationException;

        public void setCurrentValue(String value);
    }

    /**
     * Its message is shown to the user as a validation error by UpdateValuesDialog.
     */
    public static class ValidationException extends Exception {

        private static final long serialVersionUID = -6073030088668970066L;

        public ValidationException(String msg) {
            super(msg);
        }
    }

    private class UpdateValueBusyRunnable implements BusyRunnable {

        private final String value;

        public UpdateValueBusyRunnable(String value) {
            super();
            this.value = value;
        }

        /**
         * The count is read once before the loop, so elements added to the source during the run
         * are not visited.
         */
        public void run(Activity activity) throws InterruptedException {
            int count = source.getCount();
            for (int i = 0; i < count; i++) {
                final E element = source.getElement(i);
                // Each element is updated on the UI thread, as updateValue requires, while the
                // loop itself runs in the busy runner.
                Edt.executeAndWait(() -> {
                    doUpdateValue(element, value);
                });
                // Progress and cancellation are checked only every 255 elements; e.g. with 600
                // elements at i = 0, 255 and 510. Elements updated before a stop stay updated.
                if (i % 255 == 0) {
                    activity.setProgress(i, count);
                    activity.checkStop(); // Needs to be a safe stopping point.
                }
            }
        }
    }

    private class UpdateValuesDialog extends ClcDialog {

        private static final long serialVersionUID = 1L;

        private final ValueComponent editComponent;

        public UpdateValuesDialog(ValueComponent editComponent) {
            super(manager.getCurrentMainFrame(), "Update", "Cancel", null);
            this.editComponent = editComponent;
            setTitle("Update attribute");
            setModal(true);

            StandardLayout editPanel = new StandardLayout();
            editPanel.setLayout(new GridBagLayout());
            JLabel eLabel = new JLabel("Update " + name + " to ");
            editPanel.addComps(eLabel, (JComponent)editComponent);
            setComponent(editPanel);
            pack();
            setLocationRelativeTo(manager.getCurrentMainFrame());
        }

        /**
         * updateValues runs before the dialog is closed; a ValidationException skips both, leaving
         * the dialog open for correction.
         */
        @Override
        protected void confirmPressed() {
            try {
                String value = editComponent.getValueToSet();
                updateValues(value);
                super.confirmPressed();
            } catch (ValidationException e1) {
                ClcMessages.showError(manager.getCurrentMainFrame(), "Validation Error", e1.getMessage());
            }
        }

        @Override
        protected void cancelPressed() {
            super.cancelPressed();
        }
    }

    /**
     * Holds the element and its value and history before and after one edit, so undo and redo can
     * restore either state and save the owning object.
     */
    private class EditDataActionUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -8650186331648191116L;

        private static final String CANNOT_UNDO_OR_REDO_REASON = "Object '%s' is opened elsewhere.";

        private final E element;

        private final String oldValue;

        private final History oldHistory;

        private final String newValue;

        private final History newHistory;

        private final ClcObject undoObject;

        public EditDataActionUndo(E element, String oldValue, History oldHistory, String newValue, History newHistory,
                                  ClcObject undoObject) {
            super(editorUndoObject);
            this.element = element;
            this.oldValue = oldValue;
            this.oldHistory = oldHistory;
            this.newValue = newValue;
            this.newHistory = newHistory;
            this.undoObject = undoObject;
        }

        /**
         * Sets the old value directly through updateValue, skipping the canUpdate and permission
         * checks.
         */
        protected void performUndo() throws CannotUndoException {
            undoObject.increaseUsage();
            isUndoing = true;
            EditDataAction.this.updateValue(element, oldValue);
            isUndoing = false;
            // The history snapshot replaces the entries recorded by the value change, so undo
            // leaves no extra history behind.
            undoObject.getHistory().setEntries(oldHistory.getEntries());
            try {
                undoObject.save();
            } catch (PersistenceException e) {
                manager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
            } finally {
                undoObject.decreaseUsage();
            }
        }

        /**
         * Redo goes through doUpdateValue, so canUpdate, permissions and the listener all apply
         * again; isUndoing stops it from posting another undo edit.
         */
        protected void performRedo() throws CannotRedoException {
            undoObject.increaseUsage();
            isUndoing = true;
            doUpdateValue(element, newValue);
            isUndoing = false;
            undoObject.getHistory().setEntries(newHistory.getEntries());
            try {
                undoObject.save();
            } catch (PersistenceException e) {
                manager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
            } finally {
                undoObject.decreaseUsage();
            }
            // After redo and save the undo object is marked clean.
            editorUndoObject.setDirty(false);
        }

        /**
         * Undo and redo are refused while the object's usage is nonzero, with a message naming the
         * object; null means allowed.
         */
        private String getReason() {
            return (undoObject.getUsage() == 0) ? null : String.format(CANNOT_UNDO_OR_REDO_REASON, undoObject.getName());
        }

        protected String getReasonForDisallowingUndo() {
            return getReason();
        }

        protected String getReasonForDisallowingRedo() {
            return getReason();
        }
    }

}
