/*
 * Shows a sequence's text for a tree item in one HTML field. Above it sits a one-row status grid
 * holding an image, a busy message and a label for the item being fetched. A caller first calls
 * setIsWaitingForData(item), which clears old content and then shows either the busy image and
 * message or, for folders, recycled or unknown items, only a heading. populate later writes the
 * result. Each content write goes through setHTML, which also puts the status grid back into its
 * ready state.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Panel for showing the raw sequence in a single field.
 */
public class SequenceTextPanel extends VerticalPanel implements
		DisplaysClcObjectThinData {
	private Image busyImage;
	private HTML sequenceHtml;
	private HTML busyHtml;
	private HTML busyFetching;

	private Grid busyPanel;

	/**
	 * Instance initializers run after the class's static block, so STRINGS is already filled when
	 * index 6 is read here.
	 */
	private String busyText = SequenceTextPanel.STRINGS[6];

	private static final String[] STRINGS = new String[7];

	// Texts are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each char is XORed with one of five keys picked by its position mod 5, so positions 0, 5 and
	 * 10 share a key. The result is interned, so equal texts share one String instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 84;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 29;
				break;
			case 3:
				key = 47;
				break;
			default:
				key = 82;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public SequenceTextPanel() {
		busyImage = new Image(StyleHelper.getReadyImageUrl());
		busyImage.setSize(STRINGS[5], STRINGS[5]);
		busyImage.setStyleName(StyleHelper.getName(this, busyImage));
		sequenceHtml = new HTML();
		busyHtml = new HTML();
		busyFetching = new HTML();
		busyPanel = new Grid(1, 3);
		busyPanel.setWidget(0, 0, busyImage);
		busyPanel.setWidget(0, 1, busyHtml);
		busyPanel.setWidget(0, 2, busyFetching);
		add(busyPanel);
		add(sequenceHtml);
	}

	public void setIsWaitingForData() {
		busyImage.setUrl(StyleHelper.getBusyImageUrl());
		busyHtml.setHTML(busyText);
	}

	/**
	 * Shared by populate and clearClcObjectData: it restores the ready image, blanks both status
	 * cells, then replaces the shown content.
	 */
	private void setHTML(String html) {
		busyImage.setUrl(StyleHelper.getReadyImageUrl());
		busyHtml.setHTML("");
		busyFetching.setHTML("");
		sequenceHtml.setHTML(html);
	}

	public void populate(ClcObjectThin clcObjectThin, CLCTreeItem item) {
		String string = clcObjectThin.getSequenceAsGBString();
		// A folder, or an item with a null or empty sequence, gets its own HTML after a prefix;
		// otherwise the sequence is wrapped between STRINGS[0] and STRINGS[1].
		if (item.isFolder()) {
			setHTML(STRINGS[2] + item.getHtml());
		}else if (string == null || "".equals(string)) {
			setHTML(STRINGS[2] + item.getHtml());
		} else {
			setHTML(STRINGS[0] + string
					+ STRINGS[1]);
		}
	}

	public void clearClcObjectData() {
		setHTML("");
	}

	public void setIsWaitingForData(CLCTreeItem item) {
		String head;
		// Must run first because it blanks busyFetching; otherwise the label set below would be
		// wiped.
		clearClcObjectData();
		// These three kinds get only a heading and keep the ready image. Recycled items also get a
		// suffix after the item's HTML.
		if (item.isFolder() || item.isRecycled() || item.isUnknownClcFileObject()) {
			if (item.isFolder()) {
				head = STRINGS[4] + item.getHtml();
			} else if (item.isRecycled()) {
				head = STRINGS[4] + item.getHtml() + STRINGS[3];
			} else {
				head = STRINGS[4] + item.getHtml();
			}
			busyFetching.setHTML(head );
		} else {
			busyFetching.setHTML(item.getHtml());
			// The no-arg overload leaves busyFetching untouched, so the item label set just above
			// stays beside the busy message.
			setIsWaitingForData();
		}
	}
}
