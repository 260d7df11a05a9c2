/*
 * Wraps a typed table model as a report table and hands equality and hashing to that model. For
 * storage, writeReplace puts the model in a SampleReportTableValue. REPLACER casts it back to a
 * TypedClcTableModel and builds a new wrapper through the same constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.SampleReportTable;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class SampleReportTableImpl implements SampleReportTable, Replaceable
{
	private TypedClcTableModel clcTableModel;

	public SampleReportTableImpl(TypedClcTableModel typedClcTableModel)
	{
		// The model is required, so clcTableModel is non-null in any instance built here.
		Null.check(typedClcTableModel);
		this.clcTableModel = typedClcTableModel;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clcTableModel == null) ? 0 : clcTableModel.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class before comparing the wrapped models.
		if (getClass() != obj.getClass())
			return false;
		SampleReportTableImpl other = (SampleReportTableImpl) obj;
		if (clcTableModel == null)
		{
			if (other.clcTableModel != null)
				return false;
		}
		else
		if (!clcTableModel.equals(other.clcTableModel))
			return false;
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		// The model reference is the only state written.
		SampleReportTableValue value = new SampleReportTableValue();
		value.clcTableModel = this.clcTableModel;
		return value;
	}

	@Override
	public void restoreState(Object data) throws ObjectStreamException
	{
		// Instances are built anew by REPLACER rather than restored in place.
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTableValue>(SampleReportTableImpl.class, SampleReportTableValue.class)
	{

		@Override
		public Replaceable getReplacementFor(SampleReportTableValue value)
		{
			// A stored value holding anything other than a TypedClcTableModel fails this cast, and
			// a null one fails the constructor's check.
			return new SampleReportTableImpl((TypedClcTableModel) value.clcTableModel);
		}

	};

	@Override
	public TypedClcTableModel getTableModel()
	{
		return this.clcTableModel;
	}

}
