/*
 * Tests an execution environment, giving a result together with its explanation.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.misc.ExplainedBoolean;

public interface AlgoExecutionEnvironmentCheck {
   ExplainedBoolean check(AlgoExecutionEnvironment environment);
}
