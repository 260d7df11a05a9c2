package com.zalvevio.api.base.output;

/**
 * A placeholder pattern for output names and what it stands for.
 *
 * @see OutputNamePatterns#getTooltip(String, java.util.List)
 */
public final class PatternAndDescription {

	private final String pattern;
	private final String description;

	private PatternAndDescription(String pattern, String description) {
		this.pattern = pattern;
		this.description = description;
	}

	public static PatternAndDescription of(String pattern, String description) {
		return new PatternAndDescription(pattern, description);
	}

	public String getPattern() {
		return pattern;
	}

	public String getDescription() {
		return description;
	}

}
