package com.zalvevio.api.genomics.base.immune.alignment.editor;

/** Implemented by classes who have an insertion threshold available. */
public interface InsertionThresholdSource
{
    /** Gets the current minimum insertion threshold in percentages. */
    double getInsertionThreshold();
}
