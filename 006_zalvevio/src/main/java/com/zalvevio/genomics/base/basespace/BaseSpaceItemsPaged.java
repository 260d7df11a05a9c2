package com.zalvevio.genomics.base.basespace;

import java.util.List;

/**
 * Class to hold paged list of returned elements from BaseSpace.
 *
 * @param <S> type of element returned.
 */
public final class BaseSpaceItemsPaged<S> {
    /**
     * The offset that was requested, not where the next page would start.
     */
    private final long offset;
    /**
     * As reported by the last page read. It is 0 when no page was read.
     */
    private final long totalCount;
    private final List<S> items;

    BaseSpaceItemsPaged(long offset, long totalCount, List<S> items) {
        this.offset = offset;
        this.totalCount = totalCount;
        // The list is kept as given, without a copy.
        this.items = items;
    }

    /**
     * @return Offset.
     */
    public long getOffset() {
        return offset;
    }

    /**
     * @return Total count (total number of elements).
     */
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * @return List of items.
     */
    public List<S> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "BaseSpaceItemsPaged [offset=" + offset + ", totalCount=" + totalCount + ", items=" + items + "]";
    }
}
