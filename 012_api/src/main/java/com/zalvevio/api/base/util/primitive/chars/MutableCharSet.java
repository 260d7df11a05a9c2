/*
 * Makes the set writable by overriding each mutator to change the inherited LinkedHashSet
 * directly; the boolean results are those of java.util.Set.
 */
package com.zalvevio.api.base.util.primitive.chars;

import java.util.Collection;

final class MutableCharSet extends ImmutableCharSet {
	public MutableCharSet() {
	}
	public MutableCharSet(final char value) {
		super(value);
	}
	public MutableCharSet(final char... values) {
		super(values);
	}
	public MutableCharSet( final CharCollection c ) {
		super(c);
	}
	public MutableCharSet(final Collection<Character> c) {
		super(c);
	}
	@Override
	public boolean add(final char value) {
		return set.add(value);
	}
	@Override
	public boolean addAll(final CharCollection c) {
		// The argument is copied into a separate set first, so passing this set itself never
		// iterates the set being changed.
		return set.addAll(hashSetFrom(c));
	}
	@Override
	public boolean remove(final char value) {
		return set.remove(value);
	}
	@Override
	public boolean removeAll(final CharCollection c) {
		return set.removeAll(hashSetFrom(c));
	}
	@Override
	public boolean retainAll(final CharCollection c) {
		return set.retainAll(hashSetFrom(c));
	}
	@Override
	public void clear() {
		set.clear();
	}
}
