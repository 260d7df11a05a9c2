/*
 * Holds the read count, average length and length standard deviation for one read of a run. Each
 * value may be null when its source attribute did not parse.
 */
package com.zalvevio.genomics.base.sra.search;

public class SraReadStatistics {

	private final Integer count;

	private final Double averageLength;

	private final Double lengthStdDeviation;

	public SraReadStatistics(Integer count, Double averageLength, Double lengthStdDeviation) {
		this.count = count;
		this.averageLength = averageLength;
		this.lengthStdDeviation = lengthStdDeviation;
	}

	public Integer getCount() {
		return count;
	}

	public Double getAverageLength() {
		return averageLength;
	}

	public Double getLengthStdDeviation() {
		return lengthStdDeviation;
	}

}
