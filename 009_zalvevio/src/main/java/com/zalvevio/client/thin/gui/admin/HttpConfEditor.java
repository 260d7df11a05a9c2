/*
 * Edits two server settings held in a shared configuration object: the session timeout in seconds
 * and the servlet upload limit. The upload limit is shown in megabytes but stored in bytes. Each
 * text box writes back to the configuration on its change event, so there is no separate save step
 * here.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

/**
 * Configuration panel for basic http settings.
 */
public class HttpConfEditor extends FlowPanel implements Controllable {
	final TextBox sessionTimeoutBox = new TextBox();
	final TextBox uploadSizeBox = new TextBox();
	Grid grid = new Grid(4, 4);

	private static final String[] STRINGS = new String[2];

	// Texts are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "" };
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 97;
				break;
			case 1:
				key = 116;
				break;
			case 2:
				key = 112;
				break;
			case 3:
				key = 3;
				break;
			default:
				key = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public HttpConfEditor(final ServerMainConfiguration conf) {
		sessionTimeoutBox.setText(Integer.toString(conf
				.getUserSessionTimeOutSeconds()));
		// Integer division truncates: 5,767,168 bytes is 5.5 MB and shows as 5.
		long uploadSizeMegabytes = conf.getMaxServletUploadSizeBytes() / 1024 / 1024;
		uploadSizeBox.setText(Long.toString(uploadSizeMegabytes));

		sessionTimeoutBox.addChangeListener(new ChangeListener() {

			public void onChange(Widget sender) {
				// Parses the box text. A value such as 60 is raised to 120 before it is stored.
				int intValue = new Integer(sessionTimeoutBox.getText());
				// session timeout is at least 120 seconds
				if (intValue < 120)
					intValue = 120;
				conf.setUserSessionTimeOutSeconds(intValue);
			}
		});
		uploadSizeBox.addChangeListener(new ChangeListener() {

			public void onChange(Widget sender) {
				// Multiplying by the long 1024L promotes the product to long, so 4096 MB becomes
				// 4,294,967,296 bytes without int overflow.
				long uploadSizeBytes = new Integer(uploadSizeBox.getText()) * 1024L * 1024L;
				conf.setMaxServletUploadSizeBytes(uploadSizeBytes);
			}
		});

		grid.setText(0, 0, STRINGS[1]);
		grid.setWidget(0, 1, sessionTimeoutBox);
		grid.setText(1, 0, STRINGS[0]);
		grid.setWidget(1, 1, uploadSizeBox);
		add(grid);
		setStyleName(StyleHelper.getName(this));
	}

	/**
	 * Toggles both boxes together; the grid's label cells are left unchanged.
	 */
	public void setEnabled(boolean enabled) {
		uploadSizeBox.setEnabled(enabled);
		sessionTimeoutBox.setEnabled(enabled);
	}
}
