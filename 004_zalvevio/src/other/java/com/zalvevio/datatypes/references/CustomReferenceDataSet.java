package com.zalvevio.datatypes.references;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.CustomReferenceDataSetValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A custom set of reference data
 * 
 */
public class CustomReferenceDataSet implements Replaceable {
    private static final long serialVersionUID = 1L;

    /**
     * The id of the set
     */
    private String id;

    /**
     * The name of the set
     */
    private String name;

    /**
     * The description of the set
     */
    private String description;

    /**
     * The created date
     */
    private Date createdDate;

    /**
     * If the dataset is locked
     */
    private boolean locked;

    /**
     * The a list of element items (groups of reference data) from various sources
     */
    private List<CustomReferenceDataElement> elements = new ArrayList<CustomReferenceDataElement>();

    /**
     * The annotations of this reference data set.
     */
    private Map<String, String> annotationMap = new HashMap<String, String>();

    /**
     * The version of this reference data set.
     */
    private long version = 1;


    /**
     * Constructor
     * 
     * @param id the dataset's id
     * @param name the dataset's name
     * @param description the dataset's description
     * @param createdDate the dataset's creation date
     * @param elements the dataset's element items.
     */
    public CustomReferenceDataSet(String id, String name, String description, Date createdDate,
            List<CustomReferenceDataElement> elements) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.createdDate = createdDate;
        // The elements list is kept as given, not copied.
        this.elements = elements;
    }


    /**
     * null constructor
     */
    public CustomReferenceDataSet() {
        // Invoked by persistence
    }


    /**
     * @return the id
     */
    public String getId() {
        return id;
    }


    /**
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }


    /**
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * @return the createdDate
     */
    public Date getCreatedDate() {
        return createdDate;
    }


    /**
     * @param createdDate the createdDate
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }


    /**
     * @return the elements
     */
    public List<CustomReferenceDataElement> getElements() {
        return elements;
    }


    /**
     * @param elements the elements
     */
    public void setElements(List<CustomReferenceDataElement> elements) {
        this.elements = elements;
    }


    /**
     * @return get the version of this reference data set.
     */
    public long getVersion() {
        return version;
    }


    /**
     * @param version sets the version of this reference data set.
     */
    public void setVersion(long version) {
        this.version = version;
    }


    /**
     * @return true if the dataset is locked
     */
    public boolean isLocked() {
        return locked;
    }


    /**
     * @param locked set the locked property
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    /**
     * @param key the key
     * @param value the value
     */
    public void setAnnotation(String key, String value) {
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
     * @param o the deserialized object
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // version is not read here, so it keeps the value this instance already held. That is 1
        // for a newly constructed set.
        CustomReferenceDataSetValue vo = (CustomReferenceDataSetValue) o;
        id = vo.id;
        name = vo.name;
        description = vo.description;
        createdDate = vo.createdDate;
        elements = vo.elements;
        locked = vo.locked;
        annotationMap = vo.annotationMap;
    }


    /**
     * Handle serialization
     * 
     * @return the value object
     */
    @Override
    public CustomReferenceDataSetValue writeReplace() throws ObjectStreamException {
        CustomReferenceDataSetValue vo = new CustomReferenceDataSetValue();
        vo.id = id;
        vo.name = name;
        vo.description = description;
        vo.createdDate = createdDate;
        vo.elements = elements;
        vo.locked = locked;
        vo.annotationMap = annotationMap;
        return vo;
    }


    /**
     * @param that the set to compare to
     * @return true if this dataset has the same properties and elements as the other
     */
    public boolean sameContentsAs(CustomReferenceDataSet that) {
        // Scalar fields are checked first, then annotations, then elements. createdDate uses
        // Date.equals, so the times must match to the millisecond.
        EqualsBuilder builder = new EqualsBuilder().append(this.id, that.id).append(this.name, that.name)
                .append(this.description, that.description).append(this.createdDate, that.createdDate)
                .append(this.locked, that.locked).append(this.version, that.version);
        if (!builder.isEquals()) {
            return false;
        }
        if (!this.annotationMap.equals(that.annotationMap)) {
            return false;
        }
        List<CustomReferenceDataElement> thatElements = that.elements;
        // Comparing sizes first keeps thatElements.get(i) in range in the loop below.
        if (elements.size() != thatElements.size()) {
            return false;
        }
        // Elements are matched by position, so the same elements in another order count as
        // different.
        for (int i = 0; i < elements.size(); i++) {
            CustomReferenceDataElement thisElement = elements.get(i);
            CustomReferenceDataElement thatElement = thatElements.get(i);
            if (!thisElement.sameContentsAs(thatElement)) {
                return false;
            }
        }
        return true;
    }


    /**
     * @return a comma separated description of the roles
     */
    public String getRolesDescription() {
        // Roles are joined with ", ", and a null role appears as "null".
        StringBuilder b = new StringBuilder();
        for (CustomReferenceDataElement elementItem : elements) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(elementItem.getRole());
        }
        return b.toString();
    }


    /**
     * @return a semicolon separated description of the items
     */
    public String getItemsDescription() {
        // Each element's items are already joined with ", ", so "; " marks the border between
        // elements. For example, "a, b; c" is two elements.
        StringBuilder b = new StringBuilder();
        for (CustomReferenceDataElement elementItem : elements) {
            if (b.length() > 0) {
                b.append("; ");
            }
            b.append(elementItem.getItemsDescription());
        }
        return b.toString();
    }


    @Override
    public String toString() {
        // This gives the name followed by the id in parentheses, and is used wherever the set is
        // shown as text.
        return name + " (" + id + ')';
    }
}
