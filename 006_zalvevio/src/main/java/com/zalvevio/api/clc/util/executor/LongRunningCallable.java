/*
 * A unit of work that returns a value, given an activity to report through.
 */
package com.zalvevio.api.clc.util.executor;

import com.zalvevio.api.base.process.Activity;

public interface LongRunningCallable<T> {
    T run(Activity activity);
}
