/*
 * Draws each row of the selected-items list and of the tree nodes. A leaf object becomes a fixed
 * opening string followed by each history entry's text, with a fixed string after every entry. Any
 * other item shows its stored HTML. A fixed fallback is used when the item or its HTML is null.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.zalvevio.client.thin.model.viewer.HistoryEntryThin;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * Renders a tree item as its HTML, or a leaf object as its history entries.
 */
public class ClcCell extends AbstractCell<CLCTreeItem> {

	public ClcCell() {
		// An empty array of consumed events means the cell handles no browser events and only
		// draws.
		super(new String[] {});
	}

	@Override
	public void render(Cell.Context context, CLCTreeItem value, SafeHtmlBuilder sb) {
		if (value instanceof CLCLeafObject) {

			sb.appendHtmlConstant(lookupStrings[2]);

			CLCLeafObject leaf = (CLCLeafObject) value;
			ClcObjectThin objectThin = leaf.getObjectThin();
			HistoryEntryThin[] histories = objectThin.getHistoryEntryThin();
			// Entries are appended as raw markup in array order. An object with no entries shows
			// only the opening string.
			for (int i = 0; i < histories.length; i++) {
				sb.appendHtmlConstant(histories[i].getStringRepresentation());
				sb.appendHtmlConstant(lookupStrings[0]);
			}
		} else {
			String html;
			// A null row gets the fallback string instead of being dereferenced.
			if (value == null) {
				html = lookupStrings[1];
			} else {
				html = value.getHtml() == null ? lookupStrings[1] : value.getHtml();
			}
			sb.appendHtmlConstant(html);
		}
	}

	// Strings are stored XOR-masked and unmasked when the class is loaded.
	private static final String[] lookupStrings = new String[] { decode(""),
			decode(""), decode("")
	};

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int position = 0;
		do {
			int mask;
			switch (position % 5) {
			case 0:
				mask = 42;
				break;
			case 1:
				mask = 127;
				break;
			case 2:
				mask = 93;
				break;
			case 3:
				mask = 3;
				break;
			default:
				mask = 45;
				break;
			}
			chars[position] = (char) (chars[position] ^ mask);
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}
}
