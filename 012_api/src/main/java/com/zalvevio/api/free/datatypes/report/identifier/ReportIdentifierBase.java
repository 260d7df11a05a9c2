package com.zalvevio.api.free.datatypes.report.identifier;

import java.io.Serializable;

/**
 * SCOPE = Free
 * <p>
 * A ReportIdentifierBase is an immutable object that only contains a string
 * reference. It is used as the identifier assigned to all identifiable report
 * nodes and elements.
 * 
 * 
 */
public abstract class ReportIdentifierBase implements Serializable {

	private static final long serialVersionUID = 4920993183273319720L;

	private final String string;

	protected ReportIdentifierBase(String string) {
		// Rejecting null lets hashCode, equals and toString use the string without checks.
		if (string == null) {
			throw new IllegalArgumentException(
					"The identifier cannot be null");
		}
		this.string = string;
	}

	public String getAsString() {
		return string;
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ReportIdentifierBase) {
			// An exact class match keeps subclasses with equal strings apart and keeps equals
			// symmetric.
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			ReportIdentifierBase that = (ReportIdentifierBase) obj;
			return this.string.equals(that.string);
		}
		return false;
	}

	@Override
	public String toString() {
		return string;
	}
}
