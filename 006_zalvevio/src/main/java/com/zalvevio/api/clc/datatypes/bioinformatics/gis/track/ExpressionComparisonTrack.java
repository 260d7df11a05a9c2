/*
 * Declares a feature track that reports which of three kinds of expression it compares, each kind
 * having a display name and an integer code.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

public interface ExpressionComparisonTrack extends FeatureTrack {

	public ExpressionType getExpressionType();
	
	public enum ExpressionType implements Named{
		
		GENE(0,"Gene"),
		TRANSCRIPT(1,"Transcript"),
		OTHER(2,"Other");
		
		
		
		private final String name;
		private final int value;
		
		private ExpressionType(int value,String name){
			
			this.value = value;
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
		
		/**
		 * Finds the constant by a linear search over the codes; an unknown code such as 5 yields
		 * OTHER rather than null.
		 */
		public static ExpressionType convert(int value) {
			for (ExpressionType v : values()) {
				if (v.getValue() == value)
					return v;
			}
			return OTHER;
		}

		public int getValue() {
			return value;
		}
		
	}
}
