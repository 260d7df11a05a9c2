package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Text info editor that can be edited by a subclass implementation.
 * Both plain text and html is supported.
 *
 */
public abstract class EditableTextInfoEditorWidget<T extends ClcObject> extends TextInfoEditorWidget<T> {

	public EditableTextInfoEditorWidget(ClcObjectInfoEditorContributionInput input) {
		super(input);
	}

	/** Set the value by a String.
	 *
	 * @param object The object.
	 * @param value The new string value.
	 */
	protected abstract void setValueByString(T object, String value);

	/** Validates the new string value.
	 * This method will be called before the value is set. If the value
	 * is rejected an error is displayed and the value is not set.
	 * By default every value is accepted.
	 *
	 * @param object The object to validate.
	 * @param newStringValue The new string value.
	 *
	 * @return An error description, or null if acceptable.
	 */
	protected String validateValue(T object, String newStringValue) {
		return null;
	}

	/**
	 * Defaults to the display text. It also fills the edit dialog, supplies the print text and is
	 * used to detect unchanged input.
	 */
	protected String getStringValueForEditing(T object) {
		return getStringValueForDisplay(object);
	}

	@Override
	public String getStringForPrint() {
		T object = getObject();
		return getStringValueForEditing(object);
	}

	@Override
	public List<? extends ClcAction> getActions() {
		return Collections.singletonList(new EditAction());
	}

	/**
	 * Returns false when permission is not granted; confirmPressed then closes the dialog without
	 * changing anything.
	 */
	protected boolean checkPermissions(T object, Object permissionSeeker, Component owner) {
		return PermissionToolsUi.seekPermission(object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, owner);
	}

	protected boolean isMultipleLinesSupported() {
		return false;
	}

	private class EditAction extends AbstractEditAction {

		private static final long serialVersionUID = 1L;

		public EditAction() {
			super(EditableTextInfoEditorWidget.this.input);
		}

		protected void execute(ActionEvent e) throws Exception {
			EditPropertyDialog dialog = new EditPropertyDialog();
			dialog.setVisible(true);
		}

	}

	private class EditPropertyDialog extends EditDialog {

		private static final long serialVersionUID = 1L;

		public EditPropertyDialog() {
			super(input.getManager().getCurrentMainFrame(), getStringValueForEditing(getObject()), "Edit " + getCaption());
		}

		@Override
		protected void confirmPressed() {
			T object = getObject();
			// Blank input becomes null, so validateValue and setValueByString must accept null.
			String newStringValue = StringUtils.trimToNull(getText());
			String validateMessage = validateValue(object, newStringValue);
			if (validateMessage != null) {
				ClcMessages.showError(rootPane, "Invalid value", validateMessage);
				return;
			}
			if (!isMultipleLinesSupported() && newStringValue != null) {
				// StringUtils.split treats the separator as a set of characters and drops empty
				// tokens. Any line-break character therefore splits the text, and blank lines
				// alone do not count as extra lines.
				String[] lines = StringUtils.split(newStringValue, Platform.getLineSeparator());
				if (lines.length > 1) {
					ClcMessages.showError(rootPane, "Invalid value", "Multiple lines are not allowed");
					return;
				}
			}
			String oldValue = getStringValueForEditing(object);
			// Surrounding whitespace is ignored and null counts as empty, so a whitespace-only
			// edit closes the dialog with no permission check and no undo step.
			if (StringUtils.trimToEmpty(oldValue).equals(StringUtils.trimToEmpty(newStringValue))) {
				super.confirmPressed();
				// no need to verify permissions if there is not going to be a change
				return;
			}
			if (checkPermissions(object, this, this)) {
				// The change becomes one undo step named after the caption.
				object.startUndoAndEventBlock(getCaption() + " Change");
				setValueByString(object, newStringValue);
				object.endUndoAndEventBlock();
			}
			// The dialog closes whether or not permission was granted.
			super.confirmPressed();
		}

	}

}
