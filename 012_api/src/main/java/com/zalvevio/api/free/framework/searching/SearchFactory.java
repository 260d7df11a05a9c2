/*
 * Creates every object of the search model through static methods, so callers work with the
 * interfaces while the implementing classes stay package-private. Each method passes its arguments
 * straight to a matching constructor and returns a new instance. createDefaultDescriptor gives a
 * starting condition: contains on the name attribute with an empty value.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;

public final class SearchFactory {

	/**
	 * Private, so the class cannot be instantiated.
	 */
	private SearchFactory() {
	}

    /**
     * Creates a SearchDescriptor
     */	
	public static SearchDescriptor createSearchDescriptor(
			SearchAttribute attribute, SearchValueComparator comparator,
			SearchValue value) {
		return new SearchDescriptorImpl(attribute, comparator, value);
	}
	
    /**
     * Creates a SearchAttribute
     */	
	public static SearchAttribute createSearchAttribute(SearchValueDomain domain, String description, String identifier) {
		return new SearchAttributeImpl(domain, description, identifier);
	}
    /**
     * Creates a SearchAttribute
     */  
    public static SearchAttribute createSearchAttribute(CustomAttribute customAttribute) {
        return new SearchAttributeImpl(customAttribute);
    }	
    
    /**
     * Creates a SearchValueDomain with a guide
     */	
	public static SearchValueDomain createSearchValueDomain(SearchValueDomainValidatorFunction valFunction, SearchValueComparator[] comparators, String description, SearchGuide guide) {
		return new SearchValueDomainImpl(valFunction, comparators, description, guide);
	}

    /**
     * Creates a SearchValueDomain
     */	
    public static SearchValueDomain createSearchValueDomain(CustomAttribute customAttribute) {
        return new SearchValueDomainImpl(customAttribute);
    }

    
    /**
     * Creates a SearchValue
     */	
	public static SearchValue createSearchValue(String value, String description) {
		return new SearchValueImpl(value, description);
	}

    /**
     * Creates a SearchValueComparator
     */	
	public static SearchValueComparator createSearchValueComparator(String description, String identifier) {
		return new SearchValueComparatorImpl(description, identifier);
	}

    /**
     * Creates a SearchType
     */
    public static SearchType createSearchType(Class<?>[] types, SearchAttribute[] availableAttributes, String description) {
        return new SearchTypeImpl(types, availableAttributes, description);
    }
    
    public static SearchDescriptor createDefaultDescriptor() {
        
        // The value is empty, so SearchExpressionHelper skips this descriptor until text is filled
        // in. Each call creates a new comparator.
        return new SearchDescriptorImpl(SearchDefinitions.NAME_ATTRIBUTE, SearchFactory.createSearchValueComparator("Contains", SearchDefinitions.OP_CONTAINS), new SearchValueImpl("", ""));
    }

}
