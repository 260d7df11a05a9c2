/*
 * A Storage that holds a string: joining concatenates, and ordering, equality and hashing all
 * follow the wrapped string.
 */
package com.zalvevio.base.algo.alignment.emodel.rate;

public class StringStorage implements Storage {
	private String string;

	public StringStorage(String string) {
		this.string = string;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.base.algo.alignment.emodel.rate.Storage#join(com.zalvevio.base.algo.alignment.emodel.rate.Storage)
	 */
	public Storage join(Storage string) {
		// This appends the other storage's toString, which for a StringStorage is its text; "ab"
		// joined with "c" gives "abc".
		return new StringStorage(this.string + string);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Storage o) {
		// Both operands must be StringStorage instances, because the cast requires it.
		StringStorage ss = (StringStorage) o;
		return string.compareTo(ss.string);
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		StringStorage ss = (StringStorage) o;
		return string.equals(ss.string);
	}

	@Override
	public String toString() {
		return string;
	}
}
