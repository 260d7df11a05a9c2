/*
 * Modal dialog that shows a safe file browser with OK and Cancel buttons beneath it. The
 * constructor throws IllegalStateException if the factory returns no browser. A selection listener
 * enables OK only while at least one file is selected, and OK checks again before closing.
 * showOpenDialog blocks until the dialog hides and reports which button closed it; callers then
 * read the selection through getSafeFileBrowser.
 */
package com.zalvevio.api.free.gui.components.safefiles;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog that wraps the initialization of the safe file browser.
 *
 */
public class SafeFileBrowserDialog extends JDialog
{
	private static final long serialVersionUID = -8020824417097626169L;

	/**
	 * The reason for which the dialog was closed.
	 *
	 */
	public enum CloseReason
	{
		OK,
		CANCEL;
	}

	private final SafeFileBrowser safeFileBrowser;
	/**
	 * Set to CANCEL by each showOpenDialog call and changed to OK only by the OK button, so Cancel
	 * or closing the window reports CANCEL.
	 */
	private CloseReason closeReason;
	private final JButton cancelButton;
	private final JButton okButton;


	public SafeFileBrowserDialog()
	{
		// Modal, so setVisible(true) in showOpenDialog blocks until setVisible(false) runs.
		super(WorkbenchManager.getSharedInstance().getCurrentMainFrame(), true);
		final JFrame parent = WorkbenchManager.getSharedInstance().getCurrentMainFrame();

		try
		{
			safeFileBrowser = SafeFileBrowserFactory.createSafeFileBrowser();
		}
		catch (final IllegalStateException e)
		{
			throw e;
		}

		// The factory returns null instead of throwing when the implementation class cannot be
		// loaded or created.
		if(safeFileBrowser == null)
		{
			throw new IllegalStateException("SafeFileBrowserDialog requires the CLC Workbench Client Plugin");
		}
		rootPane.setLayout(new BorderLayout());
		rootPane.add(safeFileBrowser.getView(), BorderLayout.CENTER);

		final JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				if(safeFileBrowser.getSelectedFiles().size() == 0)
				{
					ClcMessages.showError(parent, "Error", "No files selected.");
				}
				else
				{
					closeReason = CloseReason.OK;
					setVisible(false);
				}
			}
		});

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				setVisible(false);
			}
		});

		// On macOS Cancel sits left of OK; elsewhere OK comes first.
		if(Platform.getCurrentPlatform() == Platform.MAC)
		{
			panel.add(cancelButton);
			panel.add(okButton);
		}
		else
		{
			panel.add(okButton);
			panel.add(cancelButton);
		}

		// Gives both buttons the larger preferred width so they match.
		if(okButton.getPreferredSize().width > cancelButton.getPreferredSize().width)
		{
			cancelButton.setPreferredSize(okButton.getPreferredSize());
		}
		else
		{
			okButton.setPreferredSize(cancelButton.getPreferredSize());
		}

		rootPane.add(panel, BorderLayout.SOUTH);

		safeFileBrowser.setSelectionChangedListener(new SelectionChangedListener()
		{
			@Override
			public void selectionChanged()
			{
				updateButtonStatus();
			}
		});

		// Sets the initial OK state before any selection change is reported.
		updateButtonStatus();

		setSize(800, 600);
	}

	private void updateButtonStatus()
	{
		try
		{
			if(safeFileBrowser.getSelectedFiles().size() == 0)
			{
				okButton.setEnabled(false);
				return;
			}
		}
		catch (IllegalStateException e)
		{
			throw e;
		}

		okButton.setEnabled(true);
	}

	public CloseReason showOpenDialog()
	{
		// Reset on every call so a result from an earlier showing is not returned.
		closeReason = CloseReason.CANCEL;
		setVisible(true);
		return closeReason;
	}

	public SafeFileBrowser getSafeFileBrowser()
	{
		return this.safeFileBrowser;
	}
}
