package com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.KeywordsValue;

import java.io.ObjectStreamException;

/**
 * Represents the KEYWORDS section in a GenBank file.
 * <p/>
 * <p>Formatting of this section is defined in <em>GENBANK FLATFILE FORMAT</em> at<br> <a
 * href="https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#KeywordsH">https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#KeywordsH</a>.
 */

public final class Keywords implements Replaceable {
    /**
     * This is a class that extends Object. It should therefore override both toString() and equals(). Consistency between equals-method and
     * hashCode-method should be ensured. The class must implement the Replaceable interface. The class must make sure that all non-final members
     * can be explicitly set to null without throwing a NullPointerException. The class must make sure that it is always valid (possible to create,
     * save and load) when all members except for the members with names starting with "parent" are explicitly set to null.
     */

    // this is described in the <em>GENBANK FLATFILE FORMAT</em> at <br>
    // <a href="https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#KeywordsH">https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#KeywordsH</a>.
    static final long serialVersionUID = -4024247264261623046L;
    /**
     * The only state. It may be null, and every method here handles that.
     */
    private String keywords;

    /**
     * Create a new keywords.
     */
    public Keywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Returns the keywords
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Returns a string representation of the keywords. The string will be appropriate for inclusion in the GENBANK file format.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // A null keyword string gives an empty result, so no KEYWORDS line is written at all.
        if (getKeywords() != null) {
            // The label is padded to 12 columns and the wrapped text is indented by 12, so
            // continuation lines start under the first value character.
            sb.append(StringTools.formatToWidth("KEYWORDS", 12));
            sb.append(StringTools.formatWrapped(getKeywords(), 12, false));
            sb.append(Platform.getLineSeparator());
        }
        return sb.toString();
    }

    /**
     * Builds a separate instance holding the same keywords string. Sharing it is harmless because
     * String is immutable.
     */
    public Keywords createObject() {
        return new Keywords(keywords);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Keywords)) {
            return false;
        } else {
            Keywords other = (Keywords) obj;
            // Equality depends only on the keywords string, which keeps it consistent with
            // hashCode.
            return Null.equals(keywords, other.keywords);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Null.hashCode(keywords);
    }

    /**
     * Null constructor to support deserialization.
     */
    public Keywords() {
    }

    /**
     * Returns a serialization proxy for this object.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes this KeywordsValue proxy in place of the object. restoreState must
        // read back exactly the fields set here.
        KeywordsValue kv = new KeywordsValue();
        kv.keywords = keywords;
        return kv;
    }

    /**
     * Deserializes a serialization proxy previously written by a call to the writeReplace method.
     */
    public void restoreState(Object value) {
        // Anything other than a KeywordsValue makes this cast throw ClassCastException.
        KeywordsValue kv = (KeywordsValue) value;
        keywords = kv.keywords;
    }

}
