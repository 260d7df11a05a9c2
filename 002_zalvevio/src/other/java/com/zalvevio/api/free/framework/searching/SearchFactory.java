package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;

/**
 * Factory class for creating searching-entities.
 * 
 */
public final class SearchFactory {
    private static final String containsName;

    private SearchFactory() {
    }

    // Decodes the encoded comparator name; at least one character is expected
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int step = i % 5;
            if (step == 0) chars[i] ^= 104;
            else if (step == 1) chars[i] ^= 104;
            else if (step == 2) chars[i] ^= 118;
            else if (step == 3) chars[i] ^= 121;
            else chars[i] ^= 66;

            i++;
        } while (i < chars.length);
        containsName = new String(chars).intern();
    }

    public static SearchDescriptor createSearchDescriptor(SearchAttribute attr, SearchValueComparator comp,
                                                          SearchValue sval) {
        return new SearchDescriptorImpl(attr, comp, sval);
    }

    public static SearchAttribute createSearchAttribute(SearchValueDomain valueDomain, String defaultValue, String name) {
        return new SearchAttributeImpl(valueDomain, defaultValue, name);
    }

    /**
     * Creates an attribute which adheres to the specifications in the
     * corresponding {@link CustomAttribute}.
     *
     * @param customAttribute the custom attribute
     * @return the search attribute
     */
    public static SearchAttribute createSearchAttribute(CustomAttribute customAttribute) {
        return new SearchAttributeImpl(customAttribute);
    }

    public static SearchValueDomain createSearchValueDomain(SearchValueDomainValidatorFunction validator, SearchValueComparator[] comparators, String defaultValue, SearchGuide guide) {
        return new SearchValueDomainImpl(validator, comparators, defaultValue, guide);
    }

    /**
     * Creates a domain which adheres to the specifications in the
     * corresponding {@link CustomAttribute}.
     *
     * @param customAttribute the custom attribute
     * @return the search value domain
     */
    public static SearchValueDomain createSearchValueDomain(CustomAttribute customAttribute) {
        return new SearchValueDomainImpl(customAttribute);
    }

    public static SearchValue createSearchValue(String value, String displayValue) {
        return new SearchValueImpl(value, displayValue);
    }

    public static SearchValueComparator createSearchValueComparator(String description, String operator) {
        return new SearchValueComparatorImpl(description, operator);
    }

    public static SearchType createSearchType(Class<?>[] objectTypes, SearchAttribute[] availableAttributes, String description) {
        return new SearchTypeImpl(objectTypes, availableAttributes, description);
    }

    /**
     * Creates a descriptor that searches the contents attribute with the
     * "contains" comparator and an empty value.
     *
     * @return the search descriptor
     */
    public static SearchDescriptor createDefaultDescriptor() {
        return new SearchDescriptorImpl(SearchDefinitions.contentsAttribute, SearchFactory.createSearchValueComparator(containsName, SearchDefinitions.OP_CONTAINS), new SearchValueImpl("", ""));
    }
}
