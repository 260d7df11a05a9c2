/*
 * A StyledList of update rows, with one UpdatesListEntry per Downloadable that the plugin manager
 * reports as available; skipped updates are included only when the flag is set. doPopulate fetches
 * the updates on the thread that calls it, then adds the entries on the event thread and waits
 * until they are added. A "retry" action fills the list again. getUpdates and getSelectedUpdates
 * read the entries back in list order.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

class UpdatesList extends StyledList implements ActionListener {

	private static final long serialVersionUID = 4971730794145902461L;

	private final WorkbenchManager manager;

	private final boolean showSkippedUpdates;

	UpdatesList(final WorkbenchManager manager, final boolean showSkipped) {
		this.manager = manager;
		this.showSkippedUpdates = showSkipped;
	}

	@Override
	public void doPopulate() throws Exception {
		final List<Downloadable> updates = manager.getPluginManager().getAvailableUpdates(showSkippedUpdates);

		runOnEdtAndWait(new Runnable() {

			@Override
			public void run() {
				for (final Downloadable d : updates) {
					addEntry(new UpdatesListEntry(UpdatesList.this, d));
				}
			}
		});
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getActionCommand().equals("retry")) {
			populateInThread();
		}
	}

	public List<Downloadable> getUpdates() {
		final ArrayList<Downloadable> updates = new ArrayList<Downloadable>();

		// The cast holds because doPopulate adds only UpdatesListEntry rows; an empty list gives
		// an empty result.
		for (final StyledListEntry e : entriesList) {
			final UpdatesListEntry entry = (UpdatesListEntry) e;
			updates.add(entry.getDownloadable());
		}
		return updates;
	}

	public List<Downloadable> getSelectedUpdates() {
		final ArrayList<Downloadable> updates = new ArrayList<Downloadable>();

		for (final StyledListEntry e : entriesList) {
			final UpdatesListEntry entry = (UpdatesListEntry) e;
			// Only ticked rows count. Rows start ticked, so rows the user has not touched are
			// included.
			if (entry.isChecked()) {
				updates.add(entry.getDownloadable());
			}
		}
		return updates;
	}
}
