/*
 * Keeps a search type, an ordered list of descriptors and the ID of the container to search in;
 * SearchExpressionHelper reads the descriptors to build a query. Only the container's ID is held,
 * never the container itself. For serialization writeReplace puts the type, the list object and
 * the ID into a SearchExpressionValue, and restoreState takes them back.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.data.search.SearchExpressionValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

class SearchExpressionImpl implements SearchExpression {
    private SearchType searchableType;
    private List<SearchDescriptor> descriptors = new ArrayList<SearchDescriptor>();
    private String containerID;
    private static final long serialVersionUID = -3380897944936598763L;
    
    public SearchExpressionImpl(SearchType searchableType, PersistenceContainer container) {
        this.searchableType = searchableType;
        // With a null container the ID stays null.
        if(container != null) {
            this.containerID = container.getId();
        }
    }    
    
    
    public String getContainerID() {
        return this.containerID;
    }
    
    /**
     * 
     * @return The searchable type
     */    
    public SearchType searchableType() {
        return searchableType;
    }

    /**
     * 
     * @return All Descriptors currently stored in this SearchExpression
     */    
    public SearchDescriptor[] getSearchDescriptors() {
        // A new array comes back on every call, so changing it does not change the expression. An
        // empty expression gives an empty array.
        return descriptors.toArray(new SearchDescriptor[] {});
    }





    public void addDescriptor(SearchDescriptor descriptor) {
        // Appends at the end; duplicates and null are kept as given.
        this.descriptors.add(descriptor);
    }

	/**
	 * Replaces this object with a value-only SearchExpressionValue when serializing.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchExpressionValue val = new com.zalvevio.data.search.SearchExpressionValue();
		val.searchableType = this.searchableType;
		// The list object is shared, not copied.
		val.descriptors = this.descriptors;
		val.containerID = this.containerID;
		return val;
	}

	/**
	 * Restores the state of this object from a deserialized SearchExpressionValue.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		com.zalvevio.data.search.SearchExpressionValue val = (com.zalvevio.data.search.SearchExpressionValue)value;
		this.searchableType = (SearchType)val.searchableType;
		// The descriptors are not cast element by element, unlike the arrays in the other
		// restoreState methods.
		this.descriptors = val.descriptors;
		this.containerID = val.containerID;
	}


}
