package com.zalvevio.base.algo.gis.imports.feature.gff3;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Represents an attribute in the 9th column of a feature in a GFF3 file.
 *
 * <p>Instances of this class are intended to be read-only; the list returned by
 * {@link #getValues()} should not be modified.</p>
 * 
 * @see Gff3ImportResult
 * 
 */
public final class Gff3Attribute implements Serializable {

    private static final long serialVersionUID = 2405594989231759503L;
    
    /**
     * The tag name (case-sensitive).
     */
    private String tag;
    /**
     * The values for a tag (case-sensitive).
     * Access is modifiable, but this object should never be modified.
     */
    private final List<String> values;
    
    /**
     * Null or empty values are rejected here, but the tag is not checked. The list is kept as
     * given, not copied, so the caller must not change it afterwards.
     */
    public Gff3Attribute(String tag, List<String> values) {
        if (values == null) {
            throw new NullPointerException("values is null");
        } else if (values.isEmpty()) {
            throw new IllegalArgumentException("values is empty");
        }
        this.tag = tag;
        this.values = values;
    }
    
    /**
     * The tag name (case-sensitive).
     * @return tag 
     */
    public String getTag() {
        return tag;
    }
    
    /**
     * The values for a tag (case-sensitive).
     * This method cannot return {@code null} and it cannot return an empty list.
     * The returned list is not a copy.
     * @return values
     */
    public List<String> getValues() {
        return values;
    }
    
    /**
     * Restores the object and replaces the tag with its interned instance to save memory.
     * @param in the stream to read data from in order to restore the object
     * @throws java.lang.ClassNotFoundException is thrown if the class of a serialized object cannot be found.
     * @throws java.io.IOException in case the input stream cannot be read.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // Equal tags read from a stream then share one instance instead of each holding its own
        // copy.
        tag = tag.intern();
    }
}
