/*
 * Lets a ReadListener be added together with the ReadBean fields it expects, or removed;
 * getSupportedFields reports the fields offered.
 */
package com.zalvevio.genomics.base.dataobserver.reads;

import java.util.Set;

public interface ReadObservable {
    
    Set<ReadBean.Field> getSupportedFields();
    
    void addReadListener(Set<ReadBean.Field> expectedFields, ReadListener listener);
    
    void removeReadListener(ReadListener listener);

}
