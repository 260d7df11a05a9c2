/*
 * Runnable queued by the dialog to repaint its table and revalidate and repaint its duration combo
 * box.
 */
package com.zalvevio.framework;

class Repainter implements Runnable
{
	final LicenseManagerDialog dialog;

	Repainter(LicenseManagerDialog licenseManagerDialog)
	{
		dialog = licenseManagerDialog;
	}

	public void run()
	{
		dialog.table.repaint();
		dialog.durationComboBox.revalidate();
		dialog.durationComboBox.repaint();
	}
}
