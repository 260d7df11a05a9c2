/*
 * Holds one searchable attribute: a value domain, a display description and the identifier that
 * becomes the field name in query strings. An instance is built either from explicit values or
 * from a custom attribute. getGuide turns the identifier and description into an input hint of the
 * form identifier:value. For serialization, writeReplace copies the three fields into a
 * SearchAttributeValue, and restoreState copies them back.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.data.search.SearchAttributeValue;

import java.io.ObjectStreamException;

class SearchAttributeImpl implements SearchAttribute {
    private SearchValueDomain domain;
    private String description;
    private String identifier;
    private static final long serialVersionUID = -5125448681628077659L;
    
    public SearchAttributeImpl(SearchValueDomain domain, String description, String identifier) {
        this.domain = domain;
        this.description = description;
        this.identifier = identifier;
    }
    
    /**
     * Both description and identifier come from the custom attribute's description: Length gives
     * the description "Length (attribute)" and the identifier "attrib_Length".
     */
    public SearchAttributeImpl(CustomAttribute customAttribute) {
        domain = SearchFactory.createSearchValueDomain(customAttribute);
        description = customAttribute.getDescription() + " (attribute)";
        identifier = "attrib_"+customAttribute.getDescription();
    }

    public SearchValueDomain getDomain() {
        return domain;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String toString() {
        return this.getDescription();
    }
    
    /**
     * If the domain has a guide, identifier: is put in front and its first selection shifts by the
     * identifier length plus one for the colon. Otherwise a placeholder guide is built: for name
     * it is name:<enter name>, with the selection running from 5 to 17, exactly over <enter name>.
     */
    public SearchGuide getGuide() {
        if(domain.getInputGuide() != null) {
            return domain.getInputGuide().createGuideWithOffset(this.getIdentifier()+":", "<strong>" + this.getDescription() + "</strong> search", this.getIdentifier().length()+1);
        } else {
            return new SearchGuide(this.getIdentifier() +":<enter "+ this.getIdentifier()+">", "<strong>" + this.getDescription() +"</strong>  search",
                        new SearchGuide.GuideSelection[] {new SearchGuide.GuideSelection(this.getIdentifier().length()+1, this.getIdentifier().length()+1+("<enter "+ this.getIdentifier()+">").length())});
        }
    }
    
	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchAttributeValue val = new com.zalvevio.data.search.SearchAttributeValue();
		val.domain = this.domain;
		val.description = this.description;
		val.identifier = this.identifier;
		return val;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		// A value that is not a SearchAttributeValue throws ClassCastException here.
		com.zalvevio.data.search.SearchAttributeValue val = (com.zalvevio.data.search.SearchAttributeValue)value;
		this.domain = (SearchValueDomain)val.domain;
		this.description = val.description;
		this.identifier = val.identifier;
	}

}
