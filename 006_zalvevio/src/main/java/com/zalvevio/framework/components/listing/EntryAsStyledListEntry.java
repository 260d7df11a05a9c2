/*
 * Renders one entry model as a row of a grouped styled list: an icon and a title label inside
 * padded borders. Its id combines group and entry indices, refresh re-reads icon, tooltip, caption
 * and description from the model, and releasing the mouse on the icon selects this row through the
 * parent list.
 */
package com.zalvevio.framework.components.listing;

import com.zalvevio.api.clc.gui.listing.StyledListEntryModel;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.text.StringEscapeUtils;

public class EntryAsStyledListEntry extends GroupedStyledListEntry {

	private static final long		serialVersionUID	= 1L;
	private final StyledListEntryModel		entry;
	private JLabel							iconLabel;
	private JLabel							titleLabel;

	public EntryAsStyledListEntry(StyledListEntryModel entry, GroupedStyledList<?, ?> parentList, int curGroupIndex, int curEntryIndex) {
		// Ids take the form entry-<group>-<entry>, e.g. entry-2-5; the parent list finds rows by
		// this id when selecting.
		super(parentList, "entry-" + curGroupIndex + "-" + curEntryIndex);
		this.entry = entry;
		init();
	}

	@Override
	protected void init() {
		setLayout(new BorderLayout());
		add(Box.createHorizontalStrut(5), BorderLayout.WEST);
		add(Box.createHorizontalStrut(5), BorderLayout.EAST);
		add(Box.createVerticalStrut(5), BorderLayout.NORTH);
		add(Box.createVerticalStrut(5), BorderLayout.SOUTH);
		iconLabel = new JLabel("");
		iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
		iconLabel.addMouseListener(new IconLabelMouseListener());
		titleLabel = new JLabel("");
		// refresh must run after both labels exist, since it writes into them.
		refresh();
		JPanel listItem = new JPanel();
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(5);
		borderLayout.setVgap(5);
		listItem.setLayout(borderLayout);
		listItem.add(iconLabel, BorderLayout.WEST);
		listItem.add(titleLabel, BorderLayout.CENTER);
		listItem.setOpaque(false);
		add(listItem, BorderLayout.CENTER);
	}

	public StyledListEntryModel getEntry() {
		return entry;
	}

	public void refresh() {
		Icon entryIcon = entry.getIcon();
		String iconToolTip = entry.getIconToolTip();
		iconLabel.setIcon(entryIcon);
		iconLabel.setToolTipText(iconToolTip);
		String caption = entry.getCaption();
		String escapedCaption = StringEscapeUtils.escapeHtml4(caption);
		String description = entry.getDescription();
		String escapedDescription = StringEscapeUtils.escapeHtml4(description);
		String formattedTitle;
		// Both texts are HTML-escaped; a description adds a second, 8px line inside an HTML label,
		// otherwise the caption is shown alone.
		if (description != null) {
			formattedTitle = "<html>" + escapedCaption + "<br><span style='font-size:8px'>" + escapedDescription + "</span></html>";
		} else {
			formattedTitle = escapedCaption;
		}
		titleLabel.setText(formattedTitle);
	}

	public boolean isForEntry(StyledListEntryModel thatEntry) {
		// Matching uses the model's isSameAs, not reference equality.
		return entry.isSameAs(thatEntry);
	}

	private class IconLabelMouseListener extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			parentList.select(id);
		}

	}

}
