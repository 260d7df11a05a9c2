/*
 * Clickable Edit label beside a history entry's comment. A click opens a CommentEditDialog over
 * the current main frame, prefilled with the entry's comment. The dialog is given this label, so a
 * confirmed edit can reach the comment area and the editor.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.dialog.EditDialog;

class CommentLinkLabel extends HyperLinkLabel {

	private static final long serialVersionUID = -209969122324165177L;

	final JTextAreaNotPasteable commentArea;

	final HistoryEditor editor;

	CommentLinkLabel(HistoryEditor editor, Object link, String text, JTextAreaNotPasteable commentArea) {
		super(link, text);
		this.editor = editor;
		this.commentArea = commentArea;
	}

	@Override
	protected void linkClicked(Object link) {
		super.linkClicked(link);
		final EditDialog d = new CommentEditDialog(
		        this,
		        editor.getManager().getCurrentMainFrame(),
		        ((HistoryEntry) link).getComment(), "Edit Comment",
		        link);
		d.setVisible(true);
	}
}
