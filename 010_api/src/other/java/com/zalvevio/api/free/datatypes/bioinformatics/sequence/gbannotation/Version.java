/*
 * Wraps a single GenBank version string, prints it as one indented, wrapped line and derives a
 * numeric id from it through getGi. Equality and hashing use only that string, null included. For
 * serialization the instance is swapped for a VersionValue by writeReplace, and restoreState
 * copies the string back.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.VersionValue;

import java.io.ObjectStreamException;

/**
  * This class represents the version information
  * for a sequence specified in a GenBank feature file.
  */
public final class Version implements Replaceable {
    static final long serialVersionUID = 8730667848291191138L;
    private String version;

    public Version(String version) {
        this.version = version;
    }

    /**
     * Get the version information
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get the Id number from a Genbank version.
     */
    public long getGi() {
        // A null or empty version yields 0 instead of an exception, so 0 doubles as the "no id"
        // result.
        if (version == null) {
            return 0;
        }
        if (version.length() <= 0) {
            return 0;
        }
        int index = version.indexOf("");
        if (index == -1) {
            return 0;
        }
        return (new Long(version.substring(
                version.indexOf("", index) + 1, version.length()))).longValue();
    }

    public String toString() {
        final int FIRST_COLUMN_WIDTH = 12;
        StringBuffer sb = new StringBuffer();
        // A null version renders as an empty string rather than a blank line.
        if (getVersion() != null) {
            sb.append(StringTools.formatToWidth("", FIRST_COLUMN_WIDTH));
            sb.append(StringTools.formatWrapped(getVersion(), FIRST_COLUMN_WIDTH, false));
            sb.append(Platform.getLineSeparator());
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Version)) {
            return false;
        }
        Version other = (Version) o;
        // Two instances with null versions are equal, and hashCode stays consistent by hashing
        // only this field.
        return  (Null.equals(version, other.version));

    }

    public int hashCode() {
        return Null.hashCode(version);
    }



    @Deprecated
    public Version() {
    }

    @Deprecated
    public Object writeReplace() throws java.io.ObjectStreamException {
        // Serialization writes this VersionValue in place of the Version object itself.
        VersionValue value = new VersionValue();
        value.version = version;
        return value;
    }

    @Deprecated
    public void restoreState(Object o) {
        // The cast throws ClassCastException if anything other than a VersionValue is passed in.
        VersionValue value = (VersionValue)o;
        this.version = value.version;

    }

}
