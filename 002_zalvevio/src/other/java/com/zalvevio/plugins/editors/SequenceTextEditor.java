/*
 * Shows a single Sequence as text formatted by EmblReader.formatSequence, in a text area that
 * refuses paste. initEditorInstance stores the sequence and registers a listener. Every event
 * except a selection event schedules a RefreshTextTask on the Swing event thread, which rereads
 * the sequence and replaces the whole text. cleanupInner removes that listener.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.EmblReader;

import java.io.Serializable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class SequenceTextEditor extends ClcTextEditor implements ClcPrintable, ClcExportableEditor {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SequenceTextEditor");
	private ObjectListener objectListener;
	private Sequence sequence;

	/**
	 * Accepts exactly one class, which must be Sequence or a subtype of it.
	 */
	public boolean canEdit(Class<?>[] c) {
		if (c == null || c.length != 1)
			return false;

		if (!Sequence.class.isAssignableFrom(c[0]))
			return false;

		return true;
	}            

	public boolean isDefaultEditor() {
		return false;
	}

	@Override
	protected JTextArea createTextArea() {
		return new JTextAreaNotPasteable(readSequenceText());
	}

	public String getName() {
		return "Text View";
	}

	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/text_document");
	}

	/**
	 * Posts the refresh to the Swing event thread, so the text area is updated there whatever
	 * thread fired the event.
	 */
	private void refreshText() {
		SwingUtilities.invokeLater(new RefreshTextTask(this));
	}

	/**
	 * If formatting throws, the error is logged and the text becomes the description from the
	 * handler registered for that exception class. The area then shows a message instead of the
	 * sequence, and nothing is thrown to the caller.
	 */
	final String readSequenceText() {
		String text = null;
		try {
			String str = EmblReader.formatSequence(sequence);
			text = str;
		}
		catch (Exception ex) {
			logger.error("", ex);
			GuiExceptionHandler exceptionHandler = (GuiExceptionHandler)manager.getExceptionHandlerRegister().getHandler(ex.getClass());
			text = exceptionHandler.getDescription(ex, "Could not read sequence.");
		}
		return text;
	}

	public void initEditorInstance(WorkbenchManager manager, ClcObject[] objs, Workspace aWorkspace) {
		super.initEditorInstance(manager,objs,aWorkspace);
		sequence = (Sequence) objs[0];
		objectListener = new ObjectListener() {
			public void eventOccurred(ObjectEvent e) {
				// Selection changes don't alter the text, so they trigger no refresh.
				if (e instanceof SelectionEvent)
					return;
				refreshText();
			}
		};
		sequence.addListener(objectListener);
	}

	@Override
	public Serializable getStorageKey() {
		return getClassKey();
	}

	protected void cleanupInner() {
		super.cleanupInner();
		// The sequence is null if cleanup runs before initEditorInstance, and then there is no
		// listener to remove.
		if (sequence != null)
			sequence.removeListener(objectListener);
	}

	@Override
	public JTextArea getTextArea() {
		return textArea;
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "com.zalvevio.plugins.editors.SequenceTextEditor";
	}

	public String getClcHelpId() {
		return "sequence_text_editor";
	}

	public int getPreferredLocation() {
		return 31;
	}
}
