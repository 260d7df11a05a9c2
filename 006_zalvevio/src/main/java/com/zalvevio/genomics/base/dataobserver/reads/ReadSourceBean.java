/*
 * Pairs a sequence source object with its read group and is the value handed to
 * ReadListener.startSource. The constructor is private, so instances come only from getBean. Both
 * references are stored and returned exactly as given, with no copying or null checks.
 */
package com.zalvevio.genomics.base.dataobserver.reads;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

public final class ReadSourceBean {
    
    public static ReadSourceBean getBean(BasicSequenceAccessible sourceObject, ReadGroup readgroup) {
        return new ReadSourceBean(sourceObject, readgroup);
    }

    private ReadSourceBean(BasicSequenceAccessible sourceObject, ReadGroup readGroup) {
        this.sourceObject = sourceObject;
        this.readGroup = readGroup;
    }

    public BasicSequenceAccessible getSourceObject() {
        return sourceObject;
    }

    public ReadGroup getReadGroup() {
        return readGroup;
    }
    
    private final BasicSequenceAccessible sourceObject;
    private final ReadGroup readGroup;
    

}
