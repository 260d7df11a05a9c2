/*
 * Identifies a stored object by the persistence model and object path of its object URL, so keys
 * built from different URL forms of one object are equal and can index a hash map. The static
 * factories build a key from a URL string, an object URL, a URL parameter or an object holder. The
 * last two also set a display label, which toString uses but equals and hashCode ignore.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.WrongClcUrlTypeException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.List;
import java.util.Objects;

/**
 * A key corresponding to a single object, hashable and suitable for storing in a map.
 */
class ObjectKey {
    private final ClcPersistenceEntry persistenceEntry;
    /**
     * Mutable and set only by the factories; it is left out of equality, so a labelled key matches
     * an unlabelled key for the same object.
     */
    private String label;

    public ObjectKey(ClcPersistenceEntry persistenceEntry) {
        this.persistenceEntry = persistenceEntry;
    }

    private String persistenceModel() {
        return persistenceEntry.getPersistenceModel();
    }

    private List<String> objectPath() {
        return persistenceEntry.getObjectPath();
    }

    @Override
    public int hashCode() {
        // Uses the same two parts as equals, which keeps hashing consistent with equality.
        return Objects.hash(persistenceModel(), objectPath());
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ObjectKey) {
            ObjectKey that = (ObjectKey) other;
            return Objects.equals(this.persistenceModel(), that.persistenceModel())
                    && Objects.equals(this.objectPath(), that.objectPath());
        }
        return false;
    }


    @Override
    public String toString() {
        return persistenceModel() + " " + objectPath() + (label != null ? " (" + label + ")" : "");
    }

    private void setLabel(String label) {
        this.label = label;
    }

    public static ObjectKey fromObjectUrl(ClcObjectUrl url) {
        // The cast requires the URL's resource to be a ClcPersistenceEntry; any other resource
        // type raises a ClassCastException.
        ClcPersistenceEntry persistenceEntry = (ClcPersistenceEntry) url.getResource();
        return new ObjectKey(persistenceEntry);
    }

    public static ObjectKey fromUrl(String clcUrl) throws InvalidClcUrlException, WrongClcUrlTypeException {
        // Invalid strings and URLs that do not denote objects raise the declared exceptions
        // instead of returning null.
        return fromObjectUrl(ClcUrlFactory.castToObjectUrl(ClcUrlFactory.createClcUrl(clcUrl)));
    }

    public static ObjectKey fromUrlParameter(ClcUrlParameter parameter) throws WrongClcUrlTypeException, InvalidClcUrlException {
        ObjectKey key = fromUrl(parameter.getClcUrl());
        // label the key with the resource name from the parameter
        key.setLabel(parameter.getResourceName());
        return key;
    }

    public static ObjectKey fromObjectHolder(ClcObjectHolder objectHolder) {
        ClcObjectUrl url = ClcUrlFactory.getObjectUrl(objectHolder);
        ObjectKey objectKey = fromObjectUrl(url);
        // add parent info to label
        PersistenceContainer parent = objectHolder.getParent();
        // With a parent the label reads "name in parent name"; without one it is just the object
        // name.
        if (parent != null) {
            objectKey.setLabel(objectHolder.getName() + " in " + parent.getName());
        } else {
            objectKey.setLabel(objectHolder.getName());
        }
        return objectKey;
    }
}
