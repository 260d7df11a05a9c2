package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Implemented by objects that need work done before their first save. That work may be
 * interrupted.
 */
public interface SaveNewAwareObject extends ClcObject
{
    // this should do what needs to be done before saving this new object
    public boolean prepareSaveNewObject(Activity activity) throws PersistenceException, InterruptedException;
}
