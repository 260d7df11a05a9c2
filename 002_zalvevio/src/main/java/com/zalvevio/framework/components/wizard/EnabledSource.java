/*
 * Supplies a widget's enabled flag by asking the owning group appender's key checker, on every
 * read, whether one key is enabled for a fixed input selection.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.process.NullActivity;

class EnabledSource implements Source<Boolean> {

	// Fields //

	final Key key;
	final AlgoInputSelection input;
	final GroupAppender outer;

	// Constructor //

	EnabledSource(final GroupAppender outer, final Key key, final AlgoInputSelection input) {
		this.outer = outer;
		this.key = key;
		this.input = input;
	}

	// Methods //

	@Override
	public Boolean get() {
		try {
			return outer.checker.isEnabled(key, input, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			return true;
		}
	}
}
