/*
 * Operations an interval cache needs for a data type: join two result parts, cut a part down to a
 * range, fetch a range directly through a handler on a given executor, and report the interval
 * that a request returns.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;

import java.util.concurrent.Executor;

public interface IntervalCacheSupport<D> {

    ResultPart<D> join(ResultPart<D> part1, ResultPart<D> part2);

    ResultPart<D> slice(ResultPart<D> part, int start, int end);

    void getDataDirectly(int start, int end, Activity activity, TrackSessionDataHandler<D> dataHandler, Executor handlerExecutor);

    DoubleInt getReturnedInterval(int start, int end);
}
