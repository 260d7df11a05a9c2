package com.zalvevio.api.base.license;

/**
 * Status exception for a license operation. Carries a failure reason and an optional core message
 * describing the problem.
 */
public class LicenseOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * coreMessage may be null, but reason must not be, because getExtendedMessage calls
	 * reason.name().
	 */
	public LicenseOperationException(String message, String coreMessage, LicenseFailureReason reason) {
		super(message);
		this.reason = reason;
		this.coreMessage = coreMessage;
	}



	private final LicenseFailureReason reason;
	private String coreMessage;


	public final LicenseFailureReason getReason() {
		return reason;
	}

	public final String getCoreMessage() {
		return coreMessage;
	}



	private String getCauseMessage() {
		return getCause() == null ? null : getCause().getMessage();
	}

	/**
	 * Example: reason X with core message "m" and cause message "c" gives "Reason: X\nm\nc". Null
	 * parts are left out along with their line breaks. No constructor takes a cause, so one exists
	 * only if set through initCause.
	 */
	public String getExtendedMessage() {
		return "Reason: " + reason.name() + (getCoreMessage() == null ? "" : "\n" + getCoreMessage()) + (getCauseMessage() == null ? "" : "\n" + getCauseMessage());
	}

}
