/*
 * A microarray sample that adds no state of its own to AbstractExperimentalSample and reports that
 * a missing feature does not mean the feature is not expressed. It reads either of two stored
 * value types and always writes the newer ExpressionArrayImplValue2.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.ExpressionArrayImplValue;
import com.zalvevio.plugins.microarray.object.value.ExpressionArrayImplValue2;

import java.io.ObjectStreamException;

import javax.swing.Icon;

final class ExpressionArrayImpl extends AbstractExperimentalSample implements
		ExpressionArray, Replaceable, LazyReferenceUser {
	ExpressionArrayImpl(int rowCount) {
		super(rowCount);
	}

	@Override
	protected AbstractExperimentalSample createEmptyClone() {
		// The clone starts with zero rows.
		return new ExpressionArrayImpl(0);
	}

	@Override
	public boolean missingFeatureMeansNotExpressed() {
		return false;
	}

	@Override
	public String getClassKey() {
		return "ExpressionArrayImpl";
	}

	@Override
	public String getTypeName() {
		return "Microarray sample";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/array_16_n_p.png");
	}

	//
	// I/O
	//

	@SuppressWarnings("unused")
	ExpressionArrayImpl() {
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// Each branch passes the state to the base-class restore overload for its own value type,
		// so both stored formats can be read.
		if (state instanceof ExpressionArrayImplValue) {
			ExpressionArrayImplValue stateOld = (ExpressionArrayImplValue) state;
			super.restoreStateAbstractExperimentalSample(stateOld);
		} else {
			final ExpressionArrayImplValue2 stateNew = (ExpressionArrayImplValue2) state;
			super.restoreStateAbstractExperimentalSample(stateNew);
		}
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Writing always uses the second value type, whichever type was read.
		final ExpressionArrayImplValue2 value = new ExpressionArrayImplValue2();
		super.writeReplaceAbstractExperimentalSample(value);
		return value;
	}

}
