/*
 * Types the string-valued parameter keys that ReportOrderKeyBuilder creates.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface ReportOrderKey extends Key<String> {}
