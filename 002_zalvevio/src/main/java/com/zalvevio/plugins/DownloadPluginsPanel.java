/*
 * Builds, on first activation through LazyLoadPanel, a two-column view: a list of downloadable
 * plugins on the left, held at a fixed width, and a mini browser filling the rest. The browser is
 * handed to the list so the list can drive what it shows. Later activations refill the list and
 * reset the browser. Both fields are set only in initialize, so refresh depends on initialize
 * having run first, which activate guarantees.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.MiniBrowser;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/*******************************************************************************
 *                            DownloadPluginsPanel
 ******************************************************************************/

/**
 * Panel listing downloadable plugins next to a browser
 */
public class DownloadPluginsPanel extends LazyLoadPanel {

	private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "DownloadPluginsPanel");

	/***************************************************************************
	 *                              Instance Fields
	 **************************************************************************/
	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 2366074668700673132L;
	/**
	 * Created in initialize, not in the constructor, so these stay null until the first
	 * activation.
	 */
	private DownloadableList pluginList;
	private MiniBrowser navigator;

	private final WorkbenchManager workbenchManager;
	private final AbstractTwoToneDialog dialog;
	private final DownloadableManager downloadableManager;

	/**
	 * Passed through to the list when it is built; the panel itself never reads it otherwise.
	 */
	private final String initialSelection;

	/***************************************************************************
	 *                                 Constructor
	 **************************************************************************/
	/**
	 * Constructor
	 *
	 * @param dialog
	 * @param workbenchManager
	 * @param downloadableManager
	 * @param initialSelection
	 */
	public DownloadPluginsPanel(final AbstractTwoToneDialog dialog, final WorkbenchManager workbenchManager, final DownloadableManager downloadableManager, final String initialSelection) {

		this.workbenchManager = workbenchManager;
		this.dialog = dialog;

		this.downloadableManager = downloadableManager;

		this.initialSelection = initialSelection;
	}

	/***************************************************************************
	 *                                  Methods
	 **************************************************************************/

	@Override
	protected void initialize() {

		setLayout(new BorderLayout());

		// FixedWidthPanel pins the left column at 375 pixels wide while its height follows its
		// content, and BorderLayout.WEST honours that preferred width.
		final JPanel topPanel = new FixedWidthPanel(this, new BorderLayout());
		topPanel.setOpaque(false);
		// Insets are top, left, bottom, right; the 5 pixel inner edges here and on the browser
		// side add up to a 10 pixel gap between the columns.
		topPanel.setBorder(new EmptyBorder(10, 10, 10, 5));

		final JPanel navigatorPanel = new JPanel(new BorderLayout());
		navigatorPanel.setOpaque(false);
		navigatorPanel.setBorder(new EmptyBorder(10, 5, 10, 10));

		try {
			navigator = new MiniBrowser(dialog, workbenchManager);
			navigatorPanel.add(navigator, BorderLayout.CENTER);

			add(topPanel, BorderLayout.WEST);
			add(navigatorPanel, BorderLayout.CENTER);
		} catch (final Exception ex) {
			// A failure while building the browser is logged and not rethrown, so the list below
			// is still created.
			log.error("", ex);
		}

		// The list is made after the browser because it takes the browser as its first argument.
		pluginList = new DownloadableList(navigator, dialog, workbenchManager, downloadableManager, initialSelection);

		topPanel.add(pluginList, BorderLayout.CENTER);

		pluginList.populateInThread();
	}

	@Override
	protected void refresh() {
		// Each later activation fills the list again and clears the browser with loadUrl(null).
		pluginList.populateInThread();
		navigator.loadUrl(null);
	}
}
