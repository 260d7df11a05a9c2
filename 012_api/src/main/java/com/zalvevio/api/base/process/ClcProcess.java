package com.zalvevio.api.base.process;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Date;

import javax.swing.Icon;

/**
 * A single entry in the ClcProcess-list. This is supposed to represent
 * a single (structured) action.
 *
 * The class has all the GUI stuff here to make it simple for new processes.
 * However, it means that we need a ref to the ApplicationContext to start and
 * stop the process. But that's a bit different. A process needs a reference to
 * the ApplicationContext anyway to be able to assess the surrounding processes.
 *
 */
public abstract class ClcProcess extends Thread implements Cleanupable, Comparable<ClcProcess> {

	/**
	 * Volatile because the flags are set from other threads, such as the UI, while run executes.
	 */
	private volatile boolean isDone    = false;
	private volatile boolean isSuspended = false;

	public static final int NOPROGRESS=-1;
	private final ApplicationContext applicationContext;
	/**
	 * Remains 0 until setStartTime is called.
	 */
	private long    startTimeStamp=0;

	// Set by setTerminationReason
	private TerminationReason terminationReason;
	private String terminationMessage;

	/**
	 * Constructs a {@link ClcProcess} represented by the given thread.
	 *
	 * @param applicationContext
	 *            the {@link ApplicationContext} of the process. The context
	 *            is used to provide access to the {@link com.zalvevio.api.base.process.ProcessManager} and
	 *            {@link com.zalvevio.api.base.progress.ProgressDialog}.
	 */
	public ClcProcess(ApplicationContext applicationContext) {
		this(applicationContext, "ClcProcess");
	}

	/**
	 * Constructs a {@link ClcProcess} represented by the given thread.
	 *
	 * @param applicationContext
	 *            the {@link ApplicationContext} of the process. The context
	 *            is used to provide access to the {@link com.zalvevio.api.base.process.ProcessManager} and
	 *            {@link com.zalvevio.api.base.progress.ProgressDialog}.
	 *
	 * @param threadName
	 *            the name of the {@link ClcProcess}. If several processes are
	 *            run at the same time, descriptive names should be
	 *            provided, to make recognition easier in debugging situations.
	 */
	public ClcProcess(ApplicationContext applicationContext, String threadName) {
		super(threadName);
		this.applicationContext = applicationContext;
		// getThreadPriority gives 2, below Thread.NORM_PRIORITY (5), so processes yield to the UI
		// and other threads.
		setPriority(getThreadPriority());
	}


	public final void setStartTime(long time) {
		startTimeStamp=time;
	}

	public final long getStartTime() {
		return startTimeStamp;
	}

	/**
	 * Sorts newest first: a process started at 200 compares as -1 against one started at 100.
	 */
	public int compareTo(ClcProcess other) {
		if(other.getStartTime()<getStartTime()) {
			return -1;
		} else if(other.getStartTime()>getStartTime()) {
			return 1;
		} else { //We break the tie using the identity hash codes
			// Identity hash codes order distinct processes with equal start times so they do not
			// compare as equal.
			if (equals(other)) {
				return 0;
			} else return Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
		}
	}

	/**
	 * Get a description of the current process' state.
	 * This is the usual way for a caller to get a display string representing
	 * a running process.
	 * @return A description of the current state of this process
	 */
	public String getFullDescription() {
		// Description and status are each cut to 40 characters for list display.
		String text=StringTools.truncate(getDescription(),40);
		String statusDescription=getStatusDescription();

        if(!Null.isEmpty(statusDescription))
            text+=" ("+StringTools.truncate(statusDescription,40)+")";

		return text;
	}


	/**
	 * Gets a non-truncated description of the process.
	 */
	public String getFullDescriptionNonTruncated() {
		String text=getDescription();
		// Precedence: termination message, then termination reason, then the live status.
		if(terminationMessage!=null) {
			text+=" ("+terminationMessage+")";
		} else if (terminationReason!=null) {
        	text+=" ("+terminationReason+")";
        } else {
	        String statusDescription=getStatusDescription();
	        if(!Null.isEmpty(statusDescription))
	           text+=" ("+statusDescription+")";
		}
		return text;
	}

	/**
	 * Sets this process to a stopped state, interrupts it and notifies the
	 * process manager. Does nothing if the process is already done.
	 */
	public void doStop() {
		// The guard makes repeated calls do nothing, so nowIamDone runs at most once; after
		// doAbort it never runs.
		if(!isDone) {
			isDone=true;

			// Interrupting wakes the run thread from sleep, wait or blocking I/O so it can notice
			// the stop.
			interrupt();
	        applicationContext.getProcessManager().fireCurrentStateChanged(this);
	        nowIamDone();
		}
	}

	/**
	 * Only sets the flag and notifies listeners; the run code must check isSuspended to actually
	 * pause.
	 */
	public void doSuspend() {
		isSuspended = true;
		applicationContext.getProcessManager().fireCurrentStateChanged(this);
	}

	/**
	 * Unlike doStop there is no guard and nowIamDone is not called.
	 */
	public void doAbort() {
		isDone = true;
		interrupt();
		applicationContext.getProcessManager().fireCurrentStateChanged(this);
	}

	public void doResume() {
		isSuspended = false;
		applicationContext.getProcessManager().fireCurrentStateChanged(this);
	}

	/**
	 * Get the current progress, a number between [0;100].
	 */
	public abstract int getProgress();


	/**
	 * This gives a brief description of the process.
	 * This text is used in the context-menu under the "Processes" tab,
	 * and also in the Cancelation-dialogs (possibly several) that pop up
	 * if a user tries to exit the program while processes are running.
	 * @return A short description of the process
	 */
	public abstract String getDescription();

	/**
	 * This the tool tip for the desc column.
	 * @return the tool tip, or possibly the description. Must not return null.
	 */
	public abstract String getDescToolTip();


	/**
	 * A tooltip will appear, if the user pauses in the process-table.
	 */
	public String getDescriptionTooltip() {
		// HTML tooltip; the start time appears as a Date built from the stored millisecond value.
		return "<html>&nbsp;"+getFullDescriptionNonTruncated()+"&nbsp;<BR>&nbsp;Start time: "+new Date(getStartTime()) + "&nbsp;</html>";
	}

	public boolean isDone() {
		return isDone;
	}

	public boolean isSuspended() {
		return isSuspended;
	}

	public String toString() {
		return getDescription();
	}

	/**
	 * Whether or not this instance can be stopped.
	 */
	public abstract boolean isStoppable();

	public abstract boolean isSuspendable();


	/**
	 * Called by {@link #doStop()} after the process has been interrupted.
	 */
	protected void nowIamDone() {}

	/**
	 * Static because the constructor calls it before subclass fields are initialized.
	 */
	public static int getThreadPriority() {
		return 2;
	}

	/**
	 * Get the icon for this process.
	 */
	public Icon getIcon() {
		return this.icon;
	}

	/**
	 * Set the icon for this process
	 * @param icon
	 */
	public void setIcon(Icon icon) {
		this.icon=icon;
	}

	/**
	 * Controls whether or not to give a warning when a shutdown of CLC Main Workbench
	 * is requested. Default is <code>true</code>.
	 * @return <code>true</code>, if a warning should be given.
	 */
	public boolean giveShutDownWarning() {
		return true;
	}

	/**
	 * Provide a short description of this processes current status, or <code>null</code>
	 * if it does not make much sense to provide such.
	 */
	public String getStatusDescription() {
		return null;
	}

	@Override
	public synchronized void start() {
		super.start();

	}

	/**
	 * A blank 16x16 icon, so renderers get a non-null icon until setIcon is called.
	 */
	private Icon icon = new Icon() {
		public int getIconHeight() {return 16;}
		public int getIconWidth() {return 16;}
		public void paintIcon(Component c, Graphics g, int x, int y) {}
	};

	/**
	 * Creates a TerminatedProcess. By default, we return a TerminatedProcess (unless this is an
	 * OutputReference, in which case we return TerminatedOutputProcess).
	 * Overriding processes may return other TerminatedProcess instances as fit.
	 * @param manager
	 */
	public TerminatedProcess createTerminatedProcess(ApplicationContext manager) {
		// Processes that are OutputReferences keep their output reference in the terminated entry.
		if(this instanceof OutputReference) {
			return new TerminatedOutputProcess(this, (OutputReference)this, manager);
		} else {
			return new TerminatedProcess(this, manager);
		}
	}

	/**
	 * An instance of this enum provides the reason - or the class of
	 * reasons - why a process terminated.
	 */
	public enum TerminationReason {
		/**
		 * Normal termination.
		 */
		FINISHED_NORMALLY ("Done"),

		/**
		 * Termination was actively cancelled by the user.
		 */
		CANCELLED ("Cancelled"),

		/**
		 * Termination was caused by an error.
		 */
		ERROR_OCCURRED ("Errors occurred: see log");

		/**
		 * Display text shown by toString and therefore in descriptions.
		 */
		private String name;

		/**
		 * Creates an instance with the specified string representation.
		 */
		private TerminationReason(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * If the process terminates before {@link #run()} completes,
	 * instances may use this method to set a {@link TerminationReason}.
	 * The reason is then used by {@link #getFullDescriptionNonTruncated()}.
	 */
	public final void setTerminationReason(TerminationReason reason) {
		// A null reason also clears the message.
		setTerminationReason(reason, reason==null ? null : reason.toString());
	}

	/**
	 * If the process terminates before {@link #run()} completes,
	 * instances should use this method to set a {@link TerminationReason}
	 * and an associated message, both used by {@link #getFullDescriptionNonTruncated()}.
	 */
	public final void setTerminationReason(TerminationReason reason, String message) {
		// Plain fields with no synchronization; set them before other threads read the
		// description.
		terminationReason = reason;
		terminationMessage = message;
	}

	/**
	 * Retrieves the finished reason. If {@link #run()} has not
	 * found it necessary to terminate before completion normally,
	 * a reason is only available if an instance has called
	 * {@link #setTerminationReason(TerminationReason)}.
	 */
	public final TerminationReason getTerminatedReason() {
		return terminationReason;
	}

	/**
	 * Retrieves an explanation to the finished reason. See {@link #getTerminatedReason()}.
	 */
	public final String getTerminationMessage() {
		return terminationMessage;
	}
}
