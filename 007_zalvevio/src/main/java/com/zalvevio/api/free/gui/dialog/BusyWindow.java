package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.misc.ClcObservable;
import com.zalvevio.api.free.misc.ClcObserver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Displays a message and indicates business (e.g. long operation currently running).
 */
public final class BusyWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Icon BUSY_ICON = createBusyIcon();
	private Timer updateTimer;

	private static Icon createBusyIcon() {
		return new DefaultClcIcon("actions/stopwatch_static").deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL);
	}

	/**
	 * Create non-modal window and show it.
	 *
	 * @param message
	 * @param owner
	 */
	public BusyWindow(String message, Window owner) {
		this(message, owner, true, null);
	}

	/**
	 * Create a non-modal window and optionally show it.
	 *
	 * @param message
	 * @param owner
	 * @param setVisible
	 */
	public BusyWindow(String message, Window owner, boolean setVisible) {
		this(message, owner, setVisible, null);
	}

	/**
	 * Create a non-modal window and show it.
	 *
	 * @param message
	 * @param owner
	 * @param setVisible  set the window visible or be passive
	 * @param activity shows progressbar that is updated with information from this activity if not null.
	 */
	public BusyWindow(String message, Window owner, boolean setVisible, final Activity activity) {
		super(owner);
		setSize(220, 120);
		setLocationRelativeTo(owner);

		// Keeps keyboard focus on the owner while this window is shown.
		setFocusableWindowState(false);
		init(message, setVisible, activity);
	}

	public interface CancelHandler {
		void cancel();
	}

	/**
	 * Enable cancel button and set cancel handler.
	 * <p>
	 * If enabled multiple times, only the last cancel handler will be invoked.
	 *
	 * @param cancelHandler
	 */
	public final void enableCancel(final CancelHandler cancelHandler) {
		// Every call adds another button to the same region. BorderLayout shows only the last one,
		// so only the last handler can be reached.
		final JButton cBut = new JButton("Cancel");
		getContentPane().add(cBut, BorderLayout.SOUTH);
		cBut.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Disabled first so that a second click cannot invoke the handler again.
				cBut.setEnabled(false);
				cancelHandler.cancel();
			}
		});
		// Needed because the button may be added after the window is already visible.
		getContentPane().validate();
		getContentPane().repaint();
	}

	private void init(String message, boolean setVisible, final Activity activity) {
		final JLabel l = new JLabel(message);
		// setUndecorated throws once the window is displayable, so this has to stay ahead of
		// setVisible below.
		setUndecorated(true);
		TitlePanel tp = new TitlePanel("Please wait...");
		JLabel iconLabel = new JLabel(BUSY_ICON);
		iconLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createLineBorder(ClcThemeColor.getThemeColor()));
		panel.add(tp, BorderLayout.NORTH);
		panel.add(iconLabel, BorderLayout.WEST);
		panel.add(l, BorderLayout.CENTER);
		l.setHorizontalAlignment(JLabel.CENTER);
		if (activity != null) {
			final JProgressBar progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			progressBar.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
			panel.add(progressBar, BorderLayout.SOUTH);
			// Polls the activity every 500 ms on the event thread. Only dispose stops it, so a
			// window that is merely hidden keeps polling.
			updateTimer = new Timer(500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The bar keeps its default range of 0 to 100. A progress fraction of 0.457 is
					// truncated to 45 and shown as "Saving... 45%" when there is no current
					// activity text.
					int progressPercent = (int)(activity.getProgress() * 100);
					String currentActivity = activity.getCurrentActivity();
					if (currentActivity != null) {
						progressBar.setString(currentActivity);
					} else {
						progressBar.setString("Saving... "+progressPercent+"%");
					}
					progressBar.setValue(progressPercent);
				}
			});
			updateTimer.start();
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		if (setVisible){
			setVisible(true);
		}
		// Painting synchronously draws the window now, even when the caller keeps the event thread
		// busy right after construction. showNow does exactly that by running its runnable on the
		// calling thread.
		iconLabel.paintImmediately(new Rectangle(iconLabel.getWidth(),iconLabel.getHeight()));
		tp.paintImmediately(new Rectangle(tp.getWidth(),tp.getHeight()));
		l.paintImmediately(new Rectangle(l.getWidth(),l.getHeight()));
		panel.paintImmediately(new Rectangle(panel.getWidth(), panel.getHeight()));
		this.paintAll(getGraphics());
	}

	/**
	 * Used only by showBusyMessageWithLabel. It always shows the window at once, has no progress
	 * timer and keeps the window decoration.
	 */
	private BusyWindow(String message, Window owner, JComponent customComp) {
		super(owner);
		final JLabel l = new JLabel(message);
		TitlePanel tp = new TitlePanel("Please wait...");
		JLabel iconLabel = new JLabel(BUSY_ICON);
		iconLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createLineBorder(ClcThemeColor.getThemeColor()));
		panel.add(tp, BorderLayout.NORTH);
		panel.add(iconLabel, BorderLayout.WEST);
		panel.add(l, BorderLayout.CENTER);
		if (customComp != null) {
			panel.add(customComp, BorderLayout.SOUTH);
		}
		l.setHorizontalAlignment(JLabel.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		setSize(220, 120);
		setLocationRelativeTo(owner);
		setVisible(true);
		iconLabel.paintImmediately(new Rectangle(iconLabel.getWidth(),iconLabel.getHeight()));
		tp.paintImmediately(new Rectangle(tp.getWidth(),tp.getHeight()));
		l.paintImmediately(new Rectangle(l.getWidth(),l.getHeight()));
		if (customComp != null) {
			customComp.paintImmediately(new Rectangle(customComp.getWidth(),customComp.getHeight()));
		}
		panel.paintImmediately(new Rectangle(panel.getWidth(), panel.getHeight()));
		this.paintAll(getGraphics());
	}

	@Override
	public void dispose() {
		if (updateTimer != null) {
			updateTimer.stop();
			updateTimer = null;
		}
		super.dispose();
	}



	/**
	 * Shows a BusyWindow with custom message, which is removed automatically when the Runnable has
	 * returned.
	 *
	 *
	 * @param message
	 *            Custom message
	 * @param owner
	 *            Owner of window
	 * @param runnable
	 *            Runnable to run
	 */
	public static void showBusyMessage(String message, Window owner, final Runnable runnable) {
		// Returns immediately. The runnable runs later on the event thread, and the window closes
		// when it returns or throws.
		BusyWindow win = new BusyWindow(message, owner);
		invoke(win, runnable, owner);
	}

	/**
	 * Repaint in event thread
	 *
	 * @param win
	 */
	public static void repaintInEventThread(final BusyWindow win) {
		if (SwingUtilities.isEventDispatchThread()) {
			win.repaint();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					win.repaint();
				}
			});
		}
	}

	/**
	 * Shows a busy window and executes runnable directly.
	 *
	 * @param owner
	 * @param message
	 * @param runnable
	 */
	public static void showNow(Window owner, final String message, final Runnable runnable) {
		// Runs the runnable on the calling thread. The window is closed and the owner asked for
		// focus even if the runnable throws.
		BusyWindow win = new BusyWindow(message, owner);
		try {
			runnable.run();
		} finally {
			win.setVisible(false);
			win.dispose();

			owner.requestFocus();
		}
	}

	/**
	 * Shows a Busy window
	 * @param owner
	 * @param message
	 * @param runnable
	 */
	public static void showLater(final Window owner, final String message, final Runnable runnable) {
        // Re-posts itself so that the window is always built on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showLater(owner, message, runnable);
                }
            });
        } else {
			final BusyWindow win = new BusyWindow(message, owner);
			win.repaint();

			// Queued behind the repaint so the window can be drawn before the runnable blocks the
			// event thread. The window closes even if the runnable throws.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} finally {
						win.setVisible(false);
						win.dispose();
					}
				}
			});
        }
	}

	/**
	 * Written and read only within one timer callback on the event thread, between the catch and
	 * the rethrow.
	 */
	private static RuntimeException ex;

	private static void invoke(final BusyWindow win, final Runnable runnable, final Component owner) {
		repaintInEventThread(win);
		// A one-shot 150 ms delay on the event thread lets the window be drawn before the runnable
		// occupies that thread. The window is closed and the owner refocused before any runtime
		// exception is rethrown, so a failure does not leave the window open.
		Timer timer = new Timer(150, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ex = null;
				try {
					runnable.run();
				} catch (RuntimeException e2) {
					ex = e2;
				}
				win.setVisible(false);
				win.dispose();
				if (owner != null) {
					owner.requestFocus();
				}
				if (ex != null) {
					throw ex;
				}
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Show a busy message with a custom JLabel attached that can be updated using a text updater ({@link TextObservable}).
	 * 
	 * @param message
	 * @param owner
	 * @param textUpdater
	 * @param runnable
	 */
	public static void showBusyMessageWithLabel(final String message, final Window owner, final TextObservable textUpdater, final Runnable runnable) {
		final JLabel label = new JLabel("Busy...");
		final BusyWindow win = new BusyWindow(message, owner, label);
		repaintInEventThread(win);

		final ClcObserver observer = new ClcObserver() {
			@Override
			public void update(final ClcObservable observable) {
				// Observers may be notified from any thread, so the label is changed on the event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						label.setText(" " + ((TextObservable) observable).getText());
						label.paintImmediately(new Rectangle(label.getWidth(),label.getHeight()));
					}
				});
			}
		};

		textUpdater.addObserver(observer);

		Timer timer = new Timer(150, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runnable.run();
				textUpdater.removeObserver(observer);
				win.setVisible(false);
				win.dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 *
	 * @param message
	 * @param owner
	 * @param delay
	 *            (milliseconds)
	 */
	public static void showMessage(final String message, final Window owner, int delay) {
		final BusyWindow win = new BusyWindow(message, owner);
		repaintInEventThread(win);
		// One-shot: the window closes after delay milliseconds, with nothing else to wait for.
		Timer timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				win.setVisible(false);
				win.dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Shows a Busy window but blocks all events from the UI until the Runnable has completed. Used to prevent users from manipulating the content while it is busy
	 * (e.g. refreshing views).
	 *
	 * @param message
	 * @param owner
	 *            owner component for placing Busy window
	 * @param runnable
	 *            Runnable to run
	 */
	public static void showEventBlockingBusyMessage(final String message, final Window owner, final Runnable runnable) {
		// Created hidden so that the modality can still be set. Application modality blocks input
		// to every window of the application while the worker runs.
		final BusyWindow win = new BusyWindow(message, owner, false);
		win.setModalityType(ModalityType.APPLICATION_MODAL);

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				runnable.run();
				return null;
			}
		};

		worker.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Property change events arrive on the event thread. DONE is also reached when the
				// runnable throws, so the window closes either way; the exception stays inside the
				// worker and is not rethrown here.
				if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
					win.setVisible(false);
					win.dispose();
				}
			}
		});
		// The worker must start before the modal setVisible below, because that call blocks until
		// the window is disposed. If the worker started afterwards, the runnable would only run
		// once the window had already closed.
		worker.execute();
		win.setVisible(true);
	}

	/**
	 * Create a BusyWindow without a title and instantly show it.
	 *
	 * @param message
	 * @param owner
	 * @return the shown window
	 */
	public static BusyWindow createBusyWindow(String message, Window owner) {
		// The window is already shown. The caller owns it and must dispose it.
		BusyWindow win = new BusyWindow(message, owner);
		return win;
	}
}
