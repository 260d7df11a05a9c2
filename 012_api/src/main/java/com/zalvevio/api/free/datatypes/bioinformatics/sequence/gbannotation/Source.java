package com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.SourceValue;

import java.io.ObjectStreamException;

/**
 * Represents the SOURCE section in a GenBank file as well as the ORGANISM section in the source.
 * <p/>
 * <p>Formatting of this section is defined in <em>GENBANK FLATFILE FORMAT</em> at <br> <a
 * href="https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#SourceH">https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#SourceH</a>.
 * <p/>
 * <p>This class does not provide a way for accessing atomic parts which are somewhat unwieldy to handle in general. For this reason you should use
 * one of the toString-methods to access the source and handle the resulting string in whatever way seems appropriate.
 */

public final class Source implements Replaceable {
    static final long serialVersionUID = -6044382283453252080L;
    private String organism;
    /**
     * This may hold null internally, even though getScientific never returns null.
     */
    private String scientific;

    /**Creates a new source with the specified parameters.
     *
     * @param organism	The value; may be null.
     * @param scientific The value for scientific name may be null.
     */
    public Source(String organism, String scientific) {
        this.organism = organism;
        this.scientific = scientific;
    }

    public String getOrganism() {
        return organism;
    }

    /**
     * A null scientific name is returned as an empty string, so callers never see null here.
     */
    public String getScientific() {
        if (scientific == null)
            return "";
        return scientific;
    }

    /**
     * Returns a short string representation. The string will be appropriate for inclusion in the GENBANK file including line termination.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // With no organism nothing is written, not even the ORGANISM line. A scientific name on
        // its own is dropped from the output.
        if (getOrganism() != null) {
            sb.append(StringTools.formatToWidth("SOURCE", 12));
            sb.append(StringTools.formatWrapped(getOrganism(), 12, false));
            sb.append(Platform.getLineSeparator());

            if (getScientific() != null) {
                // ORGANISM is a subsection of SOURCE, so its label is indented two spaces inside
                // the 12-column label field.
                sb.append(StringTools.formatToWidth(StringTools.indent("ORGANISM", 2), 12));
                sb.append(StringTools.formatWrapped(getScientific(), 12, false));
                sb.append(Platform.getLineSeparator());
            }
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Source)) {
            return false;
        }
        Source other = (Source) obj;
        // This compares the raw fields. A null scientific name and an empty one are therefore
        // unequal, although getScientific returns "" for both.
        return Null.equals(this.organism, other.organism) && Null.equals(this.scientific, other.scientific);
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + Null.hashCode(organism);
        result = 31 * result + Null.hashCode(scientific);
        return result;
    }

    /**
     * Null constructor to support deserialization.
     */
    public Source() {
    }

    /**
     * Returns a serialization proxy for this object.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The proxy stores the raw fields, so a null scientific name stays null through
        // serialization rather than becoming "".
        SourceValue sv = new SourceValue();
        sv.organism = organism;
        sv.scientific = scientific;
        return sv;
    }

    /**
     * Deserializes a serialization proxy previously written by a call to the writeReplace method.
     */
    public void restoreState(Object value) {
        SourceValue sv = (SourceValue) value;
        organism = sv.organism == null ? null : sv.organism;
        scientific = sv.scientific == null ? null : sv.scientific;
    }

    /**
     * This is the only mutator, and it accepts null. Changing the value changes equals and
     * hashCode, so do not call it while the object is a key in a hash-based collection.
     */
    public void setScientific(String scientific) {
        this.scientific = scientific;
    }

}
