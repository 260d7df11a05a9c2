package com.zalvevio.api.free.util;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Utility methods related to memory handling
 * 
 */
public final class MemoryUtil
{

	private static final Logger LOGGER = ClcLogger
			.getLogger(ClcLogger.Core, "MemoryUtil");

	private static final Runtime RUNTIME = Runtime.getRuntime();

	private MemoryUtil()
	{
	}


	/**
	 * Runs the garbage collector afresh.
	 * @throws Exception If an issue related to the collector arises
	 */
	public static void runGC() throws Exception
	{
		// Four full rounds, each collecting until used memory stops dropping.
		for (int i = 0; i < 4; i++)
		{
			doRunGC();
		}
	}

	/**
	 * Runs the garbage collector afresh and sleeps for a moment afterwards
	 * @throws Exception If an issue related to the collector arises
	 */
	public static void runHeavyMetalGC() throws Exception
	{
		runGC();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// fine
		}
	}

	private static void doRunGC() throws Exception
	{
		// last starts at Long.MAX_VALUE so the first pass always runs; looping stops once usage no
		// longer falls or after 500 passes.
		long next = usedMemory();
		long last = Long.MAX_VALUE;
		int counter = 0;
		while (next < last && counter < 500)
		{
			RUNTIME.runFinalization();
			RUNTIME.gc();
			Thread.yield();
			last = next;
			next = usedMemory();
			counter++;
		}
	}

	/**
	 * Gets the used memory
	 * @return The amount of used memory, in bytes 
	 */
	public static long usedMemory()
	{
		return RUNTIME.totalMemory() - RUNTIME.freeMemory();
	}

	/**
	 * Creates a handler for memory situations
	 * @param workbenchManager The current workbench manager
	 * @param memoryInfo Text to be included in the out-of-memory message
	 * @return A new handler. Null if this fails.
	 */
	public static MemoryHandler createMemoryHandler(
			final WorkbenchManager workbenchManager, final String memoryInfo)
	{
		Callable<MemoryHandler> c = new Callable<MemoryHandler>()
		{
			@Override
			public MemoryHandler call() throws Exception
			{
				return new MemoryHandler(workbenchManager, memoryInfo);
			}
		};

		MemoryHandler handler = null;

		try
		{
			// Built on the event thread because it creates a Swing dialog; failures are only
			// logged, so callers must handle a null handler.
			handler = (MemoryHandler) Edt.executeAndWait(c);
		}
		catch (Exception ex)
		{
			LOGGER.error("Could not create memory handler", ex);
		}

		return handler;
	}


	/**
	 * The memory handler itself
	 * 
	 */
	public static final class MemoryHandler implements Cleanupable
	{

		private ClcDialog memerror;

		private MemoryHandler(WorkbenchManager workbenchManager,
				String memoryInfo)
		{
			memerror = new ClcDialog(workbenchManager.getCurrentMainFrame(),
					"Exit Workbench", null, null);
			memerror.setComponent(new JLabel(
					"<html><b>Out of memory.</b> <BR>The application has run out of memory.<BR>"
							+ memoryInfo
							+ ".<BR> Please contact support@vendor.example for guidance.<BR> At this point the workbench has to exit."));
			memerror.setSize(400, 300);
			memerror.setTitle("Not enough memory");
			memerror.setLocationRelativeTo(workbenchManager
					.getCurrentMainFrame());
			memerror.setModal(true);
			memerror.setIcon(IconLoader.loadIcon("messages/alert_or_warning_1_48_n_p.png"));
		}

		/**
		 * Cleans up this handler
		 */
		@Override
		public void cleanup()
		{
			memerror.dispose();
		}

		/**
		 * Runs a runnable, handling any out-of-memory issues that arises
		 * @param r The runnable to run
		 * @return True iff an out-of-memory issue occurred
		 */
		public boolean handle(Runnable r)
		{
			boolean ret;
			try
			{
				// r runs on the calling thread; throwables other than OutOfMemoryError propagate
				// without cleanup.
				r.run();
				ret = false;
				// Clears the current thread's interrupt flag after a normal run.
				Thread.interrupted();
				cleanup();
			}
			catch (OutOfMemoryError ex)
			{
				showErrorAndExit();
				ret = true;
			}
			return ret;
		}

		/**
		 * Shows an error and exits Workbench
		 */
		private void showErrorAndExit()
		{
			try
			{
				// A collection failure is only logged, so the dialog is still shown.
				runGC();
			}
			catch (Exception ex)
			{
				LOGGER.error("Problem handling out-of-memory nicely", ex);
			}
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// The dialog is modal, so disposal and exit happen only after the user closes
					// it.
					memerror.setVisible(true);
					cleanup();
					WorkbenchManager.getSharedInstance().exitWorkbench(true);
				}
			});
		}

		/**
		 * Runs a runnable at a later point in time, handling any out-of-memory
		 * issues that arises
		 * @param r The runnable to run
		 */
		public void handleLater(final Runnable r)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						r.run();
					}
					catch (OutOfMemoryError ex)
					{
						showErrorAndExit();
					}
					finally
					{
						// Runs whether or not r threw, including after an out-of-memory error.
						cleanup();
					}
				}
			});
		}
	}

}
