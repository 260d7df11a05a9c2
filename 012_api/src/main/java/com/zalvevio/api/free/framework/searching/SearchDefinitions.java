/*
 * Collects the shared constants of the search framework: attribute identifiers, operator strings,
 * ready-made attributes and the single search type offered. The operator strings are what
 * SearchExpressionHelper compares comparator identifiers against, so changing one changes how
 * queries are written. The static attributes are built through SearchFactory, each on its own
 * freshly made domain. The list of search types is filled once in a static block and then frozen.
 * The nested classes are the validator functions that domains use to accept or reject a typed
 * value.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchDefinitions {

	/**
	 * Attribute marker for searching the "id terms" field.
	 */
	public static final String ATTR_ID_TERM = "idterm";

	/**
	 * The global ID attribute.
	 */
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_PATH = "path";
	/**
	 * Attribute identifier for the metadata row reference.
	 */
	public static final String ATTR_METADATA_ROWREF_ROLE = "metadatarowrefrole";
	public static final String ATTR_DOESNOTEXIST = "doesnotexist";
	public static final String OP_EQUALS = "=";
	public static final String OP_NOT_EQUALS = "!=";
	public static final String OP_GTE = ">=";
	public static final String OP_LTE = "<=";
	public static final String OP_CONTAINS = "like";
	/**
	 * Static initializers run in textual order, so these attributes exist before
	 * CLC_OBJECT_SEARCH_TYPE below refers to them.
	 */
	public static final SearchAttribute NAME_ATTRIBUTE = SearchFactory.createSearchAttribute(SearchDefinitions.getTextDomain(), "Name", ATTR_NAME);
	public static final SearchAttribute PATH_ATTRIBUTE = SearchFactory.createSearchAttribute(SearchDefinitions.getTextDomain(), "Path", ATTR_PATH);
	public static final SearchAttribute METADATA_ROW_ATTRIBUTE = SearchFactory.createSearchAttribute(SearchDefinitions.getExactStringDomain(), "Metadata Row Reference String", ATTR_METADATA_ROWREF_ROLE);
	/**
	 * An empty class array with only the name and path attributes offered.
	 */
	public static final SearchType CLC_OBJECT_SEARCH_TYPE = SearchFactory.createSearchType(new Class[]{}, new SearchAttribute[]{NAME_ATTRIBUTE, PATH_ATTRIBUTE}, "All Data");

	private static List<SearchType> searchTypes = new ArrayList<SearchType>();
	static {
		searchTypes.add(CLC_OBJECT_SEARCH_TYPE);
		// After the single add, the field is replaced by an unmodifiable view, so callers of
		// getSearchTypes get UnsupportedOperationException on add or remove.
		searchTypes = Collections.unmodifiableList(searchTypes);
	}
	
	public static List<SearchType> getSearchTypes() {
		return searchTypes;
	}

    /**
     * Simple validator class which accepts anything.
     */
    public final static class TextValidator implements SearchValueDomainValidatorFunction {
        private static final long serialVersionUID = -1564852787223039315L;
        public boolean validate(SearchValue value) {
            return true;
        }
    }
    
    /**
     * Validator class which validates the value is an integer.
     */
    public final static class IntegerValidator implements SearchValueDomainValidatorFunction {
        private static final long serialVersionUID = -7957557863141844561L;
        public boolean validate(SearchValue value) {
            try {
                // Accepts whatever Integer.parseInt accepts, such as -42 or +7. The values 3.5, an
                // empty string, 2147483648 (beyond int range) and a null value all throw
                // NumberFormatException and so are rejected.
                Integer.parseInt(value.getValue());
            } catch(NumberFormatException nfe) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Validator class which delegates to a custom attribute; rejects everything if none is set.
     */
    public final static class CustomAttributeValidator implements SearchValueDomainValidatorFunction {
        private static final long serialVersionUID = -151503415045934099L;
        private CustomAttribute customAttribute;
        public void setCustomAttribute(CustomAttribute customAttribute) {
            this.customAttribute = customAttribute;
        }
        public boolean validate(SearchValue value) {
            if(customAttribute != null) {
                // Only the raw string of the search value is handed to the custom attribute.
                return customAttribute.validate(value.getValue());
            } else {
                return false;
            }
        }
    }
    
    /**
     * Offers only the equals comparator. Each call builds a new domain with no input guide.
     */
    public static SearchValueDomain getExactStringDomain() {
        return SearchFactory.createSearchValueDomain(new TextValidator(),
            new SearchValueComparator[]  { 
                 SearchFactory.createSearchValueComparator("is equal to",  OP_EQUALS)
                 },
         "Text", null);

	}
    
	/**
	 * The "contains word(s)" comparator carries OP_EQUALS and its negation carries OP_NOT_EQUALS,
	 * so SearchExpressionHelper writes them as a quoted phrase and a NOT clause. Only "contains"
	 * maps to the wildcard operator.
	 */
	public static SearchValueDomain getTextDomain() {
		return SearchFactory.createSearchValueDomain(new TextValidator(),
                    new SearchValueComparator[]  { 
                         SearchFactory.createSearchValueComparator("contains word(s)",  OP_EQUALS), 
                         SearchFactory.createSearchValueComparator("does not contains word(s)",   OP_NOT_EQUALS),
                         SearchFactory.createSearchValueComparator("contains",   OP_CONTAINS),
                         },
                 "Text", null);
	}
}
