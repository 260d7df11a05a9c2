/*
 * Contract for loading and storing named, versioned values attached to a ClcObject, each tied to a
 * Class, with failures reported as PersistenceException; it also exposes its backing file.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.misc;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;

public interface PropertyStore {

    public Object loadValue(ClcObject objectIn, String name, int version, Class<?> c) throws PersistenceException;

    public void storeValue(ClcObject objectIn, String name, int version, Class<?> c, Object value) throws PersistenceException;

    public File getStorageFile();
}
