/*
 * Offers a menu action that opens a modal dialog for setting one named annotation value on the
 * selected rows of a sequence list. The dialog's name box first lists annotation names already on
 * the list, then other known names, and the user may also type a new one. On confirm, the name is
 * trimmed and checked against a case-insensitive blacklist that is seeded with every table column
 * name. Write permission is then requested, and the value is applied through
 * SequenceAnnotationCommons, which reports back through the update callback given to the
 * constructor.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.AnnotationNameComparator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationNaming;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.SequenceListTableColumns;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SetAnnotationAction extends AbstractAnnotationForSelectionAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds lower-cased names only, so lookups through isBlacklisted match regardless of case; it
	 * is shared by all instances and filled when the class loads.
	 */
	private final static Set<String> ANNOTATION_NAME_BLACKLIST_LC = new HashSet<String>();

	public static final int PREFERRED_MENU_LOCATION = 3;

	static {
		/*
		 * Black list the names of all columns used in the table view.
		 */
		for (String unannotationName : SequenceListTableColumns.getAll()) {
			addToBlacklist(unannotationName);
		}
	}

	/**
	 * Stores the name in lower case, so 'Length' and 'LENGTH' become the same entry, and adding a
	 * name again has no effect.
	 */
	public static void addToBlacklist(String annotationName) {
		String annotationNameLc = annotationName.toLowerCase();
		ANNOTATION_NAME_BLACKLIST_LC.add(annotationNameLc);
	}

	public static boolean isBlacklisted(String annotationName) {
		String annotationNameLc = annotationName.toLowerCase();
		return ANNOTATION_NAME_BLACKLIST_LC.contains(annotationNameLc);

	}

	public SetAnnotationAction(SequenceList list, SequenceListAnnotationsUpdatedCallback updatedCallback,
			int[] selectedIndices) {
		super(list, updatedCallback, selectedIndices);
		init();
	}

	@Override
	public String getName() {
		return "Add " + SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATIONS_CAP;
	}

	@Override
	public boolean invokesDialog() {
		return true;
	}

	/**
	 * Builds a new dialog on each call; because the dialog is modal, setVisible blocks until the
	 * user confirms or cancels.
	 */
	protected void execute(ActionEvent e) {

		SetAnnotationDialog dialog = new SetAnnotationDialog();
		dialog.setVisible(true);
	}

	private class SetAnnotationDialog extends ClcDialog {

		private static final long serialVersionUID = 1L;

		private static final String INVALID_ANNOTATION_NAME_TITLE = "Invalid attribute name";

		private final JComboBox<String> annotationNameComboBox;
		private final JTextField annotationValueTextField;

		public SetAnnotationDialog() {
			super(getManager().getCurrentMainFrame(), "Set", "Cancel", null);

			setTitle(SetAnnotationAction.this.getName());
			setModal(true);

			// The ordered name list is built before the combo box so the box starts with it; the
			// box is editable so a name that is not listed can be typed.
			List<String> annotationNames = getAnnotationNamesForComboBox();
			annotationNameComboBox = new JComboBox<String>(annotationNames.toArray(new String[annotationNames.size()]));
			annotationNameComboBox.setEditable(true);

			annotationValueTextField = new JTextField(12);

			StandardLayout setPanel = new StandardLayout();
			setPanel.addComps(new JLabel("Name:"), annotationNameComboBox, StandardLayout.FILL_ACROSS);
			setPanel.addComps(new JLabel("Value:"), annotationValueTextField, StandardLayout.FILL_ACROSS);

			setComponent(setPanel);

			pack();
			setLocationRelativeTo(getOwner());

		}

		@Override
		protected void confirmPressed() {

			String annotationName = SequenceAnnotationCommons.trim((String) annotationNameComboBox.getSelectedItem());
			if (annotationName == null) {
				ClcMessages.showError(this, INVALID_ANNOTATION_NAME_TITLE, "No attribute name specified");
				return;
			}

			if (SetAnnotationAction.isBlacklisted(annotationName)) {
				ClcMessages.showError(this, INVALID_ANNOTATION_NAME_TITLE, "Cannot set attribute with protected name '"
						+ annotationName + "'");
				return;
			}

			if (PermissionToolsUi.seekPermission(list, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {

				// The key is derived from the trimmed name, and the value is also trimmed before
				// it is applied to the selected rows in sorted index order.
				String annotationKey = SequenceAnnotationKeys.getAnnotationKeyFromName(annotationName);
				String stringValue = SequenceAnnotationCommons.trim(annotationValueTextField.getText());

				int[] sortedSelectedIndices = getSortedSelectedIndices();
				boolean updated = SequenceAnnotationCommons.trySetAnnotationValue(list, getName(),
						sortedSelectedIndices, annotationKey, annotationName, stringValue, this, updatedCallback);
				// The base confirm handling runs only when a value was actually set; otherwise it
				// is skipped.
				if (updated)
					super.confirmPressed();
			}
		}

		/**
		 * Returns names in two groups. The first holds names whose keys are recognized on the
		 * list, minus blacklisted ones, deduplicated by the set and ordered by
		 * AnnotationNameComparator. The second holds known names not already present, ordered by
		 * the default-locale Collator. For example, list names {Gene, Note} and known names
		 * {Organism, Note} give Gene and Note in comparator order, followed by Organism.
		 */
		private List<String> getAnnotationNamesForComboBox() {

			Collection<String> annotationKeysOnList = SequenceAnnotationCommons.getRecognizedAnnotationKeys(list);
			Set<String> annotationNamesOnListSet = new HashSet<String>();
			for (String annotationKey : annotationKeysOnList) {
				String annotationName = SequenceAnnotationKeys.getAnnotationNameFromKey(annotationKey);
				if (!SetAnnotationAction.isBlacklisted(annotationName))
					annotationNamesOnListSet.add(annotationName);
			}

			List<String> result = new ArrayList<String>(annotationNamesOnListSet);
			Collections.sort(result, AnnotationNameComparator.INSTANCE);

			List<String> otherAnnotationNames = new ArrayList<String>();
			List<String> knownAnnotationNames = SequenceKnownAnnotationNames.getAll();
			for (String annotationName : knownAnnotationNames) {
				if (!annotationNamesOnListSet.contains(annotationName)) {
					otherAnnotationNames.add(annotationName);
				}
			}

			Collections.sort(otherAnnotationNames, Collator.getInstance());

			result.addAll(otherAnnotationNames);

			return result;
		}
	}
	
	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}
}
