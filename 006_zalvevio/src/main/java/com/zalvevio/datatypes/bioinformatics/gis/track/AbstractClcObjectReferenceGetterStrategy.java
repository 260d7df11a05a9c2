package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ReferenceGetterStrategy;
import com.zalvevio.data.bioinformatics.gis.track.AbstractClcObjectReferenceGetterStrategyValue;

import java.util.Arrays;

/**
 * A strategy which references an arbitrary {@link ClcObject} which is persisted. The strategy defines
 * equality to the referenced ClcObject, thereby keeping all Tracklet operations consistent.
 */
abstract class AbstractClcObjectReferenceGetterStrategy implements ReferenceGetterStrategy {

    /**
     * Id path to the referenced ClcObject
     */
    private String[] idPath;

    protected AbstractClcObjectReferenceGetterStrategy(final ClcObject o) {
        super();
        // Only the id path is kept, not the object. Equality, hashing and fetching all go through
        // it.
        idPath = ClcObjectTools.getArrayIdPath(o);
    }

    /**
     * idPath stays null until restoreState sets it. Two such instances compare equal, since
     * Arrays.equals treats two null arrays as equal.
     */
    AbstractClcObjectReferenceGetterStrategy() {
        super();
    }

    // ClcObjects references are equal iff their id-paths are the same, therefore we use available equalness / hash
    // methods from the id path implementation.

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // The check is against the abstract base type, so instances of different subclasses are
        // equal when their id paths match.
        if (!(o instanceof AbstractClcObjectReferenceGetterStrategy)) {
            return false;
        }
        final AbstractClcObjectReferenceGetterStrategy other = (AbstractClcObjectReferenceGetterStrategy) o;
        return Arrays.equals(idPath, other.idPath);
    }


    @Override
    public final int hashCode() {
        return Arrays.hashCode(idPath);
    }


    /**
     * Gets the referenced object by fetching the entire id path.
     *
     * @return The referenced object.
     * @throws PersistenceException in case something goes wrong when fetching the object.
     */
    protected final ClcObject getObject() throws PersistenceException {
        return ClcObjectTools.fetchDeep(idPath);
    }


    protected final void writeReplace(final AbstractClcObjectReferenceGetterStrategyValue value) {
        // The array is shared with the value object rather than copied.
        value.idPath = this.idPath;
    }


    protected final void restoreState(final AbstractClcObjectReferenceGetterStrategyValue value) {
        this.idPath = value.idPath;
    }

}
