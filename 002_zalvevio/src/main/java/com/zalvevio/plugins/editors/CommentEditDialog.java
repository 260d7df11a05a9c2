/*
 * Dialog behind a history comment's Edit link. On confirm it stores the text as the entry's
 * comment, shows it in the owning label's comment area, and marks the editor's object dirty.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class CommentEditDialog extends EditDialog {

	private static final long serialVersionUID = 8299445701649972691L;

	final Object link;

	final CommentLinkLabel owner;

	CommentEditDialog(CommentLinkLabel owner, Frame parent, String text,
	        String title, Object link) {
		super(parent, text, title);
		this.owner = owner;
		this.link = link;
	}

	@Override
	protected void confirmPressed() {
		super.confirmPressed();

		final String text = getText();

		((HistoryEntry) link).setComment(text);
		owner.commentArea.setText(text);
		owner.editor.getObject().setDirty(true);
	}
}
