/*
 * A small HTML viewer: load hands a URL to a background PageLoader thread, which waits for a
 * request and then schedules the page load on the Swing event thread. While a page is fetched the
 * panel shows a loading message, then either the editor or a not-found or error message, each
 * placed alone in a new scroll pane. Hyperlinks in pages go to a CLCHyperlinkListener built from
 * the manager and the parent dialog.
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
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;

/**
 * 
 * Quick and dirty browser. It doesn't provide all the functionality of a real browser.
 * Pages are loaded on a background thread and shown in an HTML editor pane.
 * 
 */

public class MiniBrowser extends JPanel {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "MiniBrowser");

	private static final long serialVersionUID = 1L;

	private JScrollPane scrollPane;
	
	private Component loadingView, errorView, notFoundView;

	private HyperlinkListener hyperlinkListener;

	private PageLoader loader;
	
	/**
	 * 
	 * Basic constructor
	 * 
	 */
	public MiniBrowser(Dialog parent, WorkbenchManager manager) {
		setBackground(Color.WHITE);
		
		JPanel  d = new JPanel(new BorderLayout());
		d.add(new JLabel("Loading...", JLabel.CENTER), BorderLayout.CENTER);
		d.setOpaque(false);
		loadingView = d;

		JPanel  e = new JPanel(new BorderLayout());
		e.setOpaque(false);
		e.add(new JLabel("Error loading page...", JLabel.CENTER), BorderLayout.CENTER);
		errorView = e;

		JPanel n = new JPanel(new BorderLayout());
		n.setOpaque(false);
		n.add(new JLabel("The page could not be found...", JLabel.CENTER), BorderLayout.CENTER);
		notFoundView = n;

		setLayout(new BorderLayout());

		hyperlinkListener = new CLCHyperlinkListener(manager, parent);

		// Placeholder content shown until the first request is handled.
		scrollPane = new JScrollPane(new JLabel(""));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		add(scrollPane, BorderLayout.CENTER);

		// The loader starts at construction and keeps looping, waiting for requests.
		loader  = new PageLoader();
		loader.start();
	}

	public void load(String page) {
		loader.request(page);
	}

	/**
	 * Each show method empties the panel before adding its view, so only one view is present at a
	 * time, and revalidate makes the layout pick up the change.
	 */
	private void showEditor(JEditorPane editor) {
		removeAll();
		add(new JScrollPane(editor, 
						    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		revalidate();		
	}
	
	private void showLoading() {
		removeAll();
		add(new JScrollPane(loadingView, 
						    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		revalidate();
	}

	private void showError() {
		removeAll();
		add(new JScrollPane(errorView, 
						    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		revalidate();
	}

	private void showNotFound() {
		removeAll();
		add(new JScrollPane(notFoundView, 
						    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
							JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		revalidate();
	}

	private class PageLoader extends Thread {

		/**
		 * Guarded by this object's monitor; a request sets it and takePending clears it.
		 */
		private boolean pending = false;

		private String url;

		private final JEditorPane editor;

		public PageLoader() {
			editor = new JEditorPane();
			editor.setContentType("text/html");
			editor.setEditable(false);
			editor.addHyperlinkListener(hyperlinkListener);
		}

		/**
		 * Interrupting wakes the loader from wait(); if the loader is not waiting yet, the
		 * interrupt status makes its next wait() throw at once, so the request is not missed. A
		 * second request made before the first is handled replaces url and leaves a single pending
		 * flag, so one load runs.
		 */
		public synchronized void request(String page) {
			this.url = page;
			setPending(true);
			interrupt();
		}

		/* Take the pending page request, and
		 * set pending to false if the
		 * request is pending.
		 * When taking the request, the pending
		 * flag is reset. Only one thread therefore
		 * has the possibility of retrieving the
		 * pending request
		 */
		public synchronized boolean takePending() {
			if (pending) {
				pending = false;
				return true;
			}
			return false;
		}

		public synchronized void setPending(boolean pending) {
			this.pending = pending;
		}

		private synchronized void awaitRequest() {

			// Wait until someone interrupts this thread!
			// with a newRequest
			try {
				// Nothing in this class calls notify; the only wake-up is the InterruptedException
				// from request, which is swallowed so the loop checks takePending again.
				wait();
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void run() {
			while (true) {
				if (takePending()) {
					// The editor is touched only inside this runnable on the event thread, and url
					// is read when the runnable runs, not when the request was taken.
					SwingUtilities.invokeLater(new Runnable()  {
						@Override
						public void run() {
							showLoading(); 
							try {
								if (url == null) {
									editor.setText("");
								} else {
									// JEditorPane.setPage skips reloading when the new URL equals
									// the document's stream property, so clearing it forces the
									// same page to be fetched again.
									editor.getDocument().putProperty("stream", null);
									editor.setPage(url.toString());
								}
								showEditor(editor);
							} catch (FileNotFoundException e) {
								logger.error("Failed to find file.", e);
								showNotFound();
							} catch (IOException e) {
								logger.error("Failed to clear text or set URL on editor pane", e);
								showError();
							}
						}
					});
				} else {
					awaitRequest();
				}
			}
		}
	}
}
