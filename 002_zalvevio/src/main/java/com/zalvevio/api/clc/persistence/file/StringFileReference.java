/*
 * Wraps a file name string as a FileReference, opening it as a PackedFile on demand and comparing
 * references by that name alone.
 */
package com.zalvevio.api.clc.persistence.file;

import java.io.File;
import java.io.IOException;

public class StringFileReference implements FileReference {
    
    public StringFileReference(String fileName) {
        name = fileName;
    }
    
    /**
     * Each call builds a new File from the stored name and hands it to
     * PackedFileImpl.getPackedFile; nothing is cached in this object.
     */
    public PackedFile createFile() throws IOException {
        PackedFile file = PackedFileImpl.getPackedFile(new File(name));
        return file;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null name hashes as 0, which keeps this consistent with equals, where two null names
        // count as equal.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a plain StringFileReference,
        // even with the same name.
        if (getClass() != obj.getClass())
            return false;
        StringFileReference other = (StringFileReference) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    private String name;

}
