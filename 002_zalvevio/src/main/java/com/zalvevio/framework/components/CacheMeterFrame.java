/*
 * Shows a small always-on-top window that lists the counters of a CacheStatistics monitor, one
 * formatted line per counter. Showing the frame registers it as a change listener on the monitor.
 * Each change event rebuilds the text from the current counters and then resets them. Disposing
 * the frame unregisters it and stops the monitor's timer, so the window's lifetime bounds the
 * monitoring.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class CacheMeterFrame extends JFrame implements ChangeListener {

	private static final long serialVersionUID = -3040034919791239055L;

	private final JTextArea statsArea;

	private final CacheStatistics monitor;

	public CacheMeterFrame(CacheStatistics monitor) {
		super("Cache'O'Meter");

		// Check if we have a manager
		final WorkbenchManager manager = WorkbenchManager.getSharedInstance();
		if (manager != null) {
			// Place the cache'o'meter at the main frame
			setLocation(manager.getCurrentMainFrame().getLocation());
		}

		this.monitor = monitor;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		statsArea = new JTextArea("Awaiting input...");
		statsArea.setEditable(false);
		statsArea.setFont(getContentPane().getFont());
		statsArea.setEditable(false);
		statsArea.setLineWrap(false);
		statsArea.setBackground(UIManager.getColor("Panel.background"));

		// Use a fixed size font, falling back to Courier
		Font font = new Font("Lucida Console", Font.PLAIN, 12);
		if (!font.getFontName().equals("Lucida Console")) {
			font = new Font("Courier", Font.PLAIN, 12);
		}
		statsArea.setFont(font);

		statsArea.setCaretPosition(0);
		// One text row per counter lets pack size the window to fit the whole list.
		statsArea.setRows(monitor.getCounters().size());
		statsArea.setColumns(70);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(statsArea, BorderLayout.CENTER);
		getContentPane().add(content);

		pack();

	}

	@Override
	public void stateChanged(ChangeEvent ce) {
		StringBuilder builder = new StringBuilder();
		for (CacheStatistics.Counter2 counter : monitor.getCounters()) {
			// The pattern left-justifies a string in 35 columns, then a comma-grouped number in 16
			// columns, then a signed grouped number in parentheses.
			builder.append(counter.format("%-35s: %,16d (%+,d)"));
			builder.append('\n');
		}
		// The reset comes only after every counter has been formatted, so the text shows the
		// values read before the reset.
		monitor.resetCounters();
		statsArea.setText(builder.toString());
		statsArea.setCaretPosition(0);
		statsArea.repaint();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Start the cache's counter listeners when shown
		if (visible) {
			// Registration happens on every call with true, and only dispose unregisters.
			monitor.addListener(this);
		}
	}

	@Override
	public void dispose() {
		// Stop counting the cache usage when closing the Cache'O'Meter
		monitor.removeListener(this);
		monitor.stopTimer();
		super.dispose();
	}

}
