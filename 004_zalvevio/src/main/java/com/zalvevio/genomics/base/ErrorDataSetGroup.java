package com.zalvevio.genomics.base;

import com.zalvevio.api.clc.referencedata.ReferenceDataSet;

import java.util.Collections;

/** An annotated data set group that contains only an exception- ie an error */
public class ErrorDataSetGroup extends AnnotatedDataSetGroup {
    /**
     * This may be null if a null exception was passed in. The group never holds any data sets.
     */
    private final Exception failure;

    public ErrorDataSetGroup(String caption, Exception exception) {
        super(caption, Collections.<ReferenceDataSet>emptySet());
        this.failure = exception;
    }

    public Exception getFailure() {
        return failure;
    }
}
