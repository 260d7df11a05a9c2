/*
 * Accepts files only by the .chp extension, with no content sniffing.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;

public class ChpFileFilter extends ClcFileFilter {
	public ChpFileFilter() {
		super(new String[] { "chp"  }, "Expression array data: Affymetrix .CHP file  (.chp)");
	}
}
