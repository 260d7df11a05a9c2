/*
 * Immutable holder for one read's description: its label, read type, count and two length
 * statistics, all set once in the constructor and read through getters. The constructor accepts
 * null for any field; only the caption needs a non-null read type.
 */
package com.zalvevio.genomics.base.sra.search;

public class SraAvailableReadStructure{

	private final String read;
	private final SraReadType readType;
	private final Integer count;
	private final Double averageLength;
	private final Double lengthStdDeviation;

	public SraAvailableReadStructure(final String read,final SraReadType readType,final Integer count,
			                         final Double averageLength,final Double lengthStdDeviation){
		this.read = read;
		this.readType = readType;
		this.count = count;
		this.averageLength = averageLength;
		this.lengthStdDeviation = lengthStdDeviation;
	}

	public String getRead(){
		return read;
	}

	public SraReadType getReadType(){
		return readType;
	}

	public Integer getCount(){
		return count;
	}

	public Double getAverageLength(){
		return averageLength;
	}

	public Double getLengthStdDeviation(){
		return lengthStdDeviation;
	}

	/**
	 * Joins the read with the read type's short name in parentheses; toString returns this same
	 * text.
	 */
	public String getCaption(){
		return read + "(" + readType.getShortName()+")";
	}

	@Override
	public String toString(){
		return getCaption();
	}
}
