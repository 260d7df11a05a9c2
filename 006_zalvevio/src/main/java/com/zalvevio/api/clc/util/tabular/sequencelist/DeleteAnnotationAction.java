/*
 * Action that removes one annotation, given by its key and display name, from every sequence in a
 * SequenceList. It initialises itself in the constructor with the shared workbench manager. When
 * run, it first asks for edit permission. It then passes all indices and the remove value to
 * SequenceAnnotationCommons inside an undo and event block, through a busy-window runner, together
 * with the update callback.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationNaming;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Deletes an annotation on all sequences in the list.
 */
public class DeleteAnnotationAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	public static final int PREFERRED_MENU_LOCATION = 5;

	private final SequenceList list;
	private final SequenceListAnnotationsUpdatedCallback updatedCallback;
	protected final String annotationKey;
	protected final String annotationName;

	public DeleteAnnotationAction(SequenceList list, SequenceListAnnotationsUpdatedCallback updatedCallback, String annotationKey, String annotationName) {
		this.list = list;
		this.updatedCallback = updatedCallback;
		this.annotationKey = annotationKey;
		this.annotationName = annotationName;
		init(WorkbenchManager.getSharedInstance());
	}

	@Override
	public String getName() {
		return "Delete " + SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATION_CAP + " " + annotationName;
	}

	protected void execute(ActionEvent e) throws Exception {
		WorkbenchManager mgr = getManager();
		JFrame owner = mgr.getCurrentMainFrame();
		// If permission is refused, nothing is changed and no undo block is opened.
		if (!PermissionToolsUi.seekPermission(list, SequenceEditingTools.PERMISSIONS, list, owner)) {
			return;
		}
		// Builds the indices 0..size-1, already in ascending order, so the whole list is targeted;
		// for example, size 3 gives {0,1,2}.
		int[] sortedSelectedIndices = new int[list.size()];
		for (int i = 0; i < sortedSelectedIndices.length; i++) {
			sortedSelectedIndices[i] = i;
		}

		// The start and end calls surround the update, so its changes fall inside one undo and
		// event block named after the action.
		list.startUndoAndEventBlock(getName());

		SequenceAnnotationCommons.UpdateAnnotationsRunner runner = new SequenceAnnotationCommons.BusyWindowUpdateAnnotationsRunner(owner, "Deleting " + annotationName + "...");
		SequenceAnnotationCommons.updateAnnotations(list, getName(), sortedSelectedIndices, annotationKey, annotationName, SequenceEditingTools.ANNOTATION_VALUE_REMOVE, manager, runner, updatedCallback);

		list.endUndoAndEventBlock();
	}

	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}
}
