/*
 * Shows a modal dialog that lists, per editor, the saved view settings under a title with the
 * editor's name and icon, each as a checkbox that starts selected. Each checkbox carries the
 * editor's class key, the setting name and the setting's State, so once the user confirms, the
 * selected boxes alone are enough to build the result. On confirm it returns a new State keyed by
 * editor class key, each child holding setting name to setting State; it returns null on cancel,
 * or after an information message when nothing was found.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * GUI element for selecting view settings to export
 */
public final class ExportViewSettings {

	// ===========================================
	// ::::::: PRIVATE CLASS TO STORE CHECK BOXES
	// BEGIN

	private final static class ExportViewSettingsCheckBox extends JCheckBox {

		/**
		 * Checkbox that also records which editor and which named setting it stands for.
		 */
		private static final long serialVersionUID = 1L;
		private String settingsName;
		private String editorID;
		private State settingsMap;

		/**
		 * The setting name doubles as the checkbox label.
		 */
		public ExportViewSettingsCheckBox(final String editorID, final String settingName, final State aSettingsMap) {
			super(settingName);
			this.settingsName = settingName;
			this.editorID = editorID;
			this.settingsMap = aSettingsMap;
		}

		public String getSettingsName() {
			return settingsName;
		}

		public String getEditorID() {
			return editorID;
		}

		public State getSettingsMap() {
			return settingsMap;
		}

	}

	// END ::::::: PRIVATE CLASS TO STORE CHECK BOXES
	// ==============================================

	private ExportViewSettings() {		
	}	

	public static State showExportDialog(final List<Editor> editorList, final WorkbenchManager aWbManager) {
		final JPanel exportPanel = new JPanel();
		exportPanel.setLayout(new BoxLayout(exportPanel, BoxLayout.Y_AXIS));
		final State edMap = aWbManager.getEditorManager().getAllViewSheetMaps();
		final List<ExportViewSettingsCheckBox> checkBoxes = new ArrayList<>();
		boolean foundSettings = false;
		for (final Editor editor : editorList) {
			// Editors with no entry in the view sheet maps, or with a null or empty settings map,
			// get no panel at all.
			if (edMap.containsKey(editor.getClassKey())) {
				final State settingsMap = edMap.getChild(editor.getClassKey());
				if (settingsMap == null || settingsMap.isEmpty()) {
					continue;
				}
				final JPanel editorSettingsPanel = new JPanel();
				editorSettingsPanel.setLayout(new BorderLayout());
				final TitlePanel editorTitlePanel = new TitlePanel(editor.getName(), new JLabel(editor.getMenuIcon()));
				editorSettingsPanel.add(editorTitlePanel, BorderLayout.NORTH);
				
				final Set<String> settingsKeys = settingsMap.keySet();
				final JPanel boxPanel = new JPanel();
				boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
				for (String settingName : settingsKeys) {
					final State setting = settingsMap.getChild(settingName);
					// Null children are skipped and add no checkbox.
					if (setting != null) {
						final ExportViewSettingsCheckBox cb = new ExportViewSettingsCheckBox(editor.getClassKey(), settingName, setting);
						cb.setSelected(true);
						boxPanel.add(cb);
						checkBoxes.add(cb);
						// Set only once a checkbox is made, so an editor list whose settings are
						// all null children still leads to the "No Settings Found" message.
						foundSettings = true;
					}
				}
				editorSettingsPanel.add(boxPanel, BorderLayout.CENTER);
				exportPanel.add(editorSettingsPanel);
			}
		}
		if(foundSettings) {
			final ClcDialog dialog = new ClcDialog(aWbManager.getCurrentMainFrame(), "Export", "Cancel", null);
			dialog.setTitle("Select Settings To Export");
			dialog.setModal(true);
			dialog.setSize(400, 300);
			dialog.setLocationRelativeTo(aWbManager.getCurrentMainFrame());
			dialog.setComponent(new JScrollPane(exportPanel));
			// The dialog is modal, so this call blocks until the user closes it and the response
			// can be read right after.
			dialog.setVisible(true);
			if(dialog.getLastUserResponse() == ClcDialog.USER_CONFIRMED) {
				final State newMap = new State();
				for (final ExportViewSettingsCheckBox settingsCheckBox : checkBoxes) {
					if(settingsCheckBox.isSelected()) {
						// The child is put into newMap only while it is still empty, that is, the
						// first time this editor ID is met; later boxes for the same editor add
						// into that same State. With boxes (A, s1) and (A, s2) both selected, the
						// result is {A: {s1, s2}}.
						final State editorMap = newMap.getChild(settingsCheckBox.getEditorID());
						if(editorMap.isEmpty()){
							newMap.put(settingsCheckBox.getEditorID(), editorMap);
						}
						editorMap.put(settingsCheckBox.getSettingsName(), settingsCheckBox.getSettingsMap());
					}		
				}		
				return newMap;
			}			
		}
		else {
			ClcMessages.showInformation(aWbManager.getCurrentMainFrame(), "No Settings Found for Export", "No Settings Found");
		}
		// Reached on cancel and when no settings were found.
		return null;
	}

}
