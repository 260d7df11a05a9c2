package com.zalvevio.api.base.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception that can be thrown by algorithms.
 * <p>Holds a list of messages describing the cause of the exception.
 */
public class AlgoException extends Exception {

	private static final long serialVersionUID = 4601916617202910724L;

	private List<String> messages;

	public AlgoException() {
		super();
		// Never null: the no-argument constructor starts with an empty list.
		messages = Collections.emptyList();
	}

	public AlgoException(String message) {
		super(message);
		messages = Collections.singletonList(message);
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
		messages = Collections.singletonList(message);
	}

	public AlgoException(Throwable cause) {
		super(cause);
		// cause must be non-null. A cause without a message yields an empty list.
		if (cause.getMessage() != null) {
			messages = Collections.singletonList(cause.getMessage());
		} else {
			messages = Collections.<String>emptyList();
		}
	}

	/** Creates a new exception with the given list of messages.
	 * @param messages the messages (joined with ", " to form the exception message)
	 */
	public AlgoException(List<String> messages) {
		// For example, ["a", "b"] gives the exception message "a, b". The list is copied, so later
		// changes to the caller's list do not show.
		super(StringUtils.join(messages, ", "));
		this.messages = Collections.unmodifiableList(new ArrayList<String>(messages));
	}

	/**
	 * @return a list of messages describing the cause of this exception.
	 */
	public List<String> getMessages() {
		return messages;
	}

	/** Sets the messages, overwriting the previous messages.
	 * @param messages the messages
	 */
	public void setMessages(List<String> messages) {
		// Only getMessages changes; the text from getMessage stays as it was at construction.
		this.messages = Collections.unmodifiableList(new ArrayList<String>(messages));
	}
}
