/*
 * Presents the range [start, end) of another AbstractCharList as a list, shifting every index by
 * start before calling the inner list's hooks. The view keeps its own size and adjusts it whenever
 * it adds or removes through itself.
 */
package com.zalvevio.api.base.util.primitive.chars;

final class SubCharList extends AbstractCharList implements CharList {
	private final AbstractCharList inner;
	private final int start;

	private int size;
	public SubCharList( final AbstractCharList inner, final int start, final int end ) {
		this.inner = inner;
		this.start = start;
		this.size  = end-start;
	}
	@Override
	protected void removeRange(final int start, final int size) {
		inner.removeRange(this.start + start, size);
		this.size -= size;
	}
	@Override
	protected void addRange(final int start, final int size) {
		inner.addRange(this.start + start, size);
		this.size += size;
	}
	@Override
	protected char fastGet(final int index) {
		return inner.fastGet(start + index);
	}
	@Override
	protected void fastSet(final int index, final char value) {
		inner.fastSet(start + index, value);
	}

	@Override
	public int size() {
		return size;
	}
}
