/*
 * Provides the shared base for editor widgets that show and edit one custom attribute of the
 * object from the editor input. A subclass supplies the input component and decides, through
 * updateWidget and isShowAttributeComponentWhenNotSet, how a stored string value is displayed. The
 * base lazily builds a root panel that holds that component with a red "Not set" label beside it.
 * On each update the base looks up the attribute info by class key and hands either its string
 * form or the empty string to the subclass. It then rearranges the panel when the set or unset
 * state flips, and disables the component when the input reports a permission problem. Edits flow
 * back through setAttributeOnObject, and the nested actions either clear the attribute or open a
 * validating edit dialog.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.AbstractEditAction;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class of widgets for editing {@link CustomAttribute}s.
 *
 * @param <C>
 *            Type of input component
 * @param <A>
 *            Type of custom attribute edited by the widget. Functionality
 *            specific to custom attribute subtypes must be placed in subclasses
 *            specific to the specific custom attribute subtypes, e.g. in
 *            {@link CustomIntegerAttributeWidget}.
 */
public abstract class CustomAttributeWidget<C extends JComponent, A extends CustomAttribute> implements ClcObjectInfoEditorWidget {
    /**
     * Empty string passed to updateWidget when the object holds no value for the attribute,
     * matching what getValueString returns in the same case.
     */
    protected static final String VALUE_NOT_SET = "";
    /**
     * One shared group instance, so every custom attribute widget reports the same group from
     * getGroup.
     */
    public static final ClcObjectInfoEditorWidgetGroup CUSTOM_ATTRIBUTE_GROUP = new DefaultClcObjectInfoEditorWidgetGroup("Local Attribute Fields"); //$NON-NLS-1$

    /**
     * Gives access to the edited object, the workbench manager and the permission check used at
     * the end of update.
     */
    protected final ClcObjectInfoEditorContributionInput input;
    protected final A customAttribute;

    private JPanel rootPanel;
    private C attributeComponent;
    private JLabel notSetLabel;
    /**
     * Tri-state memory of the previous update: null before the first one, then whether a value was
     * present. Because null equals neither TRUE nor FALSE, the first update rearranges the panel
     * in either branch. Later updates rearrange it only when the state flips.
     */
    private Boolean wasSetOnLastUpdate = null;

    public CustomAttributeWidget(ClcObjectInfoEditorContributionInput input, A customAttribute) {
        this.input = input;
        this.customAttribute = customAttribute;
    }

    /**
     * Invoked lazily by getAttributeComponent on first use, which can come from getRootPanel. The
     * constructor has already stored the input and the attribute, so implementations may read the
     * current value here.
     */
    protected abstract C createAttributeComponent();

    @Override
    public String getCaption() {
        // The description also names the undo block and the history entry of the Clear action, and
        // titles the edit dialog.
        return customAttribute.getDescription();
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return CUSTOM_ATTRIBUTE_GROUP;
    }

    @Override
    public String getKey() {
        // The class key doubles as the widget key and as the lookup key for the object's attribute
        // info in update and in the Clear action.
        return customAttribute.getClassKey();
    }

    @Override
    public JPanel getComponent() {
        return getRootPanel();
    }

    /**
     * Created once and reused, so update can move this single label between the EAST and CENTER
     * positions of the root panel.
     */
    private JLabel getNotSetLabel() {
        if (notSetLabel == null) {
            notSetLabel = new JLabel("Not set"); //$NON-NLS-1$
            notSetLabel.setToolTipText("This attribute has not been set."); //$NON-NLS-1$
            notSetLabel.setForeground(Color.RED);
        }
        return notSetLabel;
    }

    /**
     * Built on first request in the layout used for a set value: component in the center, not-set
     * label to the east. Building it also creates the input component.
     */
    private JPanel getRootPanel() {
        if (rootPanel == null) {
            JPanel result = new JPanel();
            result.setLayout(new BorderLayout());
            result.add(getAttributeComponent(), BorderLayout.CENTER);
            result.add(getNotSetLabel(), BorderLayout.EAST);
            rootPanel = result;
        }
        return rootPanel;
    }

    protected C getAttributeComponent() {
        if (attributeComponent == null) {
            attributeComponent = createAttributeComponent();
        }
        return attributeComponent;
    }

    protected ClcObject getObject() {
        return input.getObject();
    }

    protected WorkbenchManager getManager() {
        return input.getManager();
    }

    /**
     * Reads the stored value through the editing tools and maps a null result to the empty string.
     * Callers such as setAttributeOnObject and the edit dialog therefore always get a non-null
     * string.
     */
    protected String getValueString() {
        final ClcObject object = getObject();
        final String value = CustomAttributeEditingTools.getCustomAttributeValue(object, customAttribute);
        if (value != null) {
            return value;
        }
        return ""; //$NON-NLS-1$
    }

    @Override
    public String getStringForPrint() {
        return getValueString();
    }

    @Override
    public void update() {
        final ClcObject object = getObject();
        // A missing info and an info whose value is null both count as unset below.
        final AttributeInfo info = object.getAttributeInfo(customAttribute.getClassKey());

        if (info == null || info.getValue() == null) {
            updateWidget(VALUE_NOT_SET);
            // Only widgets that hide their component when unset rearrange the panel: the component
            // is removed and the label moves to the center. The wasSetOnLastUpdate check skips
            // this when the previous update already produced the unset layout.
            if (!isShowAttributeComponentWhenNotSet() && !Boolean.FALSE.equals(wasSetOnLastUpdate)) {
                getRootPanel().remove(getAttributeComponent());
                getRootPanel().remove(getNotSetLabel());
                getRootPanel().add(getNotSetLabel(), BorderLayout.CENTER);
            }
            // The label is shown in both layouts; if the component stays visible, the label sits
            // at the east beside it.
            getNotSetLabel().setVisible(true);

            wasSetOnLastUpdate = false;
        } else {
            // Any stored value type is converted with toString, so subclasses only ever parse
            // strings.
            final String stringValue = info.getValue().toString();
            updateWidget(stringValue);
            // Restores the layout that getRootPanel builds, again skipped when the previous update
            // already showed a set value.
            if (!isShowAttributeComponentWhenNotSet() && !Boolean.TRUE.equals(wasSetOnLastUpdate)) {
                getRootPanel().remove(getNotSetLabel());
                getRootPanel().add(getAttributeComponent(), BorderLayout.CENTER);
                getRootPanel().add(getNotSetLabel(), BorderLayout.EAST);
            }
            getNotSetLabel().setVisible(false);

            wasSetOnLastUpdate = true;
        }

        // A non-null result is used as the reason editing is not allowed: the component is
        // disabled and the reason becomes its tooltip. A null result leaves the enabled state and
        // tooltip as they were.
        final String permissionsCheck = input.checkPermissions();
        if (permissionsCheck != null) {
            final C attrComponent = getAttributeComponent();
            attrComponent.setEnabled(false);
            attrComponent.setToolTipText(permissionsCheck);
        }
    }

    /**
     * Update the widget based on the given value.
     * 
     * @param newValue
     *            New value of the attribute. The empty string indicates that no
     *            value is present
     */
    protected abstract void updateWidget(String newValue);

    /**
     * Return whether the input should always be shown when calling
     * {@link #update()}. If {@code false} is returned, {@link #update()} will
     * show a text indicating that the attribute has not been set. Custom
     * attribute classes for which {@code true} is returned must handle this
     * indication (i.e. an {@link ClcObject#getAttributeInfo(String) AttributeInfo} which is {@code null} or whose
     * {@link AttributeInfo#getValue() value} is {@code null}) in
     * {@link #updateWidget(String)} and make the associated input component
     * editable.
     * 
     * @return Whether the widget always should be shown.
     */
    protected abstract boolean isShowAttributeComponentWhenNotSet();

    /**
     * Compares against getValueString, so rewriting an unchanged value makes no call to the
     * editing tools. This includes writing the empty string when nothing is stored. When a
     * listener fires during updateWidget with the stored value, this check stops it from writing
     * again.
     */
    protected void setAttributeOnObject(final String newValue) {
        final String oldValue = getValueString();
        if (!Objects.equals(oldValue, newValue)) {
            CustomAttributeEditingTools.setCustomAttributeValue(getObject(), customAttribute, newValue, getManager());
        }
    }

    @Override
    public List<? extends ClcAction> getActions() {
        // Clear is the default action list; subclasses may put further actions in front, as the
        // hyperlink widget does.
        return Collections.singletonList(new RemoveAttributeAction());
    }

    /**
     * Removes the attribute info after a permission check, recording the removal and a history
     * entry together.
     */
    protected class RemoveAttributeAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;

        public RemoveAttributeAction() {
            // Binds the action to the same workbench manager as the widget.
            init(CustomAttributeWidget.this.getManager());
        }

        @Override
        public String getName() {
            return "Clear"; //$NON-NLS-1$
        }

        @Override
        protected void execute(final ActionEvent e) throws Exception {
            final ClcObject object = CustomAttributeWidget.this.getObject();
            // If seekPermission returns false, the action ends without changing the object.
            if (PermissionToolsUi.seekPermission(object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, getManager().getCurrentMainFrame())) {
                // The removal and the history entry are made between start and end, so they form
                // one undo step named after the attribute.
                object.startUndoAndEventBlock(customAttribute.getDescription());
                // The history text is the attribute description followed by " deleted".
                final HistoryEntry entry = new HistoryEntry(customAttribute.getDescription() + " deleted", getManager()); //$NON-NLS-1$
                object.removeAttributeInfo(customAttribute.getClassKey(), true);
                object.addHistory(entry);
                object.endUndoAndEventBlock();
            }
        }
    }

    /**
     * Base for actions that edit the value as text in a dialog; subclasses can override
     * getValueToEdit to seed the dialog with other text.
     */
    protected class EditAttributeAction extends AbstractEditAction {
        private static final long serialVersionUID = 1L;

        public EditAttributeAction() {
            super(CustomAttributeWidget.this.input);
        }

        protected String getValueToEdit() {
            return CustomAttributeWidget.this.getValueString();
        }

        private String getMessageWhenValidationFailed(String newValue) {
            return CustomAttributeEditingTools.getValidationFailureMessage(customAttribute, newValue);
        }

        @Override
        protected void execute(final ActionEvent e) throws Exception {
            // Only the dialog's starting text comes from getValueToEdit; setAttributeOnObject
            // still compares against the stored value.
            final String oldValue = getValueToEdit();
            final EditAttributeDialog dialog = new EditAttributeDialog(oldValue);
            dialog.setVisible(true);
        }

        private class EditAttributeDialog extends EditDialog {
            private static final long serialVersionUID = 1L;

            public EditAttributeDialog(final String oldValue) {
                // Parented to the current main frame, with the old value as initial text and a
                // title built from the attribute description.
                super(CustomAttributeWidget.this.getManager().getCurrentMainFrame(), oldValue, "Edit " + customAttribute.getDescription()); //$NON-NLS-1$
            }

            @Override
            protected void confirmPressed() {
                // Permission is checked first, then validation by the attribute. The value is
                // written and the inherited confirm behaviour runs only when both pass.
                final String newValue = getText();
                if (PermissionToolsUi.seekPermission(CustomAttributeWidget.this.getObject(), Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
                    if (customAttribute.validate(newValue)) {
                        CustomAttributeWidget.this.setAttributeOnObject(newValue);
                        super.confirmPressed();
                    } else {
                        // When validation fails, an error is shown, nothing is written and the
                        // inherited confirm behaviour is skipped.
                        String validationMessage = getMessageWhenValidationFailed(newValue);
                        ClcMessages.showError(this, "Validation Error", validationMessage); //$NON-NLS-1$
                    }
                }
            }
        }
    }
}
