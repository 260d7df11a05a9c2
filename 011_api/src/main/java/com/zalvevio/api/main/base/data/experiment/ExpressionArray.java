package com.zalvevio.api.main.base.data.experiment;

/**
 * <p>The interface that abstracts an Expression Array sample.</p>
 */
public interface ExpressionArray extends ExperimentalSample {
}
