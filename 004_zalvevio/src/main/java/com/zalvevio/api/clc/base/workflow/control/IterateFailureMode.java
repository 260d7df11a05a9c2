/*
 * Enumerates the two policies for failures inside an iterating block of a workflow. Each constant
 * carries a short display name and a longer description, which it exposes through the Named and
 * Described interfaces.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.Arrays;
import java.util.Collection;

public enum IterateFailureMode implements Named, Described {

    FAIL_ON_ANY_FAILURE("Stop workflow on any error",
            "Stop the entire workflow for any error in the iterating block, even if only a single batch encountered an error"
    ),
    FAIL_ON_ALL_FAILURES("Continue workflow if possible",
            "Continue the workflow with the results of any successful batches in the iterating block, ignoring any batches that caused an error. The workflow will only be stopped if all batches encountered an error."
    );

    private final String name;

    private final String description;

    IterateFailureMode(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Continue-if-possible is the default, so the workflow stops only when every batch fails.
     */
    public static IterateFailureMode getDefault() {
        return FAIL_ON_ALL_FAILURES;
    }

    public static Collection<IterateFailureMode> getAll() {
        // Returns a fixed-size list over a fresh values() array, in declaration order.
        return Arrays.asList(IterateFailureMode.values());
    }
}
