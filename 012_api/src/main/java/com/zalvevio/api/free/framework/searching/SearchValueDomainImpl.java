/*
 * Describes the kind of value an attribute takes: a validator function, the allowed comparators, a
 * description, an optional input guide and, for custom attributes, the attribute itself. validates
 * hands each value to the validator. Serialization writes only the validator's class; restoreState
 * creates a new instance through its no-argument constructor and gives a custom-attribute
 * validator its attribute back. The guide is transient and writeReplace does not copy it, so a
 * restored domain has no input guide.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.search.SearchValueDomainValue;

import java.io.ObjectStreamException;

import org.slf4j.Logger;

class SearchValueDomainImpl implements SearchValueDomain {
	private static final Logger LOGGER = ClcLogger
	.getLogger(ClcLogger.Algo, SearchValueDomainImpl.class );
    private SearchValueDomainValidatorFunction valFunction;
    private SearchValueComparator[] comparators;
    private String description;
    private transient SearchGuide guide = null;
    private static final long serialVersionUID = 3724031116358149104L;
    private CustomAttribute customAttribute = null;
    
    public SearchValueDomainImpl(SearchValueDomainValidatorFunction f, SearchValueComparator[] comparators, String description, SearchGuide inputGuide) {
    	this.valFunction = f; this.comparators = comparators; this.description = description; this.guide = inputGuide;
    }

    public SearchValueDomainImpl(CustomAttribute customAttribute) {
        // The validator is created first and then given the attribute. The domain takes the text
        // domain's comparators and the attribute's description.
        this.valFunction = new SearchDefinitions.CustomAttributeValidator();
        ((SearchDefinitions.CustomAttributeValidator)valFunction).setCustomAttribute(customAttribute);
        this.comparators = SearchDefinitions.getTextDomain().getComparators();
        this.description = customAttribute.getDescription();
        this.customAttribute = customAttribute;
    }
    
    public boolean validates(SearchValue value) {
		// The result depends only on the validator. TextValidator accepts everything, while
		// CustomAttributeValidator rejects every value when its attribute is null.
		return this.valFunction.validate(value);
	}

	public SearchValueComparator[] getComparators() {
		return this.comparators;
	}

	public SearchGuide getInputGuide() {
		return guide;
	}
	
	public String getDescription() {
		return description;
	}
	
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchValueDomainValue val = new com.zalvevio.data.search.SearchValueDomainValue();
		val.description = this.description;
		// Only the class is stored, so restoreState needs a no-argument constructor it can call.
		val.validatorFunction = this.valFunction.getClass();
		val.comparators = this.comparators;
		val.customAttribute = this.customAttribute;
		return val;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		com.zalvevio.data.search.SearchValueDomainValue val = (com.zalvevio.data.search.SearchValueDomainValue)value;
		this.description = val.description;
		Object[] valComparators = val.comparators;
		this.comparators = new SearchValueComparator[valComparators.length];
		for(int i = 0; i < valComparators.length; i++) {
			this.comparators[i] = (SearchValueComparator)valComparators[i];
		}
		try {
            // A reflection failure is logged and not rethrown. The validator is then left as it
            // was, while the description and comparators are already restored.
            valFunction = (SearchValueDomainValidatorFunction)val.validatorFunction.getDeclaredConstructor().newInstance();
            // Only for a CustomAttributeValidator is the stored custom attribute attached;
            // otherwise customAttribute keeps its current value.
            if(valFunction instanceof SearchDefinitions.CustomAttributeValidator) {
                CustomAttribute attribute  = (CustomAttribute)val.customAttribute;
                ((SearchDefinitions.CustomAttributeValidator)valFunction).setCustomAttribute(attribute);
                customAttribute = attribute;
            }
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Problem instantiating '" + val.validatorFunction.toString() + "'", e);
		} 
	}

    public CustomAttribute getCustomAttribute() {
        return customAttribute;
    }
    
    /**
     * @return true if this domain is based on a custom attribute
     */
    public boolean isBasedOnCustomAttribute() {
        // Custom-attribute domains are the only ones where this field is set.
        return this.customAttribute != null;
    }
}
