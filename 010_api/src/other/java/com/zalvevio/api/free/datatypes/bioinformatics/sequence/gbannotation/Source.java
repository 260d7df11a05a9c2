/*
 * Holds the organism and scientific names from a GenBank source entry and renders them as
 * indented, wrapped text lines. Equality and hashing compare the raw fields, so a null and an
 * empty scientific name count as different even though getScientific reports both as empty. For
 * serialization the instance is swapped for a SourceValue by writeReplace, and restoreState copies
 * that value's fields back into an instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.SourceValue;

import java.io.ObjectStreamException;

/**
  * This class represents the source information
  * for a sequence specified in a GenBank feature file.
  */
public final class Source implements Replaceable {
    static final long serialVersionUID = -6044382283453252080L;
    private String organism;
    private String scientific;

    public Source(String organism, String scientific) {
        this.organism = organism;
        this.scientific = scientific;
    }

    /**
     * Get the organism
     */
    public String getOrganism() {
        // May return null; toString then emits nothing at all.
        return organism;
    }

    /**
     * Get the scientific name.
     */
    public String getScientific() {
        // Maps a null field to an empty string, so callers never receive null from this getter.
        return scientific == null ? "" : scientific;
    }

    public void setScientific(String scientific) {
        this.scientific = scientific;
    }

    public String toString() {
        final int FIRST_COLUMN_WIDTH = 12;
        StringBuffer sb = new StringBuffer();
        // The organism line is indented by the full first-column width of 12 characters, and the
        // scientific line is emitted only inside this branch, so a Source without an organism
        // renders as an empty string.
        if (getOrganism() != null) {
            sb.append(StringTools.formatToWidth("", FIRST_COLUMN_WIDTH));
            sb.append(StringTools.formatWrapped(getOrganism(), FIRST_COLUMN_WIDTH, false));
            sb.append(Platform.getLineSeparator());
            if (getScientific() != null) {
                sb.append(StringTools.formatToWidth(StringTools.indent("", 2), FIRST_COLUMN_WIDTH));
                sb.append(StringTools.formatWrapped(getScientific(), FIRST_COLUMN_WIDTH, false));
                sb.append(Platform.getLineSeparator());
            }
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Source)) {
            return false;
        }
        Source other = (Source) o;
        return  (Null.equals(organism, other.organism) &&
                 Null.equals(scientific, other.scientific));
    }

    public int hashCode() {
        int ret = 19;
        // Seed 19 and multiplier 31 combine both fields, matching the two fields that equals
        // compares.
        ret = 31*ret + Null.hashCode(organism);
        ret = 31*ret + Null.hashCode(scientific);
        return ret;
    }

    /**
     * Leaves both fields null until restoreState fills them.
     */
    @Deprecated
    public Source() {
    }


    @Deprecated
    public Object writeReplace() throws java.io.ObjectStreamException {
        SourceValue value = new SourceValue();
        value.organism = organism;
        value.scientific = scientific;
        return value;
    }

    @Deprecated
    public void restoreState(Object o) {
        // The cast throws ClassCastException if anything other than a SourceValue is passed in.
        SourceValue value = (SourceValue)o;
        this.organism = value.organism == null ? null : value.organism;
        this.scientific = value.scientific == null ? null : value.scientific;

    }
}
