/*
 * Action that sets one annotation to a typed value on the selected sequences of a list. Running it
 * opens a modal dialog whose text field starts with the value from
 * SequenceAnnotationCommons.getAnnotationValueIfUnique, when that is not null. On Update the
 * dialog asks for field-change permission, trims the text and passes it with the sorted selection
 * to SequenceAnnotationCommons. The dialog closes only when that call reports an update, so a
 * refused permission or a failed update leaves it open.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationNaming;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class EditAnnotationAction extends AbstractAnnotationForSelectionAction {

	private static final long serialVersionUID = 1L;

	public static final int PREFERRED_MENU_LOCATION = 4;

	protected final String annotationKey;
	protected final String annotationName;

	public EditAnnotationAction(SequenceList list, SequenceListAnnotationsUpdatedCallback updatedCallback, int[] selectedIndices, String annotationKey, String annotationName) {
		super(list, updatedCallback, selectedIndices);
		this.annotationKey = annotationKey;
		this.annotationName = annotationName;
		// Called after annotationKey and annotationName are set, and uses the shared workbench
		// manager.
		init();
	}

	@Override
	public String getName() {
		return "Edit " + SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATION_CAP + " " + annotationName;
	}

	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}

	protected void execute(ActionEvent e) throws Exception {
		EditAnnotationDialog dialog = new EditAnnotationDialog();
		// Because the dialog is modal, setVisible blocks until it closes.
		dialog.setVisible(true);
	}

	private class EditAnnotationDialog extends ClcDialog {

		private static final long serialVersionUID = 1L;

		private final JTextField editField;

		public EditAnnotationDialog() {
			super(EditAnnotationAction.this.getManager().getCurrentMainFrame(), "Update", "Cancel", (String) null);
			setTitle(EditAnnotationAction.this.getName());
			setModal(true);
			editField = new JTextField(20);
			int[] sortedSelectedIndices = getSortedSelectedIndices();
			// When this returns null, the field starts empty.
			Object existingValue = SequenceAnnotationCommons.getAnnotationValueIfUnique(list, annotationKey, sortedSelectedIndices);
			if (existingValue != null) {
				editField.setText(existingValue.toString());
			}
			StandardLayout editPanel = new StandardLayout();
			JLabel eLabel = new JLabel("Update " + annotationName + " to ");
			editPanel.addComps(eLabel, editField);
			setComponent(editPanel);
			pack();
			setLocationRelativeTo(getOwner());
		}

		@Override
		protected void confirmPressed() {
			// If permission is declined, the dialog stays open and keeps its text.
			if (PermissionToolsUi.seekPermission(list, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
				String stringValue = SequenceAnnotationCommons.trim(editField.getText());
				int[] sortedSelectedIndices = getSortedSelectedIndices();
				boolean updated = SequenceAnnotationCommons.trySetAnnotationValue(list, getName(), sortedSelectedIndices, annotationKey, annotationName, stringValue, this, updatedCallback);
				if (updated) {
					// Only the parent's confirm closes the dialog, so this runs only after a
					// successful update.
					super.confirmPressed();
				}
			}
		}

	}
}
