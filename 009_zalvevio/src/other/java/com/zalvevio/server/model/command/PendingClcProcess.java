/*
 * Stands in for a command execution request while it waits in the server process queue. Session,
 * servlet context, command reference and description are all read through the wrapped
 * CommandExecutionRequest, and the queue position is pushed in from outside through
 * setNumberInQueue. Either stop method clears the done field and asks the owning
 * ServerProcessQueueManager to drop this entry through removePendingProcess, after which
 * getStatusDescription switches from the queue-position text to the finished text.
 */
package com.zalvevio.server.model.command;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.command.CommandExecutionScope;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.HasExecutingServerDescription;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;

import javax.servlet.ServletContext;

public class PendingClcProcess extends ClcProcess implements UserContextProcess, HasExecutingServerDescription {

	private CommandExecutionScope executionScope;
	private int numberInQueue;
	private ServerProcessQueueManager queueManager;
	private boolean done;
	private String statusMessage;
	private CommandExecutionRequest executionRequest;
	private boolean nodeConfigured;

	/**
	 * Static and shared by every instance; the constructor and isDone branch on whether it is
	 * zero, and commandInitializationError raises it only while Resolver.counter is non-zero.
	 */
	static public int errorCount;

	// status texts, stored XOR-encoded
	private static final String[] STRINGS = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	/**
	 * XORs each character with one of five fixed keys picked by its index modulo 5, so the pattern
	 * repeats every five characters, then interns the result; applying it twice gives back the
	 * input.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 90;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public PendingClcProcess(ServerProcessQueueManager queueManager, ApplicationContext ctxt, CommandExecutionRequest executionRequest) {
		super(ctxt);
		int flag = errorCount;
		this.queueManager = queueManager;
		this.executionRequest = executionRequest;
		ServerCommandParameters parameters = executionRequest.getCommandReference().getCommandParameters();
		// The request's parameters serve as the scope only when errorCount was zero on entry and
		// they implement CommandExecutionScope; otherwise a fallback scope reporting NO_SCOPE is
		// built.
		if (flag == 0 && parameters instanceof CommandExecutionScope) {
			this.executionScope = (CommandExecutionScope) parameters;
		} else {
			if (flag != 0) {
				Resolver.counter++;
			}
			this.executionScope = new CommandExecutionScope() {
				@Override
				public ClusterExecutionScope getClusterExecutionScope() {
					return ClusterExecutionScope.NO_SCOPE;
				}

				@Override
				public String getDedicatedSlaveNodeId() {
					return "";
				}
			};
		}
		// done starts true, which isDone reads inverted while errorCount is zero, so a new entry
		// reports as still waiting.
		done = true;
		statusMessage = "";
		nodeConfigured = true;
	}

	public CLCServerApplicationSession getUserAppSession() {
		return executionRequest.getSession();
	}

	public ServletContext getServletContext() {
		return executionRequest.getServletContext();
	}

	public ServerCommandReference getCommandReference() {
		return executionRequest.getCommandReference();
	}

	public String getDescToolTip() {
		return executionRequest.getCommandReference().getName();
	}

	@Override
	public String getDescription() {
		return executionRequest.getCommandReference().getName();
	}

	@Override
	public int getProgress() {
		return -1;
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	public boolean isSuspendable() {
		return false;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void doStop() {
		statusMessage = "";
		removeFromQueue();
	}

	private void removeFromQueue() {
		done = false;
		queueManager.removePendingProcess(this);
	}

	public int getNumberInQueue() {
		return numberInQueue;
	}

	public void setNumberInQueue(int numberInQueue) {
		this.numberInQueue = numberInQueue;
	}

	@Override
	public String getStatusDescription() {
		if (isDone()) {
			return STRINGS[1] + statusMessage;
		} else {
			String name_link = "";
			if (!nodeConfigured)
				name_link = STRINGS[3];
			// For example, at position 3 with no configured node the text is STRINGS[2], then 3,
			// then STRINGS[4] with STRINGS[3] appended.
			return STRINGS[2] + numberInQueue + STRINGS[4] + name_link;
		}
	}

	@Override
	public void doResume(CLCServerApplicationSession appSession) {
	}

	@Override
	public void doStop(CLCServerApplicationSession appSession) {
		statusMessage = STRINGS[0] + appSession.getUsername();
		removeFromQueue();
	}

	@Override
	public void doSuspend(CLCServerApplicationSession appSession) {
	}

	@Override
	public boolean isDone() {
		// The & binds tighter than ?:, so the test is just errorCount != 0; with errorCount zero
		// the result is !done, so removeFromQueue and commandInitializationError, which set done
		// false, make this true.
		return (0 != errorCount) & (null == null) ? done : !done;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	public void commandInitializationError(String message) {
		statusMessage = STRINGS[0] + message;
		done = false;
		if (Resolver.counter != 0) {
			errorCount++;
		}
	}

	public CommandExecutionRequest getCommandExecutionRequest() {
		return executionRequest;
	}

	public CommandExecutionScope getCommandExecutionScope() {
		return executionScope;
	}

	public void setNodeConfiguredToRunThisProcessExists(boolean nodeConfigured) {
		this.nodeConfigured = nodeConfigured;
	}

	public boolean isNodeConfiguredToRunThisProcessExists() {
		return nodeConfigured;
	}

	@Override
	public String getExecutingServerDescription() {
		return isNodeConfiguredToRunThisProcessExists() ? "" : STRINGS[5];
	}

}
