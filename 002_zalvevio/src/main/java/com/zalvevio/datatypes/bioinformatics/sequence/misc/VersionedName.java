/*
 * Pairs a name with an integer version so the pair can serve as a key; it prints as "name.version"
 * and compares by both fields, allowing a null name.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.misc;

public class VersionedName {

    String name;
    int version;

    public VersionedName(String name, int version) {
        super();
        this.name = name;
        this.version = version;
    }

    public String toString() {
        return name + "." + version;
    }

    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        } else {
            if (name == null) {
                return ((VersionedName) o).name == null && version == ((VersionedName) o).version;
            } else {
                return name.equals(((VersionedName) o).name) && version == ((VersionedName) o).version;
            }
        }
    }

    /**
     * The hash adds the version to the name's hash, or is just the version when the name is null,
     * so equal pairs always hash alike.
     */
    public int hashCode() {
        if (name == null) {
            return version;
        } else {
            return name.hashCode() + version;
        }
    }
}
