/*
 * Callback that adds each returned value to the collection given at construction, gathering bulk
 * results of one type.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

import java.util.Collection;

public class AddToCollection <R> extends OnValue<R> {
    Collection<? super R> collection;

    public AddToCollection(Collection<? super R> collection) {
        this.collection = collection;
    }

    @Override
    public void value(R returnValue) {
        collection.add(returnValue);
    }
}
