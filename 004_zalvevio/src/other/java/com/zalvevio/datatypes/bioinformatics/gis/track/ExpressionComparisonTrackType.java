/*
 * Single shared track type named "Expression Comparison" that points to the
 * ExpressionComparisonTrack interface and accepts every feature. It carries no state through
 * serialization: writeReplace emits an empty value object, and RESOLVABLE always resolves to
 * INSTANCE, so restoreState has nothing to read.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionComparisonTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class ExpressionComparisonTrackType extends AbstractTrackType<Feature> implements Replaceable{
	
	/**
	 * Private, so INSTANCE is the only object of this type created in the code.
	 */
	private ExpressionComparisonTrackType(){
		super("Expression Comparison");
	}
	
	public Class<ExpressionComparisonTrack> getTrackInterface() {
		return ExpressionComparisonTrack.class;
	}

	@Override
	public boolean typeChecks(Feature replaceableElement) {
		// Returns true for any argument, so no feature is ever rejected by this type.
		return true;
	}
	
	public static final ExpressionComparisonTrackType INSTANCE = new ExpressionComparisonTrackType();

	public static final Resolvable RESOLVABLE = new Resolvable(){

		@Override
		public Replaceable getReplaceable() {
			// Deserialization yields the shared INSTANCE rather than a new object.
			return INSTANCE;
		}

		@Override
		public Class<?> getValueObjectClass() {
			return ExpressionComparisonTrackTypeValue.class;
		}
	};
	
	@Override
	public void restoreState(Object valueObject) throws ObjectStreamException {
		
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new ExpressionComparisonTrackTypeValue();
	}
	
}
