/*
 * Callback that a MultiPlexTagStructureKey runs on its parsed tag structure; each error text sent
 * to errorHandler becomes an inconsistent-parameter report.
 */
package com.zalvevio.api.clc.algo.parameter.keys.multiplexing;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;

/** validator for key */
public interface MultiPlexTagStructureKeyValidator {
	void validate(MultiPlexingTagListModel s, Target<String> errorHandler, ApplicationContext context);
}
