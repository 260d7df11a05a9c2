/*
 * Presents the range [start, end) of another AbstractByteList as a list of its own, adding start
 * to every index before delegating reads, writes and range changes to the inner list. Its own size
 * is adjusted by each add or remove made through it, so the view keeps covering what it inserted.
 */
package com.zalvevio.api.base.util.primitive.bytes;

final class SubByteList extends AbstractByteList implements ByteList {
	private final AbstractByteList inner;
	private final int start;
	private int size;

	public SubByteList(AbstractByteList inner, int start, int end) {
		this.inner = inner;
		this.start = start;
		this.size = end - start;
	}

	@Override
	protected void removeRange(int start, int size) {
		this.inner.removeRange(this.start + start, size);
		this.size -= size;
	}

	@Override
	protected void addRange(int start, int size) {
		this.inner.addRange(this.start + start, size);
		this.size += size;
	}

	@Override
	protected byte fastGet(int index) {
		return this.inner.fastGet(this.start + index);
	}

	@Override
	protected void fastSet(int index, byte value) {
		this.inner.fastSet(this.start + index, value);
	}

	@Override
	public int size() {
		return this.size;
	}
}
