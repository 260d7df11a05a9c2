/*
 * Displays web pages in a panel, with requests handled by a background thread. loadUrl records the
 * URL on a LoaderThread started in the constructor; that thread wakes and schedules the actual
 * load on the Swing event thread. During the load the panel shows a loading placeholder, then
 * either the single reused editor pane or an error or not-found placeholder. Hyperlink clicks in
 * the pane go to a listener built from the workbench manager and the parent dialog.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

import org.slf4j.Logger;

/**
 * Minimal Mini Browser
 */
public class MiniBrowser extends JPanel {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MiniBrowser");
	
	private static final long serialVersionUID = 1L;

	private JScrollPane scroll;
	private Component loadingComponent;
	private Component errorComponent;
	private Component notFoundComponent;
	private HyperlinkListener hyperLinkListener;


	
	private LoaderThread loader;
	
	public MiniBrowser(Dialog parent, WorkbenchManager manager) {
		this.setBackground(Color.WHITE);
		JPanel lp = new JPanel(new BorderLayout());
		lp.add(new JLabel("Loading...", SwingConstants.CENTER), BorderLayout.CENTER);
		lp.setOpaque(false);
		this.loadingComponent = lp;
		JPanel ep = new JPanel(new BorderLayout());
		ep.setOpaque(false);
		ep.add(new JLabel("Error loading page...", SwingConstants.CENTER), BorderLayout.CENTER);
		this.errorComponent = ep;
		JPanel nfp = new JPanel(new BorderLayout());
		nfp.setOpaque(false);
		nfp.add(new JLabel("The page could not be found...", SwingConstants.CENTER), BorderLayout.CENTER);
		this.notFoundComponent = nfp;
		this.setLayout(new BorderLayout());
		this.hyperLinkListener = new CLCHyperlinkListener(manager, parent);
		// Initial content until the first request. Each show method removes all children and adds
		// a fresh scroll pane around its content.
		this.scroll = new JScrollPane(new JLabel(""));
		this.scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.add(this.scroll, BorderLayout.CENTER);
		this.loader = new LoaderThread();
		this.loader.start();
	}

	public void loadUrl(String url) {
		this.loader.loadUrl(url);
	}
	
	private void showLoadedPage(JEditorPane ep) {
		this.removeAll();
		this.add(new JScrollPane(ep, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		this.revalidate();
	}
	
	private void showLoadingMessage() {
		this.removeAll();
		this.add(new JScrollPane(this.loadingComponent, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		this.revalidate();
	}
	
	private void showErrorMessage() {
		this.removeAll();
		this.add(new JScrollPane(this.errorComponent, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		this.revalidate();
	}
	
	private void showNotFoundMessage() {
		this.removeAll();
		this.add(new JScrollPane(this.notFoundComponent, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		this.revalidate();
	}
	
	private class LoaderThread extends Thread {
		private boolean changed = false;
		private String url;
		private final JEditorPane ep;
		
		public LoaderThread() {
			super();
			this.ep = new JEditorPane();
			this.ep.setContentType("text/html");
			this.ep.setEditable(false);
			this.ep.addHyperlinkListener(MiniBrowser.this.hyperLinkListener);
		}
		
		/**
		 * Stores the newest URL, marks it changed and interrupts the thread, which breaks it out
		 * of the wait in halt. If the thread is not waiting, the interrupt status stays set and
		 * the next wait returns at once, so the request is not lost. Several calls made before the
		 * flag is consumed lead to one load of the latest URL.
		 */
		public synchronized void loadUrl(String url) {
			this.url = url;
			setChanged(true);
			this.interrupt();
		}
		
		/**
		 * Tests and clears the flag under the same lock, so one change triggers at most one
		 * scheduled load.
		 */
		public synchronized boolean consumeChange() {
			if (this.changed) {
				this.changed = false;
				return true;
			} else {
				return false;
			}
		}
		
		public synchronized void setChanged(boolean value) {
			this.changed = value;
		}
		
		/**
		 * Waits with no timeout. The wake-up comes from the interrupt sent by loadUrl, which is
		 * why the exception is swallowed: it is the signal, not an error.
		 */
		private synchronized void halt() {
			try {
				this.wait();
			} catch (InterruptedException e) {
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			while (true) {
				if (consumeChange()) {
					// Loading runs on the event thread because it touches Swing components. The
					// URL is read there, so it is whatever value was last set when the task runs.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							MiniBrowser.this.showLoadingMessage();
							try {
								// A null URL clears the pane and shows it empty.
								if (LoaderThread.this.url == null) {
									LoaderThread.this.ep.setText("");
								} else {
									Document doc = LoaderThread.this.ep.getDocument();
									// Clear the document's 'stream' property before loading the new page
									doc.putProperty("stream", null);
									// Clearing the stream property matters because
									// JEditorPane.setPage skips reloading when that property
									// equals the requested URL. Without it, requesting the same
									// URL again would not refresh the page.
									LoaderThread.this.ep.setPage(LoaderThread.this.url.toString());
								}
								MiniBrowser.this.showLoadedPage(LoaderThread.this.ep);
							} catch (FileNotFoundException e) {
								LOGGER.error("Failed to find file.", e);
								MiniBrowser.this.showNotFoundMessage();
							} catch (IOException e) {
								LOGGER.error("Failed to clear text or set URL on editor pane", e);
								MiniBrowser.this.showErrorMessage();
							}
						}
					});
				} else {
					halt();
				}
			}
		}
	}
}
