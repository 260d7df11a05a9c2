/*
 * Holds the fields shared by every concrete signature: region, type, p-value and read count. It
 * builds a Feature from them in a fixed order and defines value equality and hashing over them.
 * Subclasses in this package add their own fields. They supply extra feature notes through
 * addFeatureNotes and an extra size estimate through estimatedSize, and both hooks are called from
 * the final or shared methods here.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.SignatureTableColumns;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public  abstract class  AbstractSignatureImpl  implements Signature {


	private static final long serialVersionUID = -2180721151369590098L;
	/**
	 * These four fields are set once in the constructor and feed equals, hashCode, asFeature and
	 * the size estimate.
	 */
	protected final Region region;
	protected final StructuralVariantFeatureTypes type;

	protected final double pValue;
	protected final int reads;


	/**
	 * Package-private, so only classes in this package can extend this class.
	 */
	AbstractSignatureImpl(Region region,
			StructuralVariantFeatureTypes type, double pValue, int reads) {
		this.region = region;
		this.type = type;

		this.pValue = pValue;
		this.reads = reads;
	}

	
	@Override
	public final Feature asFeature(SignatureFinderInterpreter.AnalysisType t) {
		Feature f = new Feature(type.getName(), region, type.getName());
		SignatureTableColumns.P_VALUE.addNote(pValue, f, t);
		SignatureTableColumns.LENGTH.addNote(region.getSize(), f, t);
		this.addFeatureNotes(f, t);
		return f;
	}



	@Override
	public final Region getRegion() {
		return region;
	}

	@Override
	public double getPValue() {
		return pValue;
	}

	@Override
	public int getReads() {
		return reads;
	}

	@Override
	public StructuralVariantFeatureTypes getType() {
		return type;

	}

	/**
	 * Called last from asFeature with the Feature that already holds the p-value and length notes.
	 */
	protected abstract void addFeatureNotes(Feature feature, SignatureFinderInterpreter.AnalysisType t);



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(pValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// A null region or type contributes 0, which matches the null handling in equals.
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + reads;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so two different subclasses never compare equal, even
		// when these base fields match.
		if (getClass() != obj.getClass())
			return false;
		Signature other = (Signature) obj;
		if (Double.doubleToLongBits(pValue) != Double.doubleToLongBits(other.getPValue()))
			return false;
		if (region == null) {
			if (other.getRegion() != null)
				return false;
		} else if (!region.equals(other.getRegion()))
			return false;
		if (type != other.getType())
			return false;
		if (reads != other.getReads())
			return false;
		return true;
	}


	/**
	 * The subclass's own share of the byte estimate, added on top of the base fields.
	 */
	protected abstract int estimatedSize();
	@Override
	public int getEstimatedSizeInBytes() {
		// Sums the region's own estimate, two ints, one reference, two doubles and the subclass
		// part.
		return region.getEstimatedSizeInBytes() + SizeUnit.INTS.toBytes(2)
				+ SizeUnit.REFERENCES.toBytes(1) + SizeUnit.DOUBLES.toBytes(2) + estimatedSize();
	}


	@Override
	public String toString() {
		return "SignatureRaw [reads=" + reads + ", getType()=" + getType()
				+ ", getRegion()=" + getRegion() + "]";
	}

}
