package com.zalvevio.api.base.framework.installables;

import com.zalvevio.client.thin.model.admin.VersionValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class describes the version of a plugin, a database or the app itself.
 *
 *
 */
public class Version implements
		Comparable<Version>,
		Serializable {

	private static final long serialVersionUID = 1497610630987069437L;
	private final int major;
	private final int minor;
	private final int rev;
	private String str = null;

	/**
	 * Every field is zero or more after this check, and the fields never change afterwards.
	 */
	public Version(int major, int minor, int rev) {
		if (major < 0 || minor < 0 || rev < 0) {
			throw new IllegalArgumentException("Negative version fields not allowed, received " + major + "." + minor + "." + rev);
		}
		this.major = major;
		this.minor = minor;
		this.rev = rev;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRev() {
		return rev;
	}

	public VersionValue getValueObject() {
		return new VersionValue(major, minor, rev);
	}

	/**
	 * The way we want a version to look to other users
	 */
	@Override
	public String toString() {
		// The text is built once and cached, which stays correct because the fields are final. A
		// zero revision is left out, so 3.1.0 shows as "3.1" and 3.1.2 as "3.1.2".
		if (str==null) {
			str = major + "." + minor;
			if (rev != 0) {
				str = str + "." + rev;
			}
		}
		return str;
	}

	/**
	 * The way we want a version to look in UrlStrings
	 */
	public String toStringForUrl() {
		// Always three fields, so 3.1.0 gives "3.1.0" here but "3.1" from toString.
		return major + "." + minor + "." + rev;
	}

	/**
	 * Returns 0 if this and compare are equal, a negative value if this is smaller than
	 * compare, and a positive value if this is greater than compare.
	 *
	 * @param compare The object to compare to.
	 * @return 0 if this and compare are equal, a negative value if this is smaller than
	 * compare, and a positive value if this is greater than compare.
	 */
	@Override
	public int compareTo(Version compare) {
		// Major, then minor, then revision decide the order, and the result is only ever -1, 0 or
		// 1. For example, 2.9.9 is smaller than 3.0.0.
		if (major < compare.getMajor()) {
			return -1;
		} else if (major > compare.getMajor()) {
			return 1;
		}
		if (minor < compare.getMinor()) {
			return -1;
		} else if (minor > compare.getMinor()) {
			return 1;
		}
		if (rev < compare.getRev()) {
			return -1;
		} else if (rev > compare.getRev()) {
			return 1;
		}

		return 0;
	}

	/**
	 * Returns true iff this is greater than compare, false otherwise.
	 *
	 * @param compare The object to compare to.
	 * @return Returns true iff this is greater than compare.
	 */
	public boolean greaterThan(Version compare) {

		if (compareTo(compare) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true iff this and object are equal, false otherwise.
	 *
	 * @param compare The object to compare to.
	 * @return Returns true iff this and object are equal, false otherwise.
	 */
	public boolean equals(Version compare) {

		if (compareTo(compare) == 0) {
			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object other) {
		// Only another Version can be equal, and equality means compareTo gives 0.
		if (other instanceof Version) {
			return this.equals((Version) other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as compareTo, so versions that compare equal get the same
		// hash code.
		return Objects.hash(major, minor, rev);
	}
}
