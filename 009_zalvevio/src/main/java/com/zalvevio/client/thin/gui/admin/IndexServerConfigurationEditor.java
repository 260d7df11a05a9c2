/*
 * Shows host, port and display-name text boxes for an index server inside a collapsible disclosure
 * panel, which starts open when expand is true. All three boxes share one change listener that
 * forwards to widgetChange, so any reaction to edits is handled in that single method. The grid is
 * styled through StyleHelper and wrapped in a vertical panel that becomes the disclosure content.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.admin.configuration.system.IndexServerConfiguration;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Configuration panel for the index server.
 */
public class IndexServerConfigurationEditor extends HorizontalPanel implements
		Controllable {
	private IndexServerConfiguration conf;
	private TextBox host;
	private TextBox port;
	private TextBox displayname;
	private DisclosurePanel disclosurePanel;
	/**
	 * Four rows by two columns. Rows 0 to 2 hold the label and box pairs, with the labels in
	 * column 0.
	 */
	private Grid grid = new Grid(4, 2);
	private VerticalPanel disclosureContent;
	/**
	 * One listener instance is registered on all three boxes, so the sender argument is what tells
	 * them apart.
	 */
	private ChangeListener changeListener;

	private static final String[] STRINGS = new String[4];

	// Texts are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "", "", "" };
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
				key = 99;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 6;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public IndexServerConfigurationEditor(IndexServerConfiguration conf,
			boolean expand) {
		this.conf = conf;
		disclosureContent = new VerticalPanel();
		// The second argument sets whether the panel starts open.
		disclosurePanel = new DisclosurePanel(STRINGS[2],
				expand);
		// Animates the opening and closing of the panel.
		disclosurePanel
				.setAnimationEnabled(true);
		grid.setStyleName(StyleHelper.getName(grid));
		changeListener = createChList();
		host = new TextBox();
		port = new TextBox();
		displayname = new TextBox();
		host.addChangeListener(changeListener);
		port.addChangeListener(changeListener);
		displayname.addChangeListener(changeListener);
		// Labels are placed by STRINGS index in the order 3, 1 and 0 for host, port and display
		// name; index 2 is the panel header.
		grid.setText(0, 0, STRINGS[3]);
		grid.setText(1, 0, STRINGS[1]);
		grid.setText(2, 0, STRINGS[0]);
		grid.setWidget(0, 1, host);
		grid.setWidget(1, 1, port);
		grid.setWidget(2, 1, displayname);
		disclosureContent.add(grid);
		disclosurePanel.setContent(disclosureContent);
		add(disclosurePanel);
	}

	/**
	 * All field changes are routed to this single method; it currently does
	 * nothing.
	 *
	 * @param sender
	 */
	private void widgetChange(Widget sender) {
	}

	/**
	 * Wraps widgetChange in a ChangeListener so it can be added to the boxes.
	 */
	private ChangeListener createChList() {
		return new ChangeListener() {
			public void onChange(Widget sender) {
				widgetChange(sender);
			}
		};
	}

	/**
	 * Only the three text boxes change, so the disclosure panel can still be opened and closed.
	 */
	public void setEnabled(boolean enabled) {
		host.setEnabled(enabled);
		port.setEnabled(enabled);
		displayname.setEnabled(enabled);
	}
}
