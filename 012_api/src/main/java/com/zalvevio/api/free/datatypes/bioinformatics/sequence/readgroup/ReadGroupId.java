package com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup;

import java.io.Serializable;

/**
 * Identifier of {@link ReadGroup}.
 */
public class ReadGroupId implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String id;
    
    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ReadGroupId [id=")
		.append(id)
		.append("]");
		return sb.toString();
	}

    /**
     * Private, so instances only come from of(). The id is stored as given with no check, so a
     * null id is accepted; equals and hashCode handle that case.
     */
    private ReadGroupId(String id) {
        this.id = id;
    }

    /**
     * Create a new ReadGroupId
     * @param id the id as a String
     * @return a new ReadGroupId with the id
     */
    public static ReadGroupId of(String id) {
        return new ReadGroupId(id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id hashes to 31 (31 * 1 + 0). This matches equals, where two null ids are equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReadGroupId other = (ReadGroupId) obj;
        // Two null ids are equal; a null id never equals a non-null one.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Returns the underlying id as a String.
     * @return the id
     */
    public String asString() {
        return id;
    }

}
