package com.zalvevio.api.clientserver.session.facade;

import java.util.List;

/**
 * An algorithm option, named as on the command line, with the values that replace the option's
 * present values when a server algorithm is run.
 */
public class AlgoOverridingParameter {
	private final String option;
	private final List<String> values;

	public AlgoOverridingParameter(String option, List<String> values) {
		this.option = option;
		this.values = values;
	}

	public String getOption() {
		return option;
	}

	public List<String> getValues() {
		return values;
	}
}
