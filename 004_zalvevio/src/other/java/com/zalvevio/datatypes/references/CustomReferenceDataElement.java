package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.CustomReferenceDataElementValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * An object that just wraps a collection of reference data items in a role.
 * 
 */
public class CustomReferenceDataElement implements Replaceable {
	private static final long serialVersionUID = 1L;

    /**
     * The role
     */
    private String role;

    /**
     * The items in the role
     */
    private List<ElementItem> items = new ArrayList<ElementItem>();

    /**
     * The annotations of this reference data element.
     */
    private Map<String, String> annotationMap = new HashMap<String, String>();


    /**
     * @param role the role
     * @param items the items
     */
    public CustomReferenceDataElement(String role, List<ElementItem> items) {
        this.role = role;
        // The list is stored as given, not copied, so later changes the caller makes to it show up
        // in this element.
        this.items = items;
    }


    /**
     * null constructor
     */
    public CustomReferenceDataElement() {
        // null
    }


    /**
     * @return the role
     */
    public String getRole() {
        return role;
    }


    /**
     * @param role the role
     */
    public void setRole(String role) {
        this.role = role;
    }


    /**
     * @return the items
     */
    public List<ElementItem> getItems() {
        return items;
    }


    /**
     * @param items the items
     */
    public void setItems(List<ElementItem> items) {
        this.items = items;
    }


    /**
     * @param key the key
     * @param value the value
     */
    public void setAnnotation(String key, String value) {
        // A repeated key replaces the earlier value. HashMap also takes a null key or value, so
        // hasAnnotation can be true while getAnnotation returns null.
        annotationMap.put(key, value);
    }


    /**
     * @param key the key
     * @return the annotation with that key
     */
    public String getAnnotation(String key) {
        return annotationMap.get(key);
    }


    /**
     * @param key the key
     * @return true if we have the annotation
     */
    public boolean hasAnnotation(String key) {
        return annotationMap.containsKey(key);
    }


    /**
     * Handle serialization
     * 
     * @return the replacable
     */
    @Override
    public CustomReferenceDataElementValue writeReplace() throws ObjectStreamException {
        // The value object shares this element's list and map rather than copies, so whatever is
        // written is their state at write time.
        CustomReferenceDataElementValue so = new CustomReferenceDataElementValue();
        so.role = role;
        so.items = items;
        so.annotationMap = annotationMap;
        return so;
    }


    /**
     * Handle serialization
     * 
     * @param value the value
     * @throws ObjectStreamException
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Any value other than a CustomReferenceDataElementValue fails this cast with a
        // ClassCastException. The collections are taken over as they are, including null.
        CustomReferenceDataElementValue so = (CustomReferenceDataElementValue) value;
        role = so.role;
        items = so.items;
        annotationMap = so.annotationMap;
    }


    /**
     * @return a description of the items, suitable for say a table column.
     */
    public String getItemsDescription() {
        StringBuilder b = new StringBuilder();
        for (ElementItem elementItem : items) {
            // The separator goes only between names, so an empty list gives "" and one item gives
            // just its name.
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(elementItem.getName());
        }
        return b.toString();
    }


    /**
     * @return a description of the items, suitable for say a table column, truncated at len items.
     */
    public String getItemsDescriptionTruncate() {
        StringBuilder b = new StringBuilder();
        int count = 0;
        // At most three names are shown. With items A, B, C, D, E the result is "A, B, C (+ 2)".
        // With three or fewer the loop ends before count reaches len, so there is no suffix.
        int len = 3;
        for (ElementItem elementItem : items) {
            if (count == len) {
                b.append(" (+ ").append(items.size() - len).append(')');
                break;
            }
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(elementItem.getName());
            count++;
        }
        return b.toString();
    }


    /**
     * @param that an element to compare with
     * @return true if all elements and properties of this element are equal to, the other
     */
    public boolean sameContentsAs(CustomReferenceDataElement that) {
        // Items are compared with List.equals, so order matters and ElementItem's equals decides
        // whether two items match.
        return new EqualsBuilder().append(this.role, that.role).append(this.items, that.items)
                .append(this.annotationMap, that.annotationMap).isEquals();
    }

}
