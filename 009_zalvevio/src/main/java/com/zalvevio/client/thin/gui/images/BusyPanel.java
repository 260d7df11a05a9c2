/*
 * One-row grid pairing a BusyImage with a label that shows busyHtml while busy.
 */
package com.zalvevio.client.thin.gui.images;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;

public class BusyPanel extends Grid {
	 private BusyImage busyImage;
	 private Label busyLabel;
	 private String busyHtml;
	 
	public BusyPanel(String busyHtml) {
		super(1, 2);
		this.busyHtml = busyHtml;
		busyLabel = new Label();
		busyImage = new BusyImage();
		busyImage.setEnabled(true);
		
		setWidget(0, 0, busyImage);
		setWidget(0, 1, busyLabel);
	}
	
	public void setBusy(boolean isBusy) {
		if (isBusy) {
			busyLabel.setText(busyHtml);
			// Busy maps to a disabled image, which is the busy picture.
			busyImage.setEnabled(false);
		}
		else {
			busyLabel.setText(" ");
			busyImage.setEnabled(true);
		}
	}

}
