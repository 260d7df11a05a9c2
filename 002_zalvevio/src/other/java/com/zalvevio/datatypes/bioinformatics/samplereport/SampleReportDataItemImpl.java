package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportDataItemValue;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the SampleReportDataItem interface
 *
 */
public final class SampleReportDataItemImpl implements SampleReportDataItem, Replaceable {

    /**
     * The Sample id
     */
    private final String sampleId;

    /**
     * Metadata for the item
     */
    private final Map<String, String> metadata;

    /**
     * The data
     */
    private final SampleReportTypedData typedData;

    /**
     * Creates a new SampleReportDataItemImpl
     *
     * @param sampleId The sample id
     * @param metadata The metadata
     * @param typedData The data
     */
    public SampleReportDataItemImpl(String sampleId, Map<String, String> metadata, SampleReportTypedData typedData) {
        // Null sampleId, metadata or typedData are rejected here, but the value constructor skips
        // this check.
        Null.check(sampleId, metadata, typedData);
        this.sampleId = sampleId;
        // The caller's map is copied, so later changes to it do not reach this item.
        this.metadata = copyMetadata(metadata);
        this.typedData = typedData;
    }

    /**
     * Private auxiliary constructor which restores an item from its value representation.
     *
     * @param value The value holding the item's data
     */
    private SampleReportDataItemImpl(SampleReportDataItemValue value) {
        this.typedData = (SampleReportTypedData) value.typedData;
        this.sampleId = value.sampleId;
        // The value's map is used without copying or null checks.
        this.metadata = value.metadata;
    }

    @Override
    final public String getSampleId() {
        return this.sampleId;
    }

    @Override
    final public Map<String, String> getMetadata() {
        // Returns the internal map, so changes made through it change this item. ParagraphImpl's
        // grouping reads this map.
        return this.metadata;
    }

    @Override
    final public boolean sameContentsAs(SampleReportDataItem other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        SampleReportDataItemImpl x = (SampleReportDataItemImpl) other;
        if (!sampleId.equals(x.sampleId)) {
            return false;
        }
        if (!metadata.equals(x.metadata)) {
            return false;
        }
        // Typed data compares with equals, so whether two items match depends on that class's
        // equality.
        if (!typedData.equals(x.typedData)) {
            return false;
        }
        return true;
    }

    @Override
    public SampleReportTypedData getTypedData() {
        return typedData;
    }

    /**
     * Creates a defensive copy of the input map
     *
     * @param metadata The metadata to copy
     * @return a copy of the input map
     */
    private Map<String, String> copyMetadata(Map<String, String> metadata) {
        return new HashMap<String, String>(metadata);
    }


    /**
     * An implementation of the classic 'write replace' mechanism to transform
     * instances of this class into value objects.
     *
     * @return a SampleReportDataItemValue representing the content of this object
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        SampleReportDataItemValue result = new SampleReportDataItemValue();
        result.sampleId = this.sampleId;
        result.typedData = this.typedData;
        // The metadata map is shared with the value, not copied.
        result.metadata = this.metadata;
        return result;
    }

    /**
     * Not supported; always throws an UnsupportedOperationException.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Only the report type id of the typed data is printed. The null guards cover items
        // restored through the value constructor.
        return String.format("[sampleId=%s, typedData=%s, metadata=%s]", sampleId, typedData == null ? null : typedData.getReportType() == null ? null : typedData.getReportType().getId(), metadata);
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportDataItemValue>(SampleReportDataItemImpl.class, SampleReportDataItemValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportDataItemValue value) {
            // Restores through the private constructor, so the metadata map from the value is kept
            // without copying.
            return new SampleReportDataItemImpl(value);
        }
    };

}
