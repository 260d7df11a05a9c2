/*
 * Opens the sequence attached to one selected tree node by passing it to the action registered as
 * "openaction". Before that, it hooks a listener onto the sequence so that later changes to the
 * sequence make the tree editor refresh. The constructor decides from the selection whether the
 * action is enabled, and execute relies on editor and node having been set. The nested listener
 * carries its editor so that opening the same sequence again from the same editor does not stack
 * up listeners.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class OpenSequenceAction extends DefaultClcAction {

	private static final long serialVersionUID = -8720902528869474209L;

	private PhyloNode node;

	private TreeEditorIF editor;

	public OpenSequenceAction(TreeEditorIF editor, List<PhyloNode> selection) {
		// With zero or several selected nodes the action is disabled, and editor and node stay
		// null.
		if (selection.size() != 1) {
			setEnabled(false);
			return;
		}
		this.editor = editor;
		this.node = selection.get(0);
		// The action is disabled when the chosen node holds no sequence, though editor and node
		// are already set at this point.
		if (node.getSeq() == null) {
			setEnabled(false);
			return;
		}
	}

	public String getName() {
		return "Open Sequence";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "OpenSequenceAction";
	}

	public boolean isInMenu() {
		return true;
	}

	public int getPreferredMenuLocation() {
		return 23;
	}

	protected void execute(ActionEvent e) {
		Sequence seq = node.getSeq();
		// Only one SequenceEditListener per editor is attached to a sequence, so opening it twice
		// from one editor adds nothing, while a second editor still gets its own listener.
		boolean add = true;
		for (ClcObjectListener list : seq.getClcObjectListeners()) {
			if (list instanceof SequenceEditListener) {
				if (((SequenceEditListener) list).editor == editor) {
					add = false;
				}
			}
		}
		if (add) {
			seq.addClcObjectListener(new SequenceEditListener(editor));
		}
		// The sequence is passed as the event source, wrapped in a one-element ClcObject array.
		manager.getActionManager().getAction("openaction").actionPerformed(new ActionEvent(new ClcObject[] { seq }, 0, null));
	}

	private static class SequenceEditListener implements ClcObjectListener {

		/**
		 * Compared by identity in execute to detect a listener that already exists for the same
		 * editor.
		 */
		public final TreeEditorIF editor;

		public SequenceEditListener(TreeEditorIF editor) {
			this.editor = editor;
		}

		public void objectChanged(ClcObject clcObject) {
			// Make tree notice change in sequence name!

			// this is a hack to fake tree node changes.
			editor.getTree().firePhyloEvent(null);
		}

		public void dirtyChanged(ClcObject clcObject, boolean dirty) {
		}

		public void ownerChanged(ClcObject clcObject, ClcObjectLockOwner owner) {
		}

		public void fieldsChanged(ClcObject clcObject, boolean locked) {
			// This is a bit of a waste because nodes are not tracked
			// specifically but it's a fast way of handling what needs to be
			// done.
			editor.getTree().firePhyloEvent(null);
		}

	}
}
