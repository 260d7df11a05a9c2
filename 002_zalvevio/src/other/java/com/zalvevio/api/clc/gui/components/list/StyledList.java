/*
 * Scrollable vertical list of StyledListEntry panels that subclasses fill in doPopulate via
 * addEntry. populate switches the viewport between a loading, error, empty or list view depending
 * on the outcome, with each switch queued on the Swing event thread so population can run on the
 * worker thread started by populateInThread. Entries are held both in an id map and in insertion
 * order. Selection is driven by entries calling select with their id, and entries read the list's
 * colors for their backgrounds.
 */
package com.zalvevio.api.clc.gui.components.list;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public abstract class StyledList extends JPanel {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "StyledList");

	private static final long serialVersionUID = -8669279798637877510L;

	/**
	 * Entries read these through the getters when built and on hover, so changes affect
	 * backgrounds set afterwards.
	 */
	protected Color baseColor = CLCStyles.COLOR_BASE, hoverColor = CLCStyles.COLOR_HOVER, lineColor = CLCStyles.COLOR_LINE;

	private final JScrollPane scroll;
	private final JPanel contentPanel;
	private final JPanel listPanel;
	private JComponent emptyListComponent, errorComponent, loadingComponent;
	/**
	 * Shared by every entry: full width, top-left anchored, gridy advanced on each addEntry.
	 */
	private final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

	/**
	 * The map serves id lookup in select and the empty check; the list keeps insertion order.
	 */
	protected Map<String, StyledListEntry> entries;
	protected List<StyledListEntry> entriesList;

	private StyledListEntry selectedEntry;

	public StyledList() {
		this.setLayout(new BorderLayout());

		contentPanel = new VerticallyScrollablePanel();
		contentPanel.setOpaque(false);

		scroll = new JScrollPane(contentPanel);

		// Only vertical scrolling, 40 pixels per block and 10 per unit step.
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setBlockIncrement(40);
		scroll.getVerticalScrollBar().setUnitIncrement(10);
		this.add(scroll, BorderLayout.CENTER);

		listPanel = new JPanel(new GridBagLayout());
		listPanel.setName("workflow_list_panel");
		listPanel.setOpaque(false);

		entries = new HashMap<String, StyledListEntry>();
		entriesList = new ArrayList<StyledListEntry>();

		emptyListComponent = new JLabel("No entries...", JLabel.CENTER);
		emptyListComponent.setOpaque(false);
		errorComponent = new JLabel("Error while populating list...", JLabel.CENTER);
		errorComponent.setOpaque(false);
		loadingComponent = new JLabel("Populating list...", JLabel.CENTER);
		loadingComponent.setOpaque(false);

		// Until the first populate the empty placeholder is shown.
		showComponent(emptyListComponent);
	}

	protected void setElementInsets(Insets insets) {
		c.insets = insets;
	}


	/**
	 * An interrupt is logged and swallowed, so the runnable may not have run when this returns.
	 */
	protected final void runOnEdtAndWait(Runnable runnable) {
		try {
			Edt.executeAndWait(runnable);
		} catch (InterruptedException e) {
			LOGGER.info("Unexpected interrupt");
		}

	}

	/**
	 * doPopulate then runs off the event thread; the view switches are queued back onto it.
	 */
	public void populateInThread() {
		Thread t = new Thread("Styled List Populate") {
			public void run() {
				populate();
			};
		};
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	public void populate() {
		populate(true);
	}

	public void populateNoLoading() {
		populate(false);
	}

	private void populate(boolean showLoading) {
		// With loading shown, old entries are dropped first; without it they stay and doPopulate
		// adds to them.
		if (showLoading) {
			showComponent(loadingComponent);
			clearList();
		}


		try {
			doPopulate();

		} catch (Exception e) {
			String errorText = "An error prevented the list from being populated";
			if (e instanceof PopulateException) {
				LOGGER.info(errorText + ": " + e.getMessage());
			} else {
				LOGGER.error(errorText, e);
			}
			showComponent(errorComponent);
			return;
		}

		// Empty is judged by the id map, so entries sharing an id count once.
		if (entries.size() == 0) {
			showComponent(emptyListComponent);
			return;
		}

		showList();
	}

	/**
	 * Adds an entry to the inner entries list
	 * 
	 * @param entry
	 *            the {@link StyledListEntry} entry to add
	 * 
	 * @throws NullPointerException
	 *             if entry is null
	 */
	public void addEntry(StyledListEntry entry) {
		// A duplicate id replaces the map entry but its component is still added. gridy follows
		// the map size: the first entry lands at row 1, the second at 2, and a duplicate reuses
		// the current row.
		entries.put(entry.getId(), entry);
		entriesList.add(entry);

		c.gridy = entries.size();

		listPanel.add(entry, c);
	}

	/**
	 * Clears the list.
	 */
	public void clearList() {
		// The collections are cleared on the calling thread, while the panel removal waits on the
		// event thread.
		entries.clear();
		entriesList.clear();
		runOnEdtAndWait(new Runnable() {
			@Override
			public void run() {
				listPanel.removeAll();
			}
		});

		// Reset without calling unselect on the removed entry.
		selectedEntry = null;
	}

	protected abstract void doPopulate() throws Exception;

	/**
	 * Sets the component to show during the populate process
	 * 
	 * @param loadingComponent
	 *            the component
	 */
	public void setLoadingComponent(final JComponent loadingComponent) {
		// This and the two setters below take effect at the next switch; a placeholder already on
		// screen is not replaced.
		this.loadingComponent = loadingComponent;
	}

	/**
	 * Sets the component to show when the populate process failed due to an error
	 * 
	 * @param errorComponent
	 *            the component
	 */
	public void setErrorComponent(final JComponent errorComponent) {
		this.errorComponent = errorComponent;
	}

	/**
	 * Sets the component to show when there are no entries in the list
	 * 
	 * @param emptyListComponent
	 */
	public void setEmptyComponent(JComponent emptyListComponent) {
		this.emptyListComponent = emptyListComponent;
	}

	/**
	 * Replaces whichever placeholder is showing with the list panel, on the event thread.
	 */
	private void showList() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				contentPanel.removeAll();
				contentPanel.add(listPanel, BorderLayout.NORTH);
				revalidate();
				repaint();
			};
		});
	}

	/**
	 * Queued rather than run directly so any thread can switch the view; switches run in the order
	 * queued.
	 */
	private void showComponent(final JComponent component) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				contentPanel.removeAll();
				contentPanel.add(component, BorderLayout.CENTER);
				component.revalidate();
				contentPanel.revalidate();
				revalidate();
				repaint();
			};
		});
	}

	protected void select(final String id) {
		// Current and target entries are read on the calling thread; the change is applied later
		// on the event thread.
		final StyledListEntry currentlySelectedEntry = selectedEntry;
		final StyledListEntry entryToSelect = entries.get(id);
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (currentlySelectedEntry != null && currentlySelectedEntry.getId().equals(id)) {
					// the currently selected one equals the one to select, so nothing to do
					return;
				}

				// the currently selected entry is not null, so unselect it
				try {
					if (currentlySelectedEntry != null) {
						currentlySelectedEntry.unselect();
					}
				} catch (Exception e) {
					// failures while unselecting are ignored
				}

				// no entry with this id, so nothing to select
				if (entryToSelect == null) {
					return;
				}

				// Only an id found in entries becomes the selection; for an unknown id the
				// previous entry is unselected but stays in selectedEntry.
				selectedEntry = entryToSelect;
				entryToSelect.select();

				// Validating first gives the entry current bounds before it is scrolled into view.
				scroll.validate();
				contentPanel.scrollRectToVisible(entryToSelect.getBounds());
			}
		});
	}

	public Color getBaseColor() {
		return baseColor;
	}

	public Color getHoverColor() {
		return hoverColor;
	}

	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * Read from CLCStyles on each call rather than from a field.
	 */
	public Color getSelectedColor() {
		return CLCStyles.getPaleSelectionColor();
	}

	public static final class PopulateException extends Exception {

		private static final long serialVersionUID = 699703875840735856L;

		/**
		 * Wraps only an IOException; populate treats it as an expected failure and logs just its
		 * message.
		 */
		public PopulateException(IOException ex) {
			super(ex);
		}

	}

}
