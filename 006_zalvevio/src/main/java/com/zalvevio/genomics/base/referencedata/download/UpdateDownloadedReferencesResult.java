/*
 * Immutable outcome of updating downloaded references: SUCCESS carries a new-item count, while
 * STALE and CANCELLED carry none. Instances come only from the three static factories.
 */
package com.zalvevio.genomics.base.referencedata.download;

public class UpdateDownloadedReferencesResult {

    public static enum Type {
        SUCCESS,
        STALE,
        CANCELLED
    }

    private final Type type;
    /**
     * Boxed so that null can mark the outcomes that have no count.
     */
    private final Integer newItemCount;

    private UpdateDownloadedReferencesResult(Type type, Integer newItemCount) {
        this.type = type;
        this.newItemCount = newItemCount;
    }
    private UpdateDownloadedReferencesResult(Type type) {
        this(type, null);
    }

    public Type getType() {
        return type;
    }
    public int getNewItemCount() {
        // For example, stale().getNewItemCount() throws UnsupportedOperationException naming
        // STALE, while updated(3).getNewItemCount() returns 3.
        if (newItemCount == null) {
            throw new UnsupportedOperationException("Cannot get new count when the outcome was " + type);
        }
        return newItemCount;
    }

    public static UpdateDownloadedReferencesResult updated(int newItemCount) {
        return new UpdateDownloadedReferencesResult(Type.SUCCESS, newItemCount);
    }
    public static UpdateDownloadedReferencesResult cancelled() {
        return new UpdateDownloadedReferencesResult(Type.CANCELLED);
    }
    public static UpdateDownloadedReferencesResult stale() {
        return new UpdateDownloadedReferencesResult(Type.STALE);
    }
}
