package com.zalvevio.api.base.util.primitive.bools;

/**
 * Class used for {@link BooleanList#subList(int, int)} that supports
 * modifications in the underlying list, by forwarding adds, removes and gets.
 */
final class SubBooleanList extends AbstractBooleanList implements BooleanList {

    /**
     * A view sharing the parent's storage. Writes and structural changes go through to the parent.
     */
    private final AbstractBooleanList inner;
    private final int start;
    private int size;

    public SubBooleanList(AbstractBooleanList inner, int start, int end) {
        this.inner = inner;
        this.start = start;
        // No check here: the caller must ensure 0 <= start <= end <= parent size.
        size = end-start; // should already be checked that start <= end
    }

    protected void removeRange(int start, int size) {
        inner.removeRange(this.start+start, size);
        // The size is tracked locally, so changes made directly on the parent are not reflected in
        // this view.
        this.size -= size;
    }

    protected void addRange(int start, int size) {
        inner.addRange(this.start+start, size);
        this.size += size;
    }

    protected boolean fastGet(int index) {
        // Indices are shifted by the view's start offset.
        return inner.fastGet(start+index);
    }

    protected void fastSet(int index, boolean value) {
        inner.fastSet(start+index, value);
    }

    public int size() {
        return size;
    }
}
