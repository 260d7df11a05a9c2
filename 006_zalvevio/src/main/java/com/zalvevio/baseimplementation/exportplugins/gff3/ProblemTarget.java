package com.zalvevio.baseimplementation.exportplugins.gff3;

/**
 * A target for logging problems.
 */
public interface ProblemTarget {
	/**
	 * Log a problem.
	 */
	void log(final ProblemType type, final String problem);
}
