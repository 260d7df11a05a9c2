package com.zalvevio.framework.general;

import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a modal busy dialog while a TextTask runs on a separate thread, then shows the task's
 * result text.
 */
public class ReadingDialog {


	/**
	 * TaskThread clears this when a task starts and sets it to the task's RuntimeException. It is
	 * shared by all dialogs, so tasks running at the same time overwrite each other's value.
	 */
	static RuntimeException lastTaskError;

	/**
	 * Creates a modal dialog and pops it up during {@link TextTask} execution.
	 * Its OK button is enabled when execution is done and closes the dialog.
	 *
	 * <p>Also, a scroll pane will show the results of {@link TextTask#getResultText()},
	 * typically presenting statistics upon task completion.
	 * @param title The title of the Dialog window
	 * @param owner position the dialog window over this frame
	 * @param observable The observable whose text is shown while the task runs
	 * @param task The {@link TextTask} to execute.
	 */
	public static void showReadingDialog(String title, Frame owner, TextObservable observable, final TextTask task) {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		final JButton okButton = new JButton("OK");
		// The button stays disabled until the task has finished and its result text is in place.
		okButton.setEnabled(false);

		final JTextArea textArea = new JTextArea("Reading...");
		textArea.setEditable(false);
		final JScrollPane scroll = new JScrollPane(textArea);
		scroll.setMinimumSize(new Dimension(12,120));
		scroll.setPreferredSize(new Dimension(530,120));
		scroll.setMaximumSize(new Dimension(530,120));

		panel.add(scroll, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(10,30,0,30),0,0));
		panel.add(okButton, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,5,5,30),0,0));

		final BusyDialog dialog = new BusyDialog(owner, title, true, panel);
		TextAreaObserver observer = new TextAreaObserver(textArea);
		observable.addObserver(observer);
		// The observer is registered before the thread starts, so no update is lost. The thread
		// starts before setVisible because showing a modal dialog blocks until the dialog is
		// disposed.
		Thread t = new TaskThread(task, textArea, okButton);
		okButton.addActionListener(new DialogCloser(observable, observer, dialog));
		t.start();
		dialog.setVisible(true);
	}

	/**
	 * Task run by the reading dialog; its result text is shown when it finishes.
	 */
	public interface TextTask extends Runnable {

		String getResultText();
	}
}
