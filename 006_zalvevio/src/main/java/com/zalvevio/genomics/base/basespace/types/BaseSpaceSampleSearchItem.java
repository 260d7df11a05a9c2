package com.zalvevio.genomics.base.basespace.types;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One item returned from searching BaseSpace for samples.
 */
public class BaseSpaceSampleSearchItem {

	/**
	 * These private fields have no setters. They bind because JsonDeserializer makes fields of any
	 * visibility detectable. Score stays 0.0 when absent.
	 */
	@JsonProperty("Score")
	private double score;

	@JsonProperty("Type")
	private String type;

	@JsonProperty("Sample")
	private BaseSpaceItem sample;

	/**
	 * Get the sample.
	 *
	 * @return Sample item
	 */
	public BaseSpaceItem getSample() {
		return sample;
	}

	/**
	 * Get the type.
	 *
	 * @return Type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the score.
	 *
	 * @return Score
	 */
	public double getScore() {
		return score;
	}

	@Override
	public String toString() {
		return "BaseSpaceSampleSearchItem [score=" + score + ", type=" + type + ", sample=" + sample + "]";
	}

}
