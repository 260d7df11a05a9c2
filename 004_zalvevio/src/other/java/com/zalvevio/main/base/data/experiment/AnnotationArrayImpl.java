/*
 * Concrete annotation array with a fixed class key and type name, whose storage and copying are
 * left to AbstractAnnotationArray. It always serializes to the newer value format and can restore
 * from either the older or the newer one.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AnnotationArrayImplValue;
import com.zalvevio.plugins.microarray.object.value.AnnotationArrayImplValue2;

import java.io.ObjectStreamException;

final class AnnotationArrayImpl extends AbstractAnnotationArray implements Replaceable, LazyReferenceUser, AnnotationArray {

	AnnotationArrayImpl(int length) {
		super(length);
	}

	@Override
	public String getClassKey() {
		return "GeneChipExpressionAnnotationArray";
	}
	
	@Override
	public String getTypeName() {
		return "Expression Analysis Annotations";
	}

	/**
	 * The clone gets the same row count, then the base class copies its fields into it.
	 */
	protected ClcObject createObjectInner() {
		AnnotationArrayImpl result = new AnnotationArrayImpl(getRowCount());
		super.copyFieldsAbstractAnnotationArray(result);
		return result;
	}
	
	// Serialization
	AnnotationArrayImpl() {
	}
	
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		AnnotationArrayImplValue2 v;
		// The older value's fields are copied one by one into a fresh newer value, so one base
		// restore path serves both formats; any newer field that is not listed here keeps whatever
		// a new AnnotationArrayImplValue2 holds.
		if (value instanceof AnnotationArrayImplValue) {
			AnnotationArrayImplValue v1 = (AnnotationArrayImplValue)value;
			v = new AnnotationArrayImplValue2();
			v.annotation = v1.annotation;
			v.columnsId = v1.columnsId;
			v.columnsUniqueId = v1.columnsUniqueId;
			v.creationVersion = v1.creationVersion;
			v.description = v1.description;
			v.history = v1.history;
			v.id = v1.id;
			v.name = v1.name;
			v.rowCount = v1.rowCount;
		} else {
			v = (AnnotationArrayImplValue2)value;
		}
		super.restoreStateAbstractAnnotationArray(v);
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		AnnotationArrayImplValue2 result = new AnnotationArrayImplValue2();
		super.writeReplaceAbstractAnnotationArray(result);
		return result;
	}
}
