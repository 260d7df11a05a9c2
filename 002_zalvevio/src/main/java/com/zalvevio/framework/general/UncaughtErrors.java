package com.zalvevio.framework.general;

/**
 * Static handler of uncaught exceptions.
 * <p/><p>
 * On the event dispatch thread it shows an error dialog to the end user,
 * which gives the opportunity to submit a bug report; elsewhere the exception is logged.
 * </p>
 */
public final class UncaughtErrors {
	private UncaughtErrors() {}

	public static void installHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new WorkbenchExceptionHandler());
	}

	/**
	 * Keeps the handler from stacking error dialogs. It is read and written only on the event
	 * dispatch thread.
	 */
	static boolean dialogShowing = false;
}
