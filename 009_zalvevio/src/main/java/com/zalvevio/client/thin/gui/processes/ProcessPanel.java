/*
 * Shows server-side processes that callers have asked to watch, polling the process service every
 * 3000 ms while the watch map holds at least one ID. addJobWatch and removeJobWatch start the
 * timer on the first entry and cancel it when the map empties, and each tick asks for the
 * session's processes unless a request is still pending. The shared callback rebuilds the panel
 * from each reply: a watched job that is done is passed to its listener and dropped from the map,
 * and an unfinished one gets a creation-time label and a progress bar. A successful logout stops
 * polling and unregisters the logout listener.
 */
package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProcessPanel extends VerticalPanel {
	private Timer updateProgressTimer;
	protected AsyncCallback<UserProcesses> callBack;
	/**
	 * Poll period in milliseconds, passed to scheduleRepeating.
	 */
	private int INT_UPDATE_INTERVAL_MILI_SECONDS = 3000;
	/**
	 * Set before each service call and cleared in both callback branches, so timer ticks during a
	 * slow reply send no second request.
	 */
	protected boolean serverRequestInProgress;
	/**
	 * Maps process ID to listener. An entry stays until its job reports done or removeJobWatch is
	 * called, and the map's size drives starting and stopping the timer.
	 */
	private Map<String, ProcessListener> jobWatchList;
	/**
	 * No-op listener stored for watches added without one, so notifyListener finds a non-null
	 * value for every watched ID.
	 */
	private ProcessListener dummyListener;
	private static final String[] messages;
	private static final String emptyListText;

	static {
		// startShowJobs prints messages[0] and stopShowJobs prints messages[1].
		messages = new String[] { decodeMessage(""), decodeMessage("") };
		emptyListText = decodeEmptyListText("");
	}

	// Restores text stored XOR-scrambled with a repeating five-value key.
	private static String decodeMessage(String text) {
		char[] chars = text.toCharArray();
		// The key slot is i % 5, so index 7 uses slot 2. XOR with the same key again restores the
		// input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 117;
				break;
			case 1:
				key = 15;
				break;
			case 2:
				key = 100;
				break;
			case 3:
				key = 76;
				break;
			default:
				key = 102;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Same scheme as decodeMessage, with another repeating key.
	private static String decodeEmptyListText(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 115;
				break;
			case 1:
				key = 46;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 102;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ProcessPanel() {
		super();
		init();
	}

	private void init() {
		LoginManager.getManager().addListener(createLogoutLIstener());
		serverRequestInProgress = false;
		jobWatchList = new HashMap<String, ProcessListener>();
		this.updateProgressTimer = createTimer();
		callBack = createCallBack();
		dummyListener = createDummy();
	}
	
	private ProcessListener createDummy(){
		return new ProcessListener() {
			
			@Override
			public void processTerminated(ClcProcessReflection proc) {
			}
		};
	}

	private ILogoutListener createLogoutLIstener() {
		ILogoutListener logoutL = new ILogoutListener() {
			@Override
			public boolean logoutImminent(CLCClientSession session) {
				// Returning true means the panel never blocks a logout.
				return true;
			}

			@Override
			public void logoutSucceeded() {
				stopShowJobs();
				// The listener removes itself so that later logouts do not reach this panel.
				LoginManager.getManager().removeListener(this);
			}

			@Override
			public void logoutFailed(Throwable t) {

			}
		};
		return logoutL;
	}

	private AsyncCallback<UserProcesses> createCallBack() {
		AsyncCallback<UserProcesses> cb = new AsyncCallback<UserProcesses>() {
			@Override
			public void onFailure(Throwable caught) {
				clear();
				add(new Label(caught.getMessage()));
				serverRequestInProgress = false;
			}

			@Override
			public void onSuccess(UserProcesses jobList) {
				// Every reply rebuilds the panel from scratch. If jobs arrive but none of them is
				// watched, the panel ends up empty with no empty-list label.
				clear();
				ClcProcessReflection[] jobs = jobList.getUserProcesses();
				if (jobs.length > 0) {
					addJobs(jobs);
				} else {
					add(new Label(emptyListText));
				}
				serverRequestInProgress = false;
			}
		};
		return cb;
	}

	protected void addJobs(ClcProcessReflection[] jobs) {
		for (int i = 0; i < jobs.length; i++) {
			ClcProcessReflection job = jobs[i];
			// Jobs in the session that are not in the watch map are skipped.
			if (jobWatchList.containsKey(job.getProcessID())) {
				if (job.isDone()) {
					notifyListener(job);
					// Removing the last watch cancels the timer through stopShowJobs.
					removeJobWatch(job.getProcessID());
				} else {
					add(job);
				}
			}
		}
	}

	/**
	 * To be exposed for subclasses
	 */
	protected void add(ClcProcessReflection job) {
		VerticalPanel pvMain = new VerticalPanel();
		DateTimeFormat dateFormatter = DateTimeFormat.getShortDateTimeFormat();
		Label lblCreationTime = new Label(dateFormatter.format(new Date(job.getCreationTime())));
		pvMain.add(lblCreationTime);
		ManualProgressBar progressBar = new ManualProgressBar(job);
		pvMain.add(progressBar);
		this.add(pvMain);
	}

	private void notifyListener(ClcProcessReflection job) {
		jobWatchList.get(job.getProcessID()).processTerminated(job);
	}

	protected void getServerJobs() {
		if (!serverRequestInProgress && jobWatchList.size() > 0) {
			serverRequestInProgress = true;
			ServiceLocator.getProcessService().getSessionProcesses(LoginManager.getManager().getSessionID(),
					callBack);
		}
	}

	private Timer createTimer() {

		Timer timer = new Timer() {
			@Override
			public void run() {
				getServerJobs();
			}
		};
		return timer;
	}

	public void startShowJobs() {
		// Fetches right away, so the first view does not wait for the first timer tick.
		getServerJobs();
		updateProgressTimer.scheduleRepeating(INT_UPDATE_INTERVAL_MILI_SECONDS);
		System.out.println(messages[0]);
	}

	public void stopShowJobs() {
		updateProgressTimer.cancel();
		System.out.println(messages[1]);
	}

	/**
	 * Usual method starting to watch process with given process id
	 * @param processID
	 * @param processListener
	 */
	public void addJobWatch(String processID, ProcessListener processListener) {
		jobWatchList.put(processID, processListener);
		// Polling starts whenever the map holds exactly one entry after the put, as on the first
		// watch. Adding a second ID leaves the running timer alone.
		if (this.jobWatchList.size() == 1) {
			startShowJobs();
		}
	}
	/**
	 * Only to show process with no listeners.
	 * @param processID
	 */
	public void addJobWatch(String processID) {
		jobWatchList.put(processID, dummyListener);
		if (this.jobWatchList.size() == 1) {
			startShowJobs();
		}
	}

	public void removeJobWatch(String processID) {
		jobWatchList.remove(processID);
		// This check runs even when the removed ID was not being watched.
		if (this.jobWatchList.size() == 0) {
			stopShowJobs();
		}
	}
}
