/*
 * One-row grid pairing a CheckImage with a label whose text follows the same checked flag.
 */
package com.zalvevio.client.thin.gui.images;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;

public class CheckPanel extends Grid {
	private CheckImage checkImage;
	private Label busyLabel;
	private String isCheckedHtml;
	private String isNotCheckedHtml;

	public CheckPanel(boolean isChecked, String isCheckedHtml, String isNotCheckedHtml) {
		super(1, 2);
		this.isCheckedHtml = isCheckedHtml;
		this.isNotCheckedHtml = isNotCheckedHtml;

		
		busyLabel = new Label();
		checkImage = new CheckImage(isChecked);
		
		setWidget(0, 0, checkImage);
		setWidget(0, 1, busyLabel);
		
		// The CheckImage already got isChecked, but this call is needed to set the label text.
		setChecked(isChecked);
	}
	
	public void setChecked(boolean isChecked) {
		checkImage.setChecked(isChecked);
		
		if (isChecked) {
			// setText is used, so the html strings show as plain text.
			busyLabel.setText(isCheckedHtml);
		} else {
			busyLabel.setText(isNotCheckedHtml);
		}
	}

}
