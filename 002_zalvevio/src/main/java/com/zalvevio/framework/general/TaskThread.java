/*
 * Runs a reading dialog's task off the event dispatch thread, then posts an EDT step that shows
 * the task's result text from the top and enables OK. A RuntimeException from the task is kept in
 * ReadingDialog.lastTaskError and rethrown only after that step is posted, so the dialog can still
 * be closed.
 */
package com.zalvevio.framework.general;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class TaskThread extends Thread {

	final ReadingDialog.TextTask task;
	final JTextArea textArea;
	final JButton okButton;

	TaskThread(final ReadingDialog.TextTask task, final JTextArea textArea, final JButton okButton) {
		this.task = task;
		this.textArea = textArea;
		this.okButton = okButton;
	}

	@Override
	public void run() {
		ReadingDialog.lastTaskError = null;
		super.run();
		try {
			task.run();
		} catch (RuntimeException e) {
			ReadingDialog.lastTaskError = e;
		}
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final String resultText = task.getResultText();
					textArea.setText(resultText);
					okButton.setEnabled(true);
					textArea.setCaretPosition(0);
				}
			});
			if (ReadingDialog.lastTaskError != null) {
				throw ReadingDialog.lastTaskError;
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}
}
