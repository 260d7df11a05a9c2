/*
 * Holds the fields every signature shares (region, feature type, p-value and read count) and turns
 * a signature into a Feature for output. asFeature writes the common p-value and length notes and
 * then calls the subclass hook addFeatureNotes. getEstimatedSizeInBytes likewise adds the
 * subclass's estimatedSize to the estimate for the shared fields. Equality and hashing cover all
 * four fields.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.SignatureTableColumns;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

public abstract class AbstractSignatureImpl implements Signature {

    private static final long serialVersionUID = -2180721151369590098L;
    protected final Region region;
    protected final StructuralVariantFeatureTypes type;
    protected final double pValue;
    protected final int reads;

    /**
     * Package-private, so only classes in this package can extend this class; the fields are
     * stored as given, with no null checks.
     */
    AbstractSignatureImpl(Region region, StructuralVariantFeatureTypes type, double pValue, int reads) {
        this.region = region;
        this.type = type;
        this.pValue = pValue;
        this.reads = reads;
    }

    /**
     * See {@link Signature#asFeature(SignatureFinderInterpreter.AnalysisType)}.
     */
    @Override
    public final Feature asFeature(SignatureFinderInterpreter.AnalysisType analysisType) {
        // The type's name serves as both the feature's name and its type string, and the length
        // note uses the region's size.
        Feature f = new Feature(type.getName(), region, type.getName());
        SignatureTableColumns.P_VALUE.addNote(pValue, f, analysisType);
        SignatureTableColumns.LENGTH.addNote(region.getSize(), f, analysisType);
        // Runs last, so the subclass notes come after the p-value and length notes.
        addFeatureNotes(f, analysisType);
        return f;
    }
    /**
     * Adds the notes specific to this type of signature to the feature.
     */
    protected abstract void addFeatureNotes(Feature signatureFeat, SignatureFinderInterpreter.AnalysisType analysisType);
    /**
     * See {@link Signature#getRegion()}.
     */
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

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(pValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        // An exact class match is required, so a raw signature and an unaligned-end signature with
        // identical shared fields are not equal. The other object's fields are read through the
        // Signature accessors.
        if (getClass() != obj.getClass())
            return false;
        Signature other = (Signature) obj;
        // pValue is compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ, which
        // matches how hashCode treats it.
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
     * See {@link Signature#getEstimatedSizeInBytes()}.
     */
    @Override
    public int getEstimatedSizeInBytes() {
        // The shared part of the estimate is the region's own estimate plus fixed allowances for
        // primitives and a reference; the subclass part comes from estimatedSize.
        return region.getEstimatedSizeInBytes() + SizeEstimateable.SizeUnit.INTS.toBytes(2)
                + SizeEstimateable.SizeUnit.REFERENCES.toBytes(1) + SizeEstimateable.SizeUnit.DOUBLES.toBytes(2)
                + estimatedSize();
    }

    @Override
    public String toString() {
        return "SignatureRaw [reads=" + reads + ", getType()=" + getType() + ", getRegion()=" + getRegion() + "]";
    }
    /**
     * Create an estimated size, no more than a few bytes is expected.
     */
    protected abstract int estimatedSize();
}
