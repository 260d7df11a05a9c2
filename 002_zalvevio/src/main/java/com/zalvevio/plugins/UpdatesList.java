/*
 * Lists the plugin updates offered by the workbench's plugin manager, including betas when asked,
 * as DownloadablePluginEntry rows, and reports which of them are listed or checked. doPopulate
 * fetches the updates first, then adds the entries on the event thread and waits for it. A "retry"
 * action command repopulates the list in a background thread.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

class UpdatesList extends StyledList implements ActionListener {

	private static final long serialVersionUID = 4971730794145902461L;

	private final WorkbenchManager workbench;
	private final boolean includeBeta;

	UpdatesList(final WorkbenchManager workbench, final boolean includeBeta) {
		this.workbench = workbench;
		this.includeBeta = includeBeta;
	}

	@Override
	public void doPopulate() throws Exception {
		// The beta flag fixed at construction decides, for every populate, whether beta updates
		// are requested.
		final List<Downloadable> updates = workbench.getPluginManager().getAvailableUpdates(includeBeta);

		runOnEdtAndWait(new Runnable() {

			@Override
			public void run() {
				for (final Downloadable update : updates) {
					addEntry(new DownloadablePluginEntry(UpdatesList.this, update));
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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Downloadable> getDownloadables() {
		final ArrayList<Downloadable> list = new ArrayList<Downloadable>();
		// Relies on doPopulate adding only DownloadablePluginEntry rows to entriesList; the raw
		// cast lets the loop read them as that type.
		for (final DownloadablePluginEntry entry : (List<DownloadablePluginEntry>) (List) entriesList) {
			list.add(entry.getDownloadable());
		}
		return list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Downloadable> getCheckedDownloadables() {
		final ArrayList<Downloadable> list = new ArrayList<Downloadable>();
		// Same walk as getDownloadables, keeping only entries whose isChecked is true, in list
		// order.
		for (final DownloadablePluginEntry entry : (List<DownloadablePluginEntry>) (List) entriesList) {
			if (entry.isChecked()) {
				list.add(entry.getDownloadable());
			}
		}
		return list;
	}
}
